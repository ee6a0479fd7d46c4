/*
 * Runs the update flow behind dialogs on an Activity: it shows the latest release, downloads and
 * verifies the APK on one background thread, then confirms and starts installation. Each step
 * carries the generation number it began with. cancel increments generation, so late callbacks
 * fail current(id) and are dropped, and current also rejects a finishing or destroyed activity.
 * Worker results are posted back through runOnUiThread before they touch dialog or candidate.
 * destroy cancels pending work and shuts the executor down when the activity goes away.
 */
package org.welvitec.androidtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class UpdateUi198 {
    private final Activity activity;
    /**
     * A single thread means download and install jobs run one at a time, in the order they are
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private Future<?> job;
    private ReleaseUpdates198 transfer;
    /**
     * Holds the verified APK while the install dialog is open; discard deletes the file and clears
     * this field.
     */
    private File candidate;
    private int generation;

    UpdateUi198(Activity activity) { this.activity = activity; }

    private boolean current(int id) {
        return generation == id && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void discard() {
        if (candidate != null) {
            candidate.delete();
            candidate = null;
        }
    }

    /**
     * Invalidates every pending callback first, then closes any transfer on its own thread,
     * interrupts the running job, and removes the dialog and the candidate file.
     */
    private void cancel() {
        generation++;
        ReleaseUpdates198 active = transfer;
        if (active != null) {
            transfer = null;
            new Thread(active::close, "StarDroid update cancel").start();
        }
        Future<?> task = job;
        if (task != null) {
            task.cancel(true);
            job = null;
        }
        dismiss();
        discard();
    }

    void destroy() {
        cancel();
        worker.shutdownNow();
    }

    private void message(int id, String text) {
        if (!current(id)) return;
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("StarDroid updates").setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Both the Cancel button and a back press call cancel only while id is still current, and a
     * touch outside never dismisses the dialog.
     */
    private void busy(int id, String text, boolean cancellable) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("StarDroid updates").setMessage(text).setCancelable(cancellable);
        if (cancellable)
            builder.setNegativeButton("Cancel", (ignored, which) -> { if (current(id)) cancel(); });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (cancellable) dialog.setOnCancelListener(ignored -> { if (current(id)) cancel(); });
        dialog.show();
    }

    /**
     * Shows an IOException's own message, swaps in a connection hint for unreachable-host, timeout
     * and connect failures, and falls back to a generic text for other errors or for a null
     * message or one over 200 characters.
     */
    private void fail(int id, Exception error) {
        activity.runOnUiThread(() -> {
            if (!current(id)) return;
            discard();
            String detail = error instanceof IOException ? error.getMessage() : null;
            if (error instanceof UnknownHostException || error instanceof SocketTimeoutException ||
                    error instanceof ConnectException)
                detail = "Could not reach GitHub. Check your connection and try again.";
            message(id, detail == null || detail.length() > 200
                    ? "Could not complete the update. Try again later." : detail);
        });
    }

    void check() {}

    private void showLatest(ReleaseUpdates198 updates, int id) {
        try {
            ReleaseUpdates198.Release release = updates.latest();
            // Only a release that compares above the built-in 1.9.38 is offered; anything else
            // reports up to date.
            boolean newer = ReleaseUpdates198.compare(release.version, "1.9.38") > 0;
            activity.runOnUiThread(() -> {
                if (!current(id)) return;
                if (!newer) {
                    message(id, "You are up to date (StarDroid 1.9.38).");
                    return;
                }
                dismiss();
                AlertDialog.Builder choice = new AlertDialog.Builder(activity)
                        .setTitle("StarDroid " + release.version)
                        .setMessage(release.notes.isEmpty() ? "A new stable release is available."
                                : release.notes)
                        .setNeutralButton("Release page", (ignored, which) -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(release.page)));
                            } catch (ActivityNotFoundException ignored2) {
                                message(id, "No browser is available.");
                            }
                        }).setNegativeButton("Close", null);
                // The download button appears only when the release reports a verified download.
                if (release.verifiedDownloadAvailable())
                    choice.setPositiveButton("Download APK",
                            (ignored, which) -> download(id, release, updates));
                dialog = choice.show();
            });
        } catch (Exception error) {
            fail(id, error);
        }
    }

    private void download(int id, ReleaseUpdates198.Release release, ReleaseUpdates198 updates) {
        busy(id, "Downloading and verifying the APK\u2026", true);
        job = worker.submit(() -> {
            File download = null;
            String sha256;
            try {
                File directory = new File(activity.getCacheDir(), "release-updates");
                if (!directory.isDirectory() && !directory.mkdir())
                    throw new IOException("Cannot prepare the update download.");
                File[] old = directory.listFiles();
                // Files in the download directory last modified more than 86_400_000 ms (one day)
                // ago are deleted before each new download.
                long cutoff = System.currentTimeMillis() - 86_400_000L;
                for (File item : old != null ? old : new File[0])
                    if (item.isFile() && item.lastModified() < cutoff) item.delete();
                download = File.createTempFile("candidate-", ".apk", directory);
                sha256 = updates.download(release, download);
                UpdateInstaller198.verify(activity, download, release.version);
                // Clearing download hands ownership of the file to the UI callback so finally does
                // not delete it; if the flow went stale in the meantime, that callback deletes it.
                File verified = download;
                download = null;
                activity.runOnUiThread(() -> {
                    if (!current(id)) { verified.delete(); return; }
                    candidate = verified;
                    installDialog(id, release, sha256);
                });
            } catch (Exception error) {
                fail(id, error);
            } finally {
                if (download != null) download.delete();
            }
        });
    }

    private void installDialog(int id, ReleaseUpdates198.Release release, String sha256) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Install StarDroid " + release.version + "?")
                .setMessage("The APK checksum and StarDroid signing certificate match.")
                .setPositiveButton("Install", null)
                .setNegativeButton("Cancel", (ignored, which) -> cancel())
                .create();
        // Back or Cancel goes through cancel, which also deletes the verified candidate.
        dialog.setOnCancelListener(ignored -> cancel());
        dialog.show();
        // The listener is replaced after show so that a tap does not close the dialog, letting the
        // user return from the permission screen and tap Install again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    Toast.makeText(activity, "Allow installs from StarDroid, then return and tap Install.",
                            Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException error) {
                    message(id, "Android could not open install permissions.");
                }
                return;
            }
            File file = candidate;
            busy(id, "Opening the Android installer\u2026", false);
            job = worker.submit(() -> {
                try {
                    UpdateInstaller198.install(activity, file, release, sha256);
                    // After commit the dialog closes and the staged file is deleted; the
                    // installer's outcome arrives separately in UpdateInstaller198.onReceive.
                    activity.runOnUiThread(() -> { if (current(id)) { dismiss(); discard(); } });
                } catch (Exception error) {
                    fail(id, error);
                }
            });
        });
    }
}

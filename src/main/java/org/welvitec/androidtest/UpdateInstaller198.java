/*
 * Checks a downloaded APK against the installed app, hands it to Android's PackageInstaller, and
 * reacts to the installer's result broadcast. verify compares package name, version name, version
 * code and the SHA-256 of the sole signing certificate. install calls verify first, then streams
 * the file into a session while counting and rehashing it, and commits only if both the size and
 * the hash match the expected release. The commit's PendingIntent targets this same receiver with
 * ACTION, so onReceive handles the outcome and launches the confirmation screen when user action
 * is pending.
 */
package org.welvitec.androidtest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public final class UpdateInstaller198 extends BroadcastReceiver {
    private static final String ACTION = "org.welvitec.androidtest.UPDATE_RESULT";
    private static final String CERTIFICATE = "40e172ca11ff8be42888388f51b94ffb824382dce5235c5f1bd5683b4bb8876e";

    /**
     * Takes signingInfo signers on API 28 and later and the legacy signatures field before that;
     * zero or several signers are refused, and the result is the hex SHA-256 of that certificate's
     * bytes.
     */
    private static String signer(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length != 1)
            throw new IOException("Could not verify the APK signer.");
        return ReleaseUpdates198.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Passes only when the package names match, the archive's version name equals the expected
     * version, the archive's code is strictly greater, the installed signer equals CERTIFICATE,
     * and the archive signer equals the installed one; installed code 40 against archive code 40
     * is refused.
     */
    static void requireIdentity(String installedPackage, String archivePackage,
            String version, String archiveVersion, long installedCode, long archiveCode,
            String installedSigner, String archiveSigner) throws IOException {
        if (!installedPackage.equals(archivePackage) || !version.equals(archiveVersion) ||
                archiveCode <= installedCode || !CERTIFICATE.equals(installedSigner) ||
                !installedSigner.equals(archiveSigner))
            throw new IOException("The APK package, version or signing certificate did not match StarDroid.");
    }

    static void verify(Context context, File apk, String version) throws Exception {
        // The flag must match the API level so that signer finds signingInfo or signatures filled
        // in.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), flags);
        PackageInfo candidate = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (candidate == null) throw new IOException("Android could not read this APK.");
        long installedCode = Build.VERSION.SDK_INT >= 28
                ? installed.getLongVersionCode() : installed.versionCode;
        long candidateCode = Build.VERSION.SDK_INT >= 28
                ? candidate.getLongVersionCode() : candidate.versionCode;
        requireIdentity(installed.packageName, candidate.packageName, version,
                candidate.versionName, installedCode, candidateCode,
                signer(installed), signer(candidate));
        // The expected version must also compare newer than the installed version name, not only
        // carry a higher code.
        if (ReleaseUpdates198.compare(version, installed.versionName) <= 0)
            throw new IOException("The installed app is already up to date.");
    }

    static void install(Context context, File apk, ReleaseUpdates198.Release release,
            String sha256) throws Exception {
        verify(context, apk, release.version);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller
                .SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName());
        // release.bytes sets both the session size and the write length, and the copy loop and
        // final check enforce that same size.
        parameters.setSize(release.bytes);
        if (Build.VERSION.SDK_INT >= 31)
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int sessionId = installer.createSession(parameters);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            long total = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, release.bytes)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The interrupt flag is checked on every 64 KiB chunk, so cancelling the
                    // worker's future stops the copy.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("Installation cancelled.");
                    total += read;
                    // Stopping as soon as the count passes release.bytes keeps a file that grew
                    // from overrunning the declared session size.
                    if (total > release.bytes) throw new IOException("APK size changed.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                session.fsync(output);
            }
            // The hash covers exactly the bytes written to the session, so a short file or a
            // digest that differs from sha256 aborts before commit.
            if (total != release.bytes || !ReleaseUpdates198.hex(digest.digest()).equals(sha256))
                throw new IOException("The staged APK failed verification.");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_MUTABLE on API 31 and later lets the installer add its status extras, and using
            // sessionId as the request code gives each session its own PendingIntent.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            Intent result = new Intent(context, UpdateInstaller198.class).setAction(ACTION);
            session.commit(PendingIntent.getBroadcast(context, sessionId, result, flags)
                    .getIntentSender());
            committed = true;
        } finally {
            // Any exception before commit, including verification failures and cancellation,
            // abandons the session so it is not left open.
            if (!committed) {
                try { installer.abandonSession(sessionId); }
                catch (RuntimeException ignored) {}
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and an intent that carries no status counts as a failure.
        if (!ACTION.equals(intent.getAction())) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                try {
                    // A receiver context has no activity task, so the prompt needs NEW_TASK; if it
                    // cannot start, a toast asks the user to retry.
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (RuntimeException ignored) {}
            }
            Toast.makeText(context, "Open StarDroid and try the installation again.",
                    Toast.LENGTH_LONG).show();
        } else if (status != PackageInstaller.STATUS_SUCCESS &&
                status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            Toast.makeText(context, "Android could not install the update.",
                    Toast.LENGTH_LONG).show();
        }
    }
}

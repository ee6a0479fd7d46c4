/*
 * Gathers crash and memory diagnostics into volatile strings that summary joins into one report.
 * install must run first and only acts once: it loads the reports saved by the previous process
 * and chains an uncaught-exception handler. recordFailure and retainNativeTrace keep their report
 * in memory and also write it to a file through AtomicFile. Until install has run, they only
 * update memory. loadPreviousExits fills in Android's exit history through Api30, which also keeps
 * the first native-crash stack it finds.
 */
package org.welvitec.androidtest;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

final class AppDiagnostics {
    /**
     * Written by foreground and read without locks by memoryPressure and recordFailure; volatile
     * makes the latest value visible across threads.
     */
    private static volatile boolean foreground;
    private static volatile String session = "Starting";
    private static volatile String exits = "Android exit history is loading; reopen Diagnostics shortly.";
    private static volatile String trim = "No memory-pressure callback in this process.";
    private static volatile String savedFailure = "No saved Java/renderer failure.";
    private static volatile String savedNativeTrace = "No native stack captured yet.";
    private static volatile String details159 =
            "Detailed diagnostic recording is off. Enable it in Diagnostics before reproducing a problem.";
    /**
     * Guarded by the class lock through the synchronized methods, so install's files are set up
     * exactly once and recordFailure sees them.
     */
    private static boolean installed;
    private static AtomicFile lastFailure;
    private static AtomicFile lastNativeTrace;

    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        lastFailure = new AtomicFile(new File(context.getFilesDir(), "last-failure.txt"));
        lastNativeTrace = new AtomicFile(new File(context.getFilesDir(), "last-native-crash.txt"));
        try {
            File f = lastFailure.getBaseFile();
            // Files over the byte limit are skipped, so the default text stays. A read error
            // replaces it with a short notice instead of failing startup.
            if (f.isFile() && f.length() <= 64 * 1024) {
                savedFailure = ExitReport.bounded(new String(lastFailure.readFully(), StandardCharsets.UTF_8), 16_384);
            }
        } catch (Exception e) {
            savedFailure = "Previous failure report could not be read.";
        }
        try {
            File f = lastNativeTrace.getBaseFile();
            if (f.isFile() && f.length() <= 96 * 1024) {
                savedNativeTrace = ExitReport.bounded(new String(lastNativeTrace.readFully(), StandardCharsets.UTF_8), 24_576);
            }
        } catch (Exception e) {
            savedNativeTrace = "Previous native stack could not be read.";
        }

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The record is made inside try so that the finally block always runs, even if recording
        // throws. It passes the failure on to the previous handler or, if there is none, ends the
        // process with status 10.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            try {
                recordFailure("Unhandled Java failure on " + thread.getName(), failure);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, failure);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    static void foreground(boolean visible) {
        foreground = visible;
    }

    static void session(String value) {
        session = ExitReport.bounded(value, 3_500);
    }

    static void details159(String value) {
        details159 = ExitReport.bounded(value, 60_000);
    }

    static void memoryPressure(int level) {
        // Tags the line with the current foreground flag, so a later failure report shows whether
        // the app was visible when memory pressure arrived.
        trim = new Date() + ": onTrimMemory level " + level + "; foreground=" + foreground;
    }

    static synchronized void recordFailure(String kind, Throwable failure) {
        java.io.FileOutputStream out = null;
        try {
            String report = ExitReport.failure(kind,
                    "Recorded: " + new Date() + "\nStarDroid 1.9.38 (219)\nForeground: " + foreground
                            + "\n" + memory() + "\n" + trim + "\n" + session, failure);
            // The report is stored at once, so memory still holds it if building the snapshot or
            // writing the file throws below.
            savedFailure = report;
            String detail = details159;
            // Only the last 3 000 characters of the detail history are kept, as the newest entries
            // matter most near a failure.
            if (detail.length() > 3_000) detail = detail.substring(detail.length() - 3_000);
            // The snapshot gets whatever is left of a 16 384-character budget. A 15 000-character
            // report leaves 1 384, and Math.max keeps the limit at 0 once the report alone is over
            // budget.
            savedFailure = report + ExitReport.bounded("\nRecent diagnostic snapshot:\n" + detail,
                    Math.max(0, 16_384 - report.length()));
            if (lastFailure != null) {
                out = lastFailure.startWrite();
                out.write(savedFailure.getBytes(StandardCharsets.UTF_8));
                lastFailure.finishWrite(out);
            }
        } catch (Throwable ignored) {
            // A write that started but failed is abandoned with failWrite, so the previous saved
            // file stays as it was instead of ending up half-written.
            if (out != null) {
                try {
                    if (lastFailure != null) lastFailure.failWrite(out);
                } catch (Throwable ignoredToo) {
                }
            }
        }
    }

    static void loadPreviousExits(Context context) {
        // The version check comes before any use of Api30, so its Android 11 calls are never
        // reached on older systems.
        if (Build.VERSION.SDK_INT < 30) {
            exits = "Android exit history requires Android 11+. Saved Java failures are still available.";
            return;
        }
        try {
            exits = Api30.previous(context);
        } catch (Exception e) {
            exits = "Android exit history unavailable: " + e.getClass().getSimpleName();
        }
    }

    static String summary(Context context) {
        String system = "\nSystem memory information unavailable.";
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(info);
                // Shifting right by 20 turns bytes into whole MiB, rounding down: 3 221 225 472
                // bytes becomes 3072.
                system = "\nSystem RAM: " + (info.availMem >> 20) + " / " + (info.totalMem >> 20)
                        + " MiB available; lowMemory=" + info.lowMemory;
            } else {
                system = "";
            }
        } catch (RuntimeException ignored) {
        }
        return "\nMemory now (not memory at the previous close):\n" + memory()
                + system + "\n" + trim + "\n\nPrevious process exits reported by Android:\n" + exits
                + "\n\nLast captured native stack (check its timestamp):\n" + savedNativeTrace
                + "\n\nLast saved Java/renderer failure (check its timestamp):\n" + savedFailure
                + "\n\nDetailed diagnostic history:\n" + details159 + "\n";
    }

    /**
     * Synchronized like recordFailure, so the in-memory trace and its file are written in one
     * order.
     */
    private static synchronized void retainNativeTrace(String report) {
        savedNativeTrace = report;
        java.io.FileOutputStream out = null;
        try {
            if (lastNativeTrace != null) {
                out = lastNativeTrace.startWrite();
                out.write(report.getBytes(StandardCharsets.UTF_8));
                lastNativeTrace.finishWrite(out);
            }
        } catch (Exception ignored) {
            if (out != null) {
                try {
                    if (lastNativeTrace != null) lastNativeTrace.failWrite(out);
                } catch (Exception ignoredToo) {
                }
            }
        }
    }

    private static String memory() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the heap the runtime has reserved minus its free part.
        long javaUsed = runtime.totalMemory() - runtime.freeMemory();
        return "Java heap used/max: " + (javaUsed >> 20) + "/" + (runtime.maxMemory() >> 20)
                + " MiB; native allocations: " + (Debug.getNativeHeapAllocatedSize() >> 20) + " MiB";
    }

    private static final class Api30 {
        static String previous(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return "Android activity service unavailable.";
            List<ApplicationExitInfo> exits =
                    activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
            if (exits.isEmpty()) return "No exits retained by Android. This does not rule out a previous crash.";
            StringBuilder out = new StringBuilder();
            boolean nativeStackConsidered = false;
            for (ApplicationExitInfo exit : exits) {
                out.append(new Date(exit.getTimestamp())).append(" — ")
                        .append(ExitReport.reason(exit.getReason(), exit.getStatus()))
                        .append("\n  reason=").append(exit.getReason())
                        .append("; status=").append(exit.getStatus())
                        .append("; importance=").append(exit.getImportance())
                        .append(exit.getImportance()
                                == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                ? " (foreground)" : "")
                        .append("; last sampled PSS/RSS=").append(exit.getPss()).append('/')
                        .append(exit.getRss()).append(" KiB\n");
                String description = exit.getDescription();
                if (description != null && !description.isEmpty()) {
                    out.append("  ").append(ExitReport.bounded(description, 1_200)).append('\n');
                }
                // Only the first native-crash exit in the list is looked at. Its stack is saved
                // with retainNativeTrace, which replaces the previously saved one.
                if (!nativeStackConsidered
                        && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    nativeStackConsidered = true;
                    if (Build.VERSION.SDK_INT < 31) {
                        out.append("  Native stack retrieval requires Android 12+.\n");
                    } else {
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace == null) {
                                out.append("  Native stack no longer available from Android.\n");
                            } else {
                                // The exit time is put in front of the trace, so a saved stack can
                                // be matched to its entry above even after later runs.
                                retainNativeTrace(ExitReport.bounded("Exit recorded: "
                                        + new Date(exit.getTimestamp()) + "\n"
                                        + NativeCrashTrace.read(trace), 24_576));
                                out.append("  Native stack captured below.\n");
                            }
                        } catch (Exception e) {
                            out.append("  Native stack unavailable: ")
                                    .append(e.getClass().getSimpleName()).append(": ")
                                    .append(ExitReport.bounded(e.getMessage(), 160)).append('\n');
                        }
                    }
                }
            }
            out.append("Android retains a limited history. An update or requested stop is not itself a crash.\n"
                    + "A signal-9 exit alone does not identify memory pressure or a vendor battery policy.\n");
            return out.toString();
        }
    }
}

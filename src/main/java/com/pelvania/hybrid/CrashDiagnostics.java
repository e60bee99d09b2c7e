/*
 * Records uncaught exceptions as exit events in a log under the no-backup files directory and
 * reads them back for feedback. installCrashHandler, once per process, replaces the default
 * uncaught-exception handler with a ChainedCrashHandler given a recorder, the previous handler and
 * a process-kill action. The recorder and readDiagnostics both go through DiagnosticSummaryFile
 * with the same log and lock files, so an event written by one is seen by the other.
 */
package com.pelvania.hybrid;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

abstract class CrashDiagnostics {
    /**
     * Read and written only inside the synchronized installer, and set only after the new handler
     * is in place.
     */
    private static boolean installed;

    static synchronized void installCrashHandler(Context context) {
        // A repeat call returns early so the installed handler is never captured as its own
        // previous handler.
        if (installed) {
            return;
        }
        // The application context is kept because the handler lives for the whole process, not for
        // one activity.
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ChainedCrashHandler(
                throwable -> recordCrash(appContext, throwable, System.currentTimeMillis()),
                previous,
                () -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
        ));
        installed = true;
    }

    static DiagnosticsSnapshot readDiagnostics(Context context, long nowMs) throws IOException {
        File directory = getDiagnosticDirectory(context);
        // These file names must match those in writeCrashLog, or reads and writes would use
        // different files and locks.
        DiagnosticSummaryFile.SummaryResult result = DiagnosticSummaryFile.readLocked(
                new File(directory, "kcb-feedback-diagnostics-v2.log"),
                new File(directory, "kcb-feedback-diagnostics-v2.lock"),
                nowMs
        );
        return new DiagnosticsSnapshot(result.events(), result.truncated());
    }

    static void recordCrash(Context context, Throwable throwable, long timestamp) throws IOException {
        writeCrashLog(context, throwable, timestamp);
    }

    private static void writeCrashLog(Context context, Throwable throwable, long timestamp) throws IOException {
        File directory = getDiagnosticDirectory(context);
        DiagnosticSummaryFile.appendEvent(
                new File(directory, "kcb-feedback-diagnostics-v2.log"),
                new File(directory, "kcb-feedback-diagnostics-v2.lock"),
                timestamp,
                FeedbackDiagnostics.ExitEvent.fromThrowable(throwable, timestamp)
        );
    }

    private static File getDiagnosticDirectory(Context context) throws IOException {
        File directory = context.getNoBackupFilesDir();
        // Without a no-backup directory, reading and recording both fail with an IOException.
        if (directory == null) {
            throw new IOException("diagnostic directory unavailable");
        }
        return directory;
    }

    static final class DiagnosticsSnapshot {
        private final List<FeedbackDiagnostics.ExitEvent> events;
        private final boolean truncated;

        DiagnosticsSnapshot(List<FeedbackDiagnostics.ExitEvent> events, boolean truncated) {
            this.events = events;
            this.truncated = truncated;
        }

        List<FeedbackDiagnostics.ExitEvent> getEvents() {
            return events;
        }

        boolean isTruncated() {
            return truncated;
        }
    }

}

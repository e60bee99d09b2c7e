/*
 * Installed as an uncaught-exception handler, it first hands the throwable to a reporter, then
 * passes it to the handler it wraps or, when no handler was given, calls a terminator. Each way
 * out of the report step, success or failure, still reaches forwarding or termination.
 */
package com.pelvania.hybrid;

import java.io.IOException;

/**
 * Reports an uncaught exception, then forwards it to the previous handler or terminates.
 */
final class ChainedCrashHandler implements Thread.UncaughtExceptionHandler {
    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final CrashTerminator terminator;

    ChainedCrashHandler(CrashReporter reporter,
            Thread.UncaughtExceptionHandler defaultHandler,
            CrashTerminator terminator) {
        this.reporter = reporter;
        this.defaultHandler = defaultHandler;
        this.terminator = terminator;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // An Exception from the reporter is dropped; an Error or other Throwable is rethrown, but
        // only after forwarding, so the chained handler still sees the original crash first.
        try {
            reporter.report(throwable);
        } catch (Exception ignored) {
            forwardOrTerminate(thread, throwable);
            return;
        } catch (Throwable reportFailure) {
            forwardOrTerminate(thread, throwable);
            throw reportFailure;
        }
        forwardOrTerminate(thread, throwable);
    }

    private void forwardOrTerminate(Thread thread, Throwable throwable) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            terminator.terminate();
        }
    }

    interface CrashReporter {
        void report(Throwable throwable) throws IOException;
    }

    interface CrashTerminator {
        void terminate();
    }
}

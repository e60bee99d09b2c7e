/*
 * Turns a numeric exit reason into a diagnostic exit event by matching it against caller-supplied
 * codes and labelling it crash, native_crash, anr, low_memory or unknown; memory figures and
 * importance pass through unchanged.
 */
package com.pelvania.hybrid;

/**
 * Maps Android exit reasons to diagnostic exit events.
 */
abstract class CrashReportFactory {

    /**
     * Holds the four exit-reason values to match against; the caller supplies them rather than
     * this class reading them.
     */
    static final class CrashTypeCodes {
        final int crashCode;
        final int nativeCrashCode;
        final int anrCode;
        final int lowMemoryCode;

        CrashTypeCodes(int crashCode, int nativeCrashCode, int anrCode, int lowMemoryCode) {
            this.crashCode = crashCode;
            this.nativeCrashCode = nativeCrashCode;
            this.anrCode = anrCode;
            this.lowMemoryCode = lowMemoryCode;
        }
    }

    static FeedbackDiagnostics.ExitEvent toCrashReport(
            int exitReason,
            long timestamp,
            long pssKb,
            long rssKb,
            int processImportance,
            CrashTypeCodes codes) {
        String crashType;
        // Codes are tested in order, so if two are equal the earlier label wins; a reason matching
        // none of the four becomes unknown.
        if (exitReason == codes.crashCode) {
            crashType = "crash";
        } else if (exitReason == codes.nativeCrashCode) {
            crashType = "native_crash";
        } else if (exitReason == codes.anrCode) {
            crashType = "anr";
        } else if (exitReason == codes.lowMemoryCode) {
            crashType = "low_memory";
        } else {
            crashType = "unknown";
        }
        return FeedbackDiagnostics.ExitEvent.createSimple(
                crashType,
                timestamp,
                pssKb,
                rssKb,
                processImportance
        );
    }
}

/*
 * Exposes collectFeedbackDiagnostics to JavaScript. It reads a trace id and hands
 * FeedbackDiagnostics.buildPayload an event source that gathers process exit events when asked. It
 * then converts the resulting payload into a plugin result. On API 30 and later the events come
 * from the system's historical exit reasons, each mapped through CrashReportFactory; earlier
 * releases read the snapshot kept by CrashDiagnostics, which also reports whether it was
 * truncated.
 */
package com.pelvania.hybrid;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "KcbDiagnostics")
public final class KcbDiagnosticsPlugin extends Plugin {
    private FeedbackDiagnostics.EventBatch collectEvents(long nowMillis) throws Exception {
        // Batches built from system exit records are always marked not truncated; only the
        // CrashDiagnostics snapshot supplies that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new FeedbackDiagnostics.EventBatch(collectSystemExitEvents(), false);
        }
        CrashDiagnostics.DiagnosticsSnapshot diagnostics =
            CrashDiagnostics.readDiagnostics(getContext().getApplicationContext(), nowMillis);
        return new FeedbackDiagnostics.EventBatch(diagnostics.getEvents(), diagnostics.isTruncated());
    }

    private List<FeedbackDiagnostics.ExitEvent> collectSystemExitEvents() {
        ActivityManager activityManager =
            (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            // Thrown as an unchecked exception, so it propagates out of getBatch like any other
            // collection failure.
            throw new IllegalStateException("activity manager unavailable");
        }
        List<ApplicationExitInfo> systemExitEvents =
            activityManager.getHistoricalProcessExitReasons(getContext().getPackageName(), 0, 21);
        List<FeedbackDiagnostics.ExitEvent> result = new ArrayList<>();
        if (systemExitEvents != null) {
            // Supplies the platform's crash, native crash, ANR and low-memory reason constants, so
            // that each record's integer reason is classified against them.
            CrashReportFactory.CrashTypeCodes crashTypeCodes =
                new CrashReportFactory.CrashTypeCodes(
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_LOW_MEMORY);
            for (ApplicationExitInfo event : systemExitEvents) {
                result.add(
                    CrashReportFactory.toCrashReport(
                        event.getReason(),
                        event.getTimestamp(),
                        event.getPss(),
                        event.getRss(),
                        event.getImportance(),
                        crashTypeCodes
                    )
                );
            }
        }
        return result;
    }

    @PluginMethod
    public void collectFeedbackDiagnostics(PluginCall call) {
        // A missing traceId becomes the empty string.
        String traceId = call.getString("traceId", "");
        // One timestamp is captured and shared by the payload and the event collection, so both
        // describe the same moment.
        long nowMillis = System.currentTimeMillis();
        FeedbackDiagnostics.DiagnosticsPayload payload =
            FeedbackDiagnostics.buildPayload(traceId, nowMillis, new FeedbackDiagnostics.EventSource() {
                @Override
                public FeedbackDiagnostics.EventBatch getBatch() {
                    try {
                        return collectEvents(nowMillis);
                    } catch (Exception error) {
                        // The checked exception from collectEvents is rethrown unchanged through
                        // sneakyThrow, which never returns normally; the throw keyword only lets
                        // the method end without a return value.
                        throw sneakyThrow(error);
                    }
                }
            });
        call.resolve(toPluginResult(payload));
    }

    private JSObject toPluginResult(FeedbackDiagnostics.DiagnosticsPayload payload) {
        JSObject result = new JSObject();
        result.put("schemaVersion", payload.getSchemaVersion());
        result.put("platform", payload.getPlatform());
        result.put("generatedAt", payload.formatTimestamp());
        // The payload's label is reported under the key traceId.
        result.put("traceId", payload.getLabel());
        result.put("json", payload.getJson());
        return result;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

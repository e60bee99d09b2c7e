/*
 * Turns recorded app exit events into a bounded JSON diagnostics payload. buildPayload pulls a
 * batch from an EventSource, selectRecentEvents keeps events from the last seven days, newest
 * first and at most 20, serializeEvents writes them with each ExitEvent's toJson, and
 * assemblePayload swaps in an empty error document when the result exceeds 4 MiB. ExitEvent and
 * StackFrame clip strings, drop negative metrics and keep only stack frames under one package
 * prefix when they are built. A truncated flag starts on events or batches and is ORed upward into
 * the final JSON.
 */
package com.pelvania.hybrid;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

abstract class FeedbackDiagnostics {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long DIAGNOSTIC_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final int MAX_EVENTS = 20;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, compared against the UTF-8 encoding of the JSON rather
     * than its char count.
     */
    private static final int MAX_PAYLOAD_BYTES = 4 * 1024 * 1024;
    /**
     * Cap on app frames kept per throwable in fromThrowable; frames outside the package prefix do
     * not count toward it.
     */
    private static final int MAX_STACK_FRAMES = 12;
    private static final String PLATFORM = "android";
    private static final int SCHEMA_VERSION = 1;

    static DiagnosticsPayload buildPayload(String label, long nowMs, EventSource source) {
        // Any Exception from the source or from assembly yields the fallback document instead of
        // propagating; Errors still propagate.
        try {
            EventBatch batch = source.getBatch();
            return assemblePayload(label, nowMs, batch.getEvents(), batch.isTruncated());
        } catch (Exception error) {
            return fallbackPayload(label, nowMs, error);
        }
    }

    static DiagnosticsPayload assemblePayload(
            String label,
            long nowMs,
            List<ExitEvent> sourceEvents,
            boolean sourceTruncated
    ) {
        EventSelection selection = selectRecentEvents(nowMs, sourceEvents);
        // Truncation reported by the batch and truncation from selection are merged, so either one
        // marks the output.
        boolean truncated = sourceTruncated || selection.isTruncated();
        String json = serializeEvents(selection.getEvents(), truncated, null);
        // On overflow the events are dropped entirely rather than trimmed, and the payload reports
        // zero events and truncated true.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES) {
            json = serializeEvents(
                    Collections.<ExitEvent>emptyList(),
                    true,
                    "native_diagnostics_unavailable"
            );
            return new DiagnosticsPayload(
                    label,
                    nowMs,
                    json,
                    0,
                    true
            );
        }
        return new DiagnosticsPayload(
                label,
                nowMs,
                json,
                selection.getEvents().size(),
                truncated
        );
    }

    /**
     * Escapes a string for a JSON string literal: quote, backslash and the named control
     * characters get two-char escapes, other chars below 0x20 become a six-char escape ending in
     * four lowercase hex digits, and every other char, non-ASCII included, is copied unchanged.
     * Callers never pass null: className is checked in StackFrame.create, methodName defaults to
     * empty, exceptionType is null-checked and exitReason is normalized.
     */
    private static String escapeJson(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            switch (character) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        escaped.append(String.format(Locale.US, "\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Keeps at most maxLength chars and passes null through; a 200-char class name with a limit of
     * 180 keeps its first 180 chars.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Whitelists exit reasons by exact, case-sensitive match; null and any other string, such as
     * "CRASH", map to "unknown".
     */
    private static String exitReasonOrDefault(String reason) {
        if (reason == null) {
            return "unknown";
        }
        switch (reason) {
            case "crash":
            case "native_crash":
            case "anr":
            case "low_memory":
            case "uncaught_exception":
            case "system_exit":
            case "unknown":
                return reason;
            default:
                return "unknown";
        }
    }

    /**
     * Builds the outer document by hand; with no events, no truncation and no error it is
     * {"schemaVersion":1,"events":[]}, and the truncated and error keys appear only when set.
     */
    private static String serializeEvents(
            List<ExitEvent> events,
            boolean truncated,
            String error
    ) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        json.append("\"schemaVersion\":").append(SCHEMA_VERSION).append(',');
        json.append("\"events\":[");
        for (int index = 0; index < events.size(); index += 1) {
            if (index > 0) {
                json.append(',');
            }
            json.append(events.get(index).toJson());
        }
        json.append(']');
        if (truncated) {
            json.append(",\"truncated\":true");
        }
        if (error != null) {
            json.append(",\"error\":\"").append(escapeJson(error)).append('"');
        }
        json.append('}');
        return json.toString();
    }

    /**
     * Keeps events whose timestamp lies in [nowMs minus seven days, nowMs], inclusive at both
     * ends. Example: with nowMs 1,000,000,000 the earliest allowed time is 395,200,000, so an
     * event at 395,199,999 or one at 1,000,000,001 is dropped. Null, old and future events are
     * dropped and set truncation, as does any kept event that is itself truncated; a null list
     * yields an empty, untruncated selection.
     */
    static EventSelection selectRecentEvents(long nowMs, List<ExitEvent> events) {
        boolean truncated = false;
        ArrayList<ExitEvent> recent = new ArrayList<>();
        long earliestAllowed = nowMs - DIAGNOSTIC_WINDOW_MS;
        if (events != null) {
            for (ExitEvent event : events) {
                if (event == null
                        || event.timestamp < earliestAllowed
                        || event.timestamp > nowMs) {
                    truncated = true;
                    continue;
                }
                if (event.truncated) {
                    truncated = true;
                }
                recent.add(event);
            }
        }
        // Sorts newest first; Collections.sort is stable, so events with equal timestamps keep
        // their input order.
        Collections.sort(recent, new Comparator<ExitEvent>() {
            @Override
            public int compare(ExitEvent first, ExitEvent second) {
                return Long.compare(second.timestamp, first.timestamp);
            }
        });
        // Keeps the 20 newest; the sublist is copied so the result does not stay a view over the
        // larger list.
        if (recent.size() > MAX_EVENTS) {
            recent = new ArrayList<>(recent.subList(0, MAX_EVENTS));
            truncated = true;
        }
        return new EventSelection(recent, truncated);
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe; output is UTC
     * with milliseconds and a literal Z.
     */
    private static String isoTimestamp(long timestamp) {
        DateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timestamp));
    }

    /**
     * The caught exception is not written anywhere; the document carries only the fixed error
     * code, zero events and truncated false.
     */
    static DiagnosticsPayload fallbackPayload(
            String label,
            long nowMs,
            Exception ignored
    ) {
        String json = serializeEvents(
                Collections.<ExitEvent>emptyList(),
                false,
                "native_diagnostics_unavailable"
        );
        return new DiagnosticsPayload(
                label,
                nowMs,
                json,
                0,
                false
        );
    }

    /**
     * getBatch may throw; buildPayload turns any Exception from it into the fallback payload.
     */
    interface EventSource {
        EventBatch getBatch();
    }

    static final class EventBatch {
        private final List<ExitEvent> events;
        private final boolean truncated;

        EventBatch(List<ExitEvent> events, boolean truncated) {
            // A null list is replaced with an empty one, so getEvents never returns null.
            this.events = events == null ? Collections.<ExitEvent>emptyList() : events;
            this.truncated = truncated;
        }

        List<ExitEvent> getEvents() {
            return events;
        }

        boolean isTruncated() {
            return truncated;
        }
    }

    static final class EventSelection {
        private final List<ExitEvent> events;
        private final boolean truncated;

        EventSelection(List<ExitEvent> events, boolean truncated) {
            this.events = events;
            this.truncated = truncated;
        }

        List<ExitEvent> getEvents() {
            return events;
        }

        boolean isTruncated() {
            return truncated;
        }
    }

    /**
     * One app stack location; built only through create or fromStackElement, which return null for
     * frames outside the package prefix.
     */
    static final class StackFrame {
        final int lineNumber;
        final String className;
        final String methodName;

        private StackFrame(String className, String methodName, int lineNumber) {
            // Class names are clipped to 180 chars and method names to 100, with a null method
            // name stored as empty so toJson never escapes null.
            this.className = truncate(className, 180);
            this.methodName = truncate(methodName == null ? "" : methodName, 100);
            this.lineNumber = lineNumber;
        }

        static StackFrame create(String className, String methodName, int lineNumber) {
            // Rejects null class names and any class outside the com.pelvania.kcb. prefix, so
            // frames from other packages never reach the payload.
            if (className == null || !className.startsWith("com.pelvania.kcb.")) {
                return null;
            }
            return new StackFrame(className, methodName, lineNumber);
        }

        static StackFrame fromStackElement(StackTraceElement element) {
            if (element == null) {
                return null;
            }
            return create(
                    element.getClassName(),
                    element.getMethodName(),
                    element.getLineNumber()
            );
        }

        /**
         * lineNumber is written as-is; StackTraceElement reports a negative number when the line
         * is unknown or the method is native.
         */
        String toJson() {
            return "{\"className\":\"" + escapeJson(className) +
                    "\",\"methodName\":\"" + escapeJson(methodName) +
                    "\",\"lineNumber\":" + lineNumber + '}';
        }
    }

    /**
     * Immutable result handed to callers; json is the finished document, while platform and schema
     * version are the same constants for every payload.
     */
    static final class DiagnosticsPayload {
        private final long timestamp;
        private final String json;
        private final int eventCount;
        private final boolean truncated;

        DiagnosticsPayload(
                String label,
                long timestamp,
                String json,
                int eventCount,
                boolean truncated
        ) {
            this.label = label;
            this.timestamp = timestamp;
            this.json = json;
            this.eventCount = eventCount;
            this.truncated = truncated;
        }

        private final String label;

        /**
         * Renders the payload time as a UTC ISO-8601 string through isoTimestamp.
         */
        String formatTimestamp() {
            return isoTimestamp(timestamp);
        }

        String getJson() {
            return json;
        }

        String getLabel() {
            return label;
        }

        String getPlatform() {
            return PLATFORM;
        }

        int getSchemaVersion() {
            return SCHEMA_VERSION;
        }

    }

    /**
     * One recorded exit; every factory goes through the private constructor, so all instances
     * follow the same normalization rules.
     */
    static final class ExitEvent {
        final List<StackFrame> appLocations;
        final Long pssKb;
        final Integer processImportance;
        final Long rssKb;
        final String exceptionType;
        final String exitReason;
        final long timestamp;
        final boolean truncated;

        private ExitEvent(
                String exceptionType,
                List<StackFrame> appLocations,
                String exitReason,
                long timestamp,
                Long pssKb,
                Long rssKb,
                Integer processImportance,
                boolean truncated
        ) {
            // Exception type names are clipped to 160 chars, and the exit reason is forced onto
            // the whitelist.
            this.exceptionType = truncate(exceptionType, 160);
            this.appLocations = appLocations == null
                    ? Collections.<StackFrame>emptyList()
                    : appLocations;
            this.exitReason = exitReasonOrDefault(exitReason);
            this.timestamp = timestamp;
            // Negative memory or importance values become null and mark the event truncated, while
            // zero is kept. Example: pssKb -5 with rssKb 2048 stores pssKb null, rssKb 2048 and
            // truncated true.
            boolean originalInvalidMetric =
                    (pssKb != null && pssKb < 0)
                            || (rssKb != null && rssKb < 0)
                            || (processImportance != null && processImportance < 0);
            this.pssKb = pssKb == null || pssKb < 0 ? null : pssKb;
            this.rssKb = rssKb == null || rssKb < 0 ? null : rssKb;
            this.processImportance =
                    processImportance == null || processImportance < 0
                            ? null
                            : processImportance;
            this.truncated = truncated || originalInvalidMetric;
        }

        static ExitEvent create(
                String exceptionType,
                List<StackFrame> appLocations,
                String exitReason,
                long timestamp,
                Long pssKb,
                Long rssKb,
                Integer processImportance,
                boolean truncated
        ) {
            return new ExitEvent(
                    exceptionType,
                    appLocations,
                    exitReason,
                    timestamp,
                    pssKb,
                    rssKb,
                    processImportance,
                    truncated
            );
        }

        /**
         * Scans only the top-level stack trace, not causes or suppressed exceptions, skipping
         * frames that StackFrame filters out; the size check runs after each add, so the scan
         * stops as soon as the twelfth app frame is kept. A null throwable gives an event with no
         * exception type and no frames.
         */
        static ExitEvent fromThrowable(Throwable throwable, long timestamp) {
            List<StackFrame> locations = new ArrayList<>();
            if (throwable != null) {
                for (StackTraceElement element : throwable.getStackTrace()) {
                    StackFrame location = StackFrame.fromStackElement(element);
                    if (location != null) {
                        locations.add(location);
                    }
                    if (locations.size() == MAX_STACK_FRAMES) {
                        break;
                    }
                }
            }
            return new ExitEvent(
                    throwable == null ? null : throwable.getClass().getName(),
                    locations,
                    "uncaught_exception",
                    timestamp,
                    null,
                    null,
                    null,
                    false
            );
        }

        /**
         * Builds an exit without exception data; its truncated flag becomes true only through a
         * negative metric.
         */
        static ExitEvent createSimple(
                String exitReason,
                long timestamp,
                Long pssKb,
                Long rssKb,
                Integer processImportance
        ) {
            return new ExitEvent(
                    null,
                    Collections.<StackFrame>emptyList(),
                    exitReason,
                    timestamp,
                    pssKb,
                    rssKb,
                    processImportance,
                    false
            );
        }

        /**
         * Optional fields are written only when present, with appended deciding where commas go,
         * while exitReason and timestamp are always written. Example: createSimple("anr", 5, null,
         * null, null) gives {"exitReason":"anr","timestamp":5}. The truncated flag is not written
         * here; it reaches the output through selectRecentEvents.
         */
        String toJson() {
            StringBuilder json = new StringBuilder();
            json.append('{');
            boolean appended = false;
            if (exceptionType != null) {
                json.append("\"exceptionType\":\"").append(escapeJson(exceptionType))
                        .append('"');
                appended = true;
            }
            if (!appLocations.isEmpty()) {
                if (appended) {
                    json.append(',');
                }
                json.append("\"appLocations\":[");
                for (int index = 0; index < appLocations.size(); index += 1) {
                    if (index > 0) {
                        json.append(',');
                    }
                    json.append(appLocations.get(index).toJson());
                }
                json.append(']');
                appended = true;
            }
            if (appended) {
                json.append(',');
            }
            json.append("\"exitReason\":\"").append(escapeJson(exitReason)).append('"');
            json.append(",\"timestamp\":").append(timestamp);
            if (pssKb != null) {
                json.append(",\"pssKb\":").append(pssKb);
            }
            if (rssKb != null) {
                json.append(",\"rssKb\":").append(rssKb);
            }
            if (processImportance != null) {
                json.append(",\"processImportance\":").append(processImportance);
            }
            json.append('}');
            return json.toString();
        }

    }
}

/*
 * Keeps one approved feedback payload and one screenshot per instance. It releases them only to
 * callers who give the trace, browser session and feedback context IDs stored in that payload.
 * store and setScreenshot fill the cache independently. snapshot, readScreenshotChunk and
 * invalidate all go through matches, which also empties everything, screenshot included, once the
 * payload has expired. Every public method is synchronized on the instance.
 */
package feedback;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a feedback payload and an optional screenshot in memory. The payload is dropped once it is
 * older than 30 minutes.
 */
public final class FeedbackCache {
    private JSONObject payload;
    private byte[] screenshot;
    private String screenshotName;
    /**
     * Millisecond timestamp of the last store; zero after reset.
     */
    private long savedAt;

    private void reset() {
        this.payload = null;
        this.screenshot = null;
        this.screenshotName = null;
        this.savedAt = 0;
    }

    private boolean matches(String traceId, String browserSessionId, String feedbackContextId) {
        if (this.payload == null) return false;
        // 30 * 60 * 1000 = 1,800,000 ms. Missing IDs read as empty strings through optString, so a
        // null argument never matches.
        if (System.currentTimeMillis() - this.savedAt > 30 * 60 * 1000) {
            this.reset();
            return false;
        }
        return this.payload.optString("traceId").equals(traceId)
            && this.payload.optString("browserSessionId").equals(browserSessionId)
            && this.payload.optString("feedbackContextId").equals(feedbackContextId);
    }

    public synchronized JSONObject snapshot(
        String traceId,
        String browserSessionId,
        String feedbackContextId
    ) {
        if (!matches(traceId, browserSessionId, feedbackContextId)) return null;
        try {
            // Copies through a text round trip so that trimming events leaves the stored payload
            // intact for later snapshots.
            JSONObject result = new JSONObject(this.payload.toString());
            final int maxPayloadBytes = 512 * 1024;
            JSONArray events = result.optJSONArray("events");
            // Drop the oldest events until the serialized copy fits the size limit.
            while (
                events != null
                && result.toString().getBytes(StandardCharsets.UTF_8).length > maxPayloadBytes
                && events.length() > 0
            ) {
                events.remove(0);
                result.put("truncated", true);
            }
            // Reached when there are no events, or when removing all of them still leaves more
            // than 524,288 bytes; any JSON failure also yields null.
            if (result.toString().getBytes(StandardCharsets.UTF_8).length > maxPayloadBytes) {
                return null;
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized void invalidate(
        String traceId,
        String browserSessionId,
        String feedbackContextId
    ) {
        if (this.matches(traceId, browserSessionId, feedbackContextId)) this.reset();
    }

    public synchronized void clear() {
        this.reset();
    }

    public synchronized void store(JSONObject approvedPayload) {
        // Leaves any screenshot and its name in place; only the payload and its timestamp are
        // replaced.
        this.payload = approvedPayload;
        this.savedAt = System.currentTimeMillis();
    }

    public synchronized void setScreenshot(byte[] approvedScreenshot) {
        final int maxScreenshotBytes = 10 * 1024 * 1024;
        if (approvedScreenshot == null || approvedScreenshot.length > maxScreenshotBytes) {
            this.screenshot = null;
            this.screenshotName = null;
            return;
        }
        this.screenshot = approvedScreenshot;
        // Each call makes a fresh random name, so chunk reads that use an earlier name fail.
        this.screenshotName = "feedback-screenshot-" + UUID.randomUUID().toString();
    }

    public synchronized byte[] readScreenshotChunk(
        String traceId,
        String browserSessionId,
        String feedbackContextId,
        String name,
        int offset,
        int maxLength
    ) {
        if (
            !this.matches(traceId, browserSessionId, feedbackContextId)
            || this.screenshot == null
            || !Objects.equals(this.screenshotName, name)
            || offset < 0
            || maxLength <= 0
            || maxLength > 256 * 1024
            || offset >= this.screenshot.length
        ) return null;
        // The offset is below a length of at most 10 MiB, and maxLength is at most 256 KiB, so the
        // sum cannot overflow. Example: length 300,000, offset 262,144 and maxLength 262,144 give
        // min(300,000, 524,288) − 262,144 = 37,856 bytes.
        int safeMax = Math.min(this.screenshot.length, offset + maxLength) - offset;
        byte[] result = new byte[safeMax];
        System.arraycopy(this.screenshot, offset, result, 0, result.length);
        return result;
    }

    /**
     * Does not check expiry, so it may return a name whose chunks will no longer be served.
     */
    public synchronized String getScreenshotName() { return this.screenshotName; }
}

/*
 * Turns repeated status snapshots into a liveness verdict. It declares the handoff DEAD when an
 * active session keeps the same signature for three seconds with no progress events and an UNKNOWN
 * handoff state. The stall timer is kept per instance across calls.
 */
package com.pelvania.kcb.eduimport.v2;

final class ProgressWatchdog {
    private String lastSignature;
    private long lastSeenMillis;

    SessionHandoffStore.Liveness observe(String signature, String state, long nowMillis,
                                         boolean hasProgressEvents, SessionHandoffStore.Liveness handoffLiveness) {
        boolean progressObserved = hasProgressEvents || handoffLiveness == SessionHandoffStore.Liveness.ALIVE;
        // Any sign of progress clears the stored signature, so the next stall is timed from
        // scratch.
        if (progressObserved) {
            lastSignature = null;
            lastSeenMillis = 0;
            return handoffLiveness;
        }
        // Only an UNKNOWN verdict is ever overridden. For example, signature s is first seen at
        // t=1000 and seen again at t=4000, and 4000-1000 >= 3000 gives DEAD.
        if (handoffLiveness == SessionHandoffStore.Liveness.UNKNOWN && "active".equals(state) && signature != null) {
            if (!signature.equals(lastSignature)) {
                lastSignature = signature;
                lastSeenMillis = nowMillis;
            } else if (nowMillis - lastSeenMillis >= 3000L) {
                // Same signature for three seconds while active: treat the handoff as dead.
                return SessionHandoffStore.Liveness.DEAD;
            }
        }
        // In every other case the incoming liveness is returned unchanged.
        return handoffLiveness;
    }
}

package com.pelvania.kcb.eduimport.v2;

/** Hardware-free decision for one intentional login submit. */
final class LoginStateTracker {
    /**
     * -1 means no login is in progress.
     */
    private long loginStartedAt=-1L;

    String startLogin(String protocolVersion, long startedAt) {
        // An unknown protocol returns null and leaves any running login's start time untouched.
        if (!"KCB_EDU_LOGIN_SUBMIT_V1".equals(protocolVersion)) return null;
        loginStartedAt = startedAt;
        return "login_submit";
    }

    /** Returns a diagnostic action once when an active login reaches a stable terminal state. */
    String evaluateLogin(boolean overlayVisible, boolean currentPageUsable, long now) {
        // Success is checked before timeout, so a usable page at 15 s still reports settled. Both
        // outcomes clear the start, so each is reported once.
        boolean terminalSuccess = loginStartedAt >= 0 && currentPageUsable && !overlayVisible;
        if (terminalSuccess) {
            loginStartedAt = -1L;
            return "login_settled";
        }
        if (loginStartedAt >= 0 && now - loginStartedAt >= 15_000L) {
            loginStartedAt = -1L;
            return "login_timeout";
        }
        return null;
    }
}

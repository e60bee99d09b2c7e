/*
 * Watches activity lifecycle callbacks for the activity named
 * com.tencent.connect.common.AssistActivity, to finish a share that stalls after the user comes
 * back. When that activity pauses while KcbNativePlugin reports a pending share, the instance is
 * remembered. If that same instance resumes with the share still pending, a task posted 1200 ms
 * later hands it to KcbNativePlugin.finishStalledQqShare. Destroying the remembered activity
 * cancels the task, and so does pausing it again.
 */
package com.pelvania.hybrid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class QqShareActivityWatcher implements Application.ActivityLifecycleCallbacks {

    /**
     * Tasks run on the main looper, the same thread lifecycle callbacks arrive on, so the two
     * fields below are read and written from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity pendingActivity;
    private Runnable pendingRestoreTask;

    /**
     * Acts only on the remembered instance and removes any scheduled restore task, so a cancelled
     * share is never finished later.
     */
    private void clearPendingActivity(Activity activity) {
        if (activity != pendingActivity) return;
        if (pendingRestoreTask != null) {
            handler.removeCallbacks(pendingRestoreTask);
            pendingRestoreTask = null;
        }
        pendingActivity = null;
    }

    private static boolean isAssistActivity(Activity activity) {
        return activity != null &&
            "com.tencent.connect.common.AssistActivity".equals(activity.getClass().getName());
    }

    private void finishStalledShare(Activity activity) {
        // Re-checks that this task is still the current one for this activity before clearing
        // state and finishing the share.
        if (pendingRestoreTask == null || activity != pendingActivity) return;
        pendingRestoreTask = null;
        pendingActivity = null;
        KcbNativePlugin.finishStalledQqShare(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        clearPendingActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isAssistActivity(activity)) return;
        // The old state is cleared first, so a second pause cancels a task posted by an earlier
        // resume; the activity is remembered again only if a share is still pending.
        clearPendingActivity(activity);
        pendingActivity = KcbNativePlugin.hasPendingQqShare() ? activity : null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != pendingActivity || !KcbNativePlugin.hasPendingQqShare()) return;
        // 回到 AssistActivity 后若分享仍未完成，延迟后结束该分享。
        pendingRestoreTask = () -> finishStalledShare(activity);
        handler.postDelayed(pendingRestoreTask, 1200L);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

}

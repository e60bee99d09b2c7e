/*
 * Sends a command to receivers in this app's own package as an ordered broadcast and blocks the
 * caller until the final result receiver runs, returning the broadcast's result data parsed as
 * JSON. The final receiver runs on a dedicated background thread, so its delivery does not depend
 * on the waiting thread. A missing result is reported as {"available":false}.
 */
package com.pelvania.kcb.eduimport.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BrowserCommandClient {
    private static final Handler replyHandler;

    static {
        // Started once at class load and never quit; every sendBrowserCommand call shares this
        // thread for its result callback.
        HandlerThread replyThread = new HandlerThread("edu-browser-replies");
        replyThread.start();
        replyHandler = new Handler(replyThread.getLooper());
    }

    /** Must be called from a worker thread; waits up to five seconds for the ordered broadcast's result. */
    static JSONObject sendBrowserCommand(Context context, String token, String method, JSONObject payload)
            throws InterruptedException, JSONException {
        // The call blocks for up to five seconds, so main-thread callers are rejected outright.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("browser command requires worker thread");
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<String>();
        Intent command = new Intent("com.pelvania.kcb.eduimport.v2.BROWSER_COMMAND")
                .setPackage(context.getPackageName())
                .putExtra("browserToken", token)
                .putExtra("method", method)
                .putExtra("payload", payload.toString());
        // The null permission, initial code 0, null initial data and null extras mean
        // getResultData stays null unless some receiver in the chain sets result data.
        context.sendOrderedBroadcast(
                command,
                null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receivedContext, Intent intent) { result.set(getResultData()); latch.countDown(); }
                },
                replyHandler,
                0,
                null,
                null);
        // After a timeout a late reply still counts down this latch, but nothing waits on it any
        // more.
        if (!latch.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("browser command timed out");
        }
        if (result.get() == null) {
            return new JSONObject().put("available", false);
        }
        // A non-null reply that is not a JSON object makes the JSONObject constructor throw
        // JSONException to the caller.
        return new JSONObject(result.get());
    }
}

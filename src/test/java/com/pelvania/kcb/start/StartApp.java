/*
 * Boots the app in a Robolectric test the way a fresh Android process would, then reports what it
 * shows. launch resets the start-up and WorkManager singletons through clearStatic, runs the
 * start-up provider, drives MainActivity to visible and drains the main looper. start then reads
 * the WebView's shadow for the loaded URL, the JavaScript interfaces and the bridge's plugins,
 * prints the view tree through print and draws the decor view into a PNG. main runs the same test
 * through JUnit, so it also works as a plain program. find searches a view tree by text.
 */
package com.pelvania.kcb.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.Bridge;
import com.pelvania.hybrid.MainActivity;
import com.pelvania.kcb.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command: plays the host (Android) in Robolectric. The application comes from the
 * project's manifest and resources; this creates WorkManager's start-up provider as Android does
 * at process start, launches MainActivity through its lifecycle, prints the screen and writes a
 * PNG of it. Run with: mvn -B -q test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Each name is looked up with getJavascriptInterface, and a missing one is printed in
     * parentheses instead of failing the run. CapacitorNative is left out because start casts it
     * to Bridge and checks it separately.
     */
    public static final String[] INTERFACES = {"KcbReminder", "KcbWidget", "KcbBack", "KcbSelectionColor",
        "KcbEduImportV2", "KcbDevice", "KcbFocusMode", "KcbPomodoroUsage", "KcbStory", "KcbDocument"};

    /** Launches MainActivity (create, start, resume, visible) and runs what it posted. */
    public static ActivityController<MainActivity> launch() {
        // Android gives an activity its own context on its display (Robolectric does so on request).
        System.setProperty("robolectric.createActivityContexts", "true");
        // Each launch is a new process for Android: the start-up and WorkManager instances, kept in
        // statics, start afresh.
        clearStatic(AppInitializer.class, "sInstance");
        // Both WorkManager statics are cleared, so no instance from an earlier launch survives
        // into this one.
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        // Creating the provider runs its onCreate, and with it the start-up initializers, before
        // the activity exists. It must follow the clearing above, or AppInitializer would reuse
        // the previous launch's instance.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pelvania.kcb.androidx-startup");
        // setup() drives create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the lifecycle posted to the main looper, so the caller sees the activity after
        // those tasks and not before.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The TextView under view that shows text, or null. */
    public static TextView find(View view, String text) {
        // contentEquals compares the characters, so styled text matches as well. text must not be
        // null because contentEquals is called on it. The search is depth first, and the first
        // match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // The instanceof test sits in the loop condition, so a plain view ends the search with no
        // loop at all.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Passing null as the target works because the field is static. A renamed or missing field
     * gives IllegalStateException, so launch fails at once instead of running with stale state.
     */
    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static WebView webView(MainActivity activity) {
        // BridgeActivity looks up the same id. This returns null if the activity's layout has no
        // view with it.
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        ShadowWebView page = shadowOf(webView);
        // ShadowWebView only records the URL given to loadUrl, because Robolectric does not load
        // or run the page.
        System.out.println("WebView loading: " + page.getLastLoadedUrl());
        StringBuilder interfaces = new StringBuilder();
        for (String name : INTERFACES) {
            interfaces.append(page.getJavascriptInterface(name) != null ? " " + name : " (" + name + " missing)");
        }
        System.out.println("JavaScript interfaces:" + interfaces + " CapacitorNative");
        // The cast expects the Bridge itself to be registered under CapacitorNative. If nothing is
        // registered there, the next line fails the test.
        Bridge bridge = (Bridge) page.getJavascriptInterface("CapacitorNative");
        System.out.println("Plugins: " + bridge.getPluginNames());
        System.out.println("Screen:");
        // android.R.id.content is the parent of the setContentView layout, so the printout leaves
        // out the window decoration.
        print(activity.findViewById(android.R.id.content), "  ");
        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout pass that setup ran. createBitmap throws if either side
        // is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory unless build.dir is set, and the folder
        // must already exist.
        String file = System.getProperty("build.dir", "target") + "/start-screen.png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of the screen: " + file);
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Both INVISIBLE and GONE print as "(hidden)".
        String state = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + text + state);
        // A WebView is a ViewGroup whose children are its own internals, so it is not entered. A
        // hidden group is printed but not entered either. For example, a GONE FrameLayout prints
        // as "FrameLayout (hidden)" with nothing under it.
        if (view instanceof ViewGroup && !(view instanceof WebView) && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        // runClasses honours @RunWith, so Robolectric builds its environment just as it does under
        // the test runner.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status lets the calling process tell a pass (0) from a failure (1).
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

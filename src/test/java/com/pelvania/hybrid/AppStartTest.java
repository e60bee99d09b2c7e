/*
 * Robolectric tests of KcbDiagnosticsApplication.onCreate in the main process and an import
 * process, and of the crash-recording pieces: CrashDiagnostics, ChainedCrashHandler, the on-disk
 * summary file and FeedbackDiagnostics payloads. All tests share the one Robolectric application
 * instance. makeDeviceQualify forces the shadowed ActivityManager and Build past the prewarm
 * thresholds. Prewarm threads are detected by comparing snapshots of live "pool-" threads taken
 * before and after onCreate.
 */
package com.pelvania.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;
import android.webkit.WebViewFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * KcbDiagnosticsApplication.onCreate as each process runs it, and the crash records its handler
 * keeps below API 30.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric has already run onCreate on this instance before each test, which is why the
     * first test expects one watcher before calling it.
     */
    private final KcbDiagnosticsApplication app = (KcbDiagnosticsApplication) RuntimeEnvironment.getApplication();

    @Test
    public void mainProcessRegistersQqWatcherAndPrewarmsQualifyingDevice() throws Exception {
        assertEquals(1, watchers());
        // Snapshot existing pool threads so only threads started by the following onCreate calls
        // are counted.
        Set<Thread> before = poolThreads();
        // Robolectric's device reports no memory, so it does not qualify and nothing starts.
        app.onCreate();
        assertTrue(startedSince(before).isEmpty());

        // After qualifying, a second onCreate must start exactly one new pool thread.
        makeDeviceQualify();
        app.onCreate();
        Set<Thread> started = startedSince(before);
        assertEquals(1, started.size());
        Thread prewarm = started.iterator().next();
        // The start-up result arrives on the main looper and ends the prewarm thread.
        for (int i = 0; i < 50 && prewarm.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            prewarm.join(100);
        }
        assertFalse(prewarm.isAlive());
    }

    @Test
    public void importProcessGetsWebViewDataDirectorySuffixOnly() {
        makeDeviceQualify();
        // The part after the colon in the process name becomes the WebView data-directory suffix.
        ShadowApplication.setProcessName(app.getPackageName() + ":edu_import_v2");
        Set<Thread> before = poolThreads();
        int watchers = watchers();
        app.onCreate();
        // The suffix is read back through a hidden static method via reflection.
        assertEquals("edu_import_v2", ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix"));
        // Even on a qualifying device, the import process adds no watcher and starts no prewarm.
        assertEquals(watchers, watchers());
        assertTrue(startedSince(before).isEmpty());
    }

    @Test
    public void prewarmNeedsApi31SixGigabytesMemoryClass256AndPerformanceClass30() {
        // Each rejected call moves one argument just past its bound: API 30, the boolean set to
        // true, 6143 instead of 6144, memory class 255, or performance class 29.
        assertTrue(RecoveryHeuristics.meetsDeviceRequirements(31, false, 6_144L, 256, 30));
        assertFalse(RecoveryHeuristics.meetsDeviceRequirements(30, false, 6_144L, 256, 30));
        assertFalse(RecoveryHeuristics.meetsDeviceRequirements(31, true, 6_144L, 256, 30));
        assertFalse(RecoveryHeuristics.meetsDeviceRequirements(31, false, 6_143L, 256, 30));
        assertFalse(RecoveryHeuristics.meetsDeviceRequirements(31, false, 6_144L, 255, 30));
        assertFalse(RecoveryHeuristics.meetsDeviceRequirements(31, false, 6_144L, 256, 29));
    }

    @Test
    public void uncaughtExceptionIsRecordedOnceAndForwarded() throws Exception {
        // The default handler is global, so it is restored in finally to keep later tests
        // unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> forwarded = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> forwarded.add(error));
        try {
            // Installing twice while still seeing one forwarded error and one recorded event shows
            // that a repeat install does not wrap the handler again.
            CrashDiagnostics.installCrashHandler(app);
            CrashDiagnostics.installCrashHandler(app);
            IllegalStateException crash = new IllegalStateException("boom");
            // The trace mixes a platform frame with an app frame, so the filter applied to
            // recorded locations can be checked.
            crash.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1),
                new StackTraceElement("com.pelvania.kcb.widget.WidgetUpdater", "refresh", "WidgetUpdater.java", 42)});
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, forwarded.size());
            assertSame(crash, forwarded.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // Read back from storage after the handler is restored, so the event comes from the
        // persisted record.
        List<FeedbackDiagnostics.ExitEvent> events =
            CrashDiagnostics.readDiagnostics(app, System.currentTimeMillis()).getEvents();
        assertEquals(1, events.size());
        assertEquals("java.lang.IllegalStateException", events.get(0).exceptionType);
        assertEquals("uncaught_exception", events.get(0).exitReason);
        // Only the app's own frames are kept.
        assertEquals("[{\"className\":\"com.pelvania.kcb.widget.WidgetUpdater\",\"methodName\":\"refresh\",\"lineNumber\":42}]",
            events.get(0).appLocations.stream().map(FeedbackDiagnostics.StackFrame::toJson).toList().toString());
    }

    @Test
    public void chainedHandlerForwardsWhateverTheReportDoes() {
        List<Throwable> forwarded = new ArrayList<>();
        // An array cell lets the lambda count terminator calls.
        int[] terminated = new int[1];
        Thread.UncaughtExceptionHandler previous = (thread, error) -> forwarded.add(error);
        ChainedCrashHandler.CrashTerminator terminate = () -> terminated[0]++;
        Thread thread = Thread.currentThread();
        RuntimeException crash = new RuntimeException("crash");
        // A report failing with an IOException is swallowed and the crash is still forwarded to
        // the previous handler.
        new ChainedCrashHandler(error -> { throw new IOException("disk full"); }, previous, terminate)
            .uncaughtException(thread, crash);
        assertEquals(1, forwarded.size());
        try {
            // An Error thrown by the report propagates, but only after the crash has been
            // forwarded; the count rises to 2.
            new ChainedCrashHandler(error -> { throw new OutOfMemoryError(); }, previous, terminate)
                .uncaughtException(thread, crash);
            fail("the report's Error is rethrown");
        } catch (OutOfMemoryError expected) {
            assertEquals(2, forwarded.size());
        }
        // With no previous handler the terminator runs. The two earlier calls, which had a
        // previous handler, never called it, so the total is 1.
        new ChainedCrashHandler(error -> { }, null, terminate).uncaughtException(thread, crash);
        assertEquals(1, terminated[0]);
    }

    @Test
    public void summaryFileDropsBadLinesAndRemembersIt() throws Exception {
        File log = new File(app.getNoBackupFilesDir(), "kcb-feedback-diagnostics-v2.log");
        long now = 1_700_000_000_000L;
        // A header line with flag 0, one tab-separated v1 record and one unparsable line.
        Files.writeString(log.toPath(), "h1\t0\nv1\t" + now + "\tjava.io.IOException\tcrash\t10\t20\t100\t\t0\nnot an event\n");
        CrashDiagnostics.DiagnosticsSnapshot snapshot = CrashDiagnostics.readDiagnostics(app, now);
        assertEquals(1, snapshot.getEvents().size());
        assertEquals("java.io.IOException", snapshot.getEvents().get(0).exceptionType);
        assertTrue(snapshot.isTruncated());
        // The file is rewritten without the bad line; the truncated mark stays.
        assertTrue(Files.readString(log.toPath()).startsWith("h1\t1\nv1\t" + now + "\t"));
        assertTrue(CrashDiagnostics.readDiagnostics(app, now).isTruncated());

        // A header followed by 131072 characters holding no record yields no events and a
        // truncated snapshot, and the file is deleted.
        Files.writeString(log.toPath(), "h1\t0\n" + "x".repeat(131072));
        snapshot = CrashDiagnostics.readDiagnostics(app, now);
        assertTrue(snapshot.getEvents().isEmpty() && snapshot.isTruncated());
        assertFalse(log.exists());
    }

    @Test
    public void failingEventSourceGivesErrorOnlyPayload() {
        // An event source that throws gives an empty event list with a fixed error code, not an
        // exception.
        FeedbackDiagnostics.DiagnosticsPayload payload = FeedbackDiagnostics.buildPayload("t", 0L, () -> {
            throw new IllegalStateException("activity manager unavailable");
        });
        assertEquals("{\"schemaVersion\":1,\"events\":[],\"error\":\"native_diagnostics_unavailable\"}", payload.getJson());
        // Timestamp 0 formats as the Unix epoch in UTC with milliseconds.
        assertEquals("1970-01-01T00:00:00.000Z", payload.formatTimestamp());
    }

    private void makeDeviceQualify() {
        ActivityManager manager = app.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8 GiB exceeds the 6144 limit used above, memory class 256 meets its bound, and
        // performance class 31 passes the minimum of 30.
        memory.totalMem = 8L << 30;
        shadowOf(manager).setMemoryInfo(memory);
        shadowOf(manager).setMemoryClass(256);
        ShadowBuild.setVersionMediaPerformanceClass(31);
    }

    private int watchers() {
        // Reads Application's private callback list by reflection, since registered callbacks have
        // no public getter.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        return (int) callbacks.stream().filter(c -> c instanceof QqShareActivityWatcher).count();
    }

    /**
     * Threads from the default Executors thread factory are named "pool-N-thread-M", so this finds
     * threads from any such pool.
     */
    private static Set<Thread> poolThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toSet());
    }

    private static Set<Thread> startedSince(Set<Thread> before) {
        Set<Thread> started = poolThreads();
        // Set difference: what remains are the pool threads started after the snapshot.
        started.removeAll(before);
        return started;
    }
}

/*
 * Exercises jobs the page starts through injected objects and checks them down to what the system
 * shows. It covers today widgets redrawn from a synced schedule and refreshed by WorkManager at
 * the next class boundary, reminder and pomodoro alarms that post notifications, and focus mode
 * switching Do Not Disturb and restoring it by alarm. It also covers the selection accent tinting
 * the theme's text handle and documents opened in StoryActivity. Each test launches MainActivity
 * and looks up interfaces by name with page(). The widget test changes the default time zone to
 * fix the local time of day, and restoreZone() puts the original back after every test.
 */
package com.pelvania.kcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelvania.hybrid.AccentBridge;
import com.pelvania.hybrid.ActivityLaunchBridge;
import com.pelvania.hybrid.IconResources;
import com.pelvania.hybrid.ImageResources;
import com.pelvania.hybrid.LayoutResources;
import com.pelvania.hybrid.MainActivity;
import com.pelvania.hybrid.PomodoroBridge;
import com.pelvania.hybrid.ReminderBridge;
import com.pelvania.hybrid.SelectionHandleDrawable;
import com.pelvania.hybrid.StoryOpenBridge;
import com.pelvania.kcb.start.StartApp;
import com.pelvania.kcb.story.StoryActivity;
import com.pelvania.kcb.widget.SmallTodayWidgetProvider;
import com.pelvania.kcb.widget.TodayWidgetService;
import com.pelvania.kcb.widget.WideTodayWidgetProvider;
import com.pelvania.kcb.widget.WidgetBridge;
import com.pelvania.kcb.widget.WidgetRepository;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The jobs the page starts through the objects MainActivity injects on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Captured when the test instance is created, before any test changes the zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void start() {
        activity = StartApp.launch().get();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    private Object page(String name) {
        return shadowOf(StartApp.webView(activity)).getJavascriptInterface(name);
    }

    private static void idle() {
        // Runs every task the main looper already has due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetSyncRedrawsPlacedWidgets() throws Exception {
        Application app = activity.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places one widget of each size; their ids are used to fetch the views each provider
        // draws.
        int small = widgets.createWidget(SmallTodayWidgetProvider.class, LayoutResources.widgetSmall);
        int wide = widgets.createWidget(WideTodayWidgetProvider.class, LayoutResources.widgetWide);
        idle();
        // Local time becomes 12:19:57.5: the next boundary, 英语's end and 物理's start at 12:20, is 2.5 s away.
        long now = System.currentTimeMillis();
        // The zone's offset is 44,397,500 ms (12:19:57.5) minus the UTC time of day, which makes
        // local time 12:19:57.5 at now. The offset may be negative and stays within one day.
        TimeZone.setDefault(new SimpleTimeZone((int) (44_397_500L - now % 86_400_000L), "Noon"));
        Calendar today = Calendar.getInstance();
        // Calendar numbers Sunday as 1. This converts to Monday 1 through Sunday 7, the numbering
        // the snapshot's weekday uses.
        int weekday = today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : today.get(Calendar.DAY_OF_WEEK) - 1;
        // Every course is on today's weekday in week 1, and the start date is today, so today
        // falls in week 1.
        String course = "{\"weekday\":" + weekday + ",\"weeks\":[1],\"start\":";
        // Sections 1 to 4 run 11:00-11:45, 11:50-12:20, 12:20-13:00 and 12:45-13:30. At 12:19:57.5
        // section 1 is over, section 2 is running, and 3 and 4 lie ahead.
        String snapshot = "{\"revision\":5,\"generatedAt\":" + now + ",\"scheduleName\":\"大一下\",\"startDate\":\""
            + new SimpleDateFormat("yyyy-M-d", Locale.ROOT).format(today.getTime()) + "\",\"sections\":["
            + "{\"i\":1,\"s\":\"11:00\",\"e\":\"11:45\"},{\"i\":2,\"s\":\"11:50\",\"e\":\"12:20\"},"
            + "{\"i\":3,\"s\":\"12:20\",\"e\":\"13:00\"},{\"i\":4,\"s\":\"12:45\",\"e\":\"13:30\"}],\"courses\":["
            + course + "1,\"name\":\"高数\",\"location\":\"A101\",\"teacher\":\"王老师\",\"color\":\"green\"},"
            + course + "2,\"name\":\"英语\",\"location\":\"B202\",\"color\":\"pink\"},"
            + course + "3,\"name\":\"物理\",\"location\":\"C303\",\"color\":\"purple\"},"
            + course + "4,\"name\":\"化学\",\"location\":\"D404\",\"color\":\"yellow\"}]}";

        WidgetBridge bridge = (WidgetBridge) page("KcbWidget");
        // sync stores the snapshot and redraws placed widgets, and idle lets the posted update
        // reach them.
        bridge.sync(snapshot);
        idle();
        View smallView = widgets.getViewFor(small);
        View wideView = widgets.getViewFor(wide);
        assertEquals("大一下", text(smallView, ImageResources.scheduleNameText));
        assertTrue(text(wideView, ImageResources.scheduleNameText).startsWith("大一下 · 同步 "));
        assertEquals("第1周", text(wideView, ImageResources.weekText));
        // Sections 2, 3 and 4 are not over yet, so the small widget says 3 remain.
        assertEquals("还剩 3 节", text(smallView, ImageResources.summaryText));
        assertEquals("今天没有课", text(wideView, ImageResources.emptyTitle));
        WorkManager work = WorkManager.getInstance(app);
        // Both a periodic refresh and a one-off refresh for the next boundary are queued as unique
        // work.
        assertTrue(states(work, "kcb-widget-periodic-refresh").contains(WorkInfo.State.ENQUEUED));
        assertTrue(states(work, "kcb-widget-boundary-refresh").contains(WorkInfo.State.ENQUEUED));

        // The boundary worker runs at 12:20 and redraws: 英语 has ended.
        for (int i = 0; i < 100 && !text(wideView, ImageResources.summaryText).equals("还剩 2 节"); i++) {
            // Each pass sleeps 50 ms of real time and advances the main looper by 100 ms, for up
            // to 100 passes, stopping once two remain; the assert after the loop fails if the
            // boundary refresh never lands.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("还剩 2 节", text(wideView, ImageResources.summaryText));
        // Rows as the launcher gets them from the bound service: unfinished first, badge per status.
        List<View> wideRows = rows(true);
        // At 12:20, 物理 (section 3) has just begun and shows as in class, while 化学 at 12:45 is 25
        // minutes away.
        assertEquals("物理", text(wideRows.get(0), ImageResources.courseName));
        assertEquals("上课中", text(wideRows.get(0), ImageResources.courseBadge));
        assertEquals("25分钟后", text(wideRows.get(1), ImageResources.courseBadge));
        // From 12:20 化学's countdown changes each minute, so the next refresh is 12:21.
        assertEquals(now + 62_500, WidgetRepository.nextRefreshTime(app, now + 2_500));
        // Finished courses follow the unfinished ones: 高数 third and 英语, just ended, fourth with
        // the ended badge.
        assertEquals("高数", text(wideRows.get(2), ImageResources.courseName));
        assertEquals("已结束", text(wideRows.get(3), ImageResources.courseBadge));
        // The wide detail lists section, location and teacher, while the narrow row for the same
        // course leaves out the location.
        assertEquals("第1节 · A101 · 王老师", text(wideRows.get(2), ImageResources.courseDetail));
        assertEquals("第1节 · 王老师", text(rows(false).get(2), ImageResources.courseDetail));

        // A snapshot with a lower revision is ignored, so the old schedule name stays.
        bridge.sync(snapshot.replace("\"revision\":5", "\"revision\":4").replace("大一下", "旧课表"));
        idle();
        assertEquals("大一下", text(smallView, ImageResources.scheduleNameText));
        // Unparseable input leaves both widgets showing the need-to-sync text.
        bridge.sync("{not json");
        idle();
        assertEquals("需要同步", text(smallView, ImageResources.scheduleNameText));
        assertEquals("需要同步", text(wideView, ImageResources.emptyTitle));
    }

    /**
     * Collects the state of every work item queued under the unique name; get() waits for the
     * future.
     */
    private static List<WorkInfo.State> states(WorkManager work, String name) throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : work.getWorkInfosForUniqueWork(name).get()) states.add(info.getState());
        return states;
    }

    private List<View> rows(boolean wide) {
        // Builds the service the launcher binds to, and asks its factory for wide or narrow rows
        // through extra_is_wide.
        TodayWidgetService service = Robolectric.setupService(TodayWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory =
            service.onGetViewFactory(new Intent().putExtra("extra_is_wide", wide));
        // onDataSetChanged loads the rows before getCount and getViewAt are used, in the order a
        // launcher calls them.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews is inflated against a throwaway FrameLayout parent, so the test can
            // read its TextViews.
            rows.add(factory.getViewAt(i).apply(activity, new FrameLayout(activity)));
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void reminderAlarmPostsNotification() {
        // The user allowed notifications and exact alarms.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed, so both reminders can be scheduled for the same moment ten
        // minutes ahead.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderBridge reminders = (ReminderBridge) page("KcbReminder");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long at = System.currentTimeMillis() + 600_000;

        // The first argument is the reminder id, which becomes the notification id: 7 for the
        // course, 8 for the pomodoro.
        assertEquals("scheduled", reminders.schedule("7", "高数", "8:00 A101", Long.toString(at)));
        assertEquals("scheduled", reminders.schedulePomodoro("8", "专注结束", "休息一下", Long.toString(at)));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(at, alarm.getTriggerAtMs());
            // Each alarm is fired directly instead of waiting out the ten minutes, and idle then
            // lets the posted notifications appear.
            alarms.fireAlarm(alarm);
        }
        idle();
        Notification course = shadowOf(notifications).getNotification(7);
        // Course reminders and pomodoro alerts post on separate channels.
        assertEquals("course_reminders", course.getChannelId());
        assertEquals("高数", course.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(IconResources.notificationIcon, course.getSmallIcon().getResId());
        assertEquals("pomodoro_timer", shadowOf(notifications).getNotification(8).getChannelId());

        // A trigger time equal to now is past and a non-numeric one is invalid. Cancelling works
        // once for a known id and then reports not_found.
        assertEquals("past", reminders.schedule("9", "t", "b", Long.toString(System.currentTimeMillis())));
        assertEquals("invalid", reminders.schedule("9", "t", "b", "soon"));
        assertEquals("cancelled", reminders.cancel("7"));
        assertEquals("not_found", reminders.cancel("7"));
    }

    @Test
    public void focusModeSwitchesDndAndRestores() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Policy access lets the bridge change the interruption filter, and the filter starts at
        // ALL so the change is visible.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        long end = System.currentTimeMillis() + 1_500_000;

        // Arguments are strings, as the page passes them: the active flag, the end time in epoch
        // milliseconds, and a third flag, here false.
        assertEquals("enabled", ((PomodoroBridge) page("KcbFocusMode")).setPomodoroActive("true", Long.toString(end), "false"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        // Enabling focus schedules an alarm at the end time, and firing it puts the filter back to
        // ALL.
        ShadowAlarmManager.ScheduledAlarm restore = alarms.peekNextScheduledAlarm();
        assertEquals(end, restore.getTriggerAtMs());
        alarms.fireAlarm(restore);
        idle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void selectionAccentTintsThemeHandles() {
        AccentBridge accent = (AccentBridge) page("KcbSelectionColor");
        // Only this first value is stored. After the eight-digit and named values the accent is
        // still 0xFF12A05B, the first colour with full alpha.
        accent.setAccent("#12A05B");
        idle();
        accent.setAccent("#12A05B80");
        accent.setAccent("green");
        idle();
        assertEquals(0xFF12A05B, activity.getSharedPreferences("kcb_selection_colors", Context.MODE_PRIVATE)
            .getInt("accent", 0));
        // The theme's handle is the one an EditText's selection shows; it draws its shape in the accent.
        Drawable handle = activity.getTheme().obtainStyledAttributes(
            new int[] {android.R.attr.textSelectHandle}).getDrawable(0);
        assertTrue(handle instanceof SelectionHandleDrawable.Center);
        List<ColorFilter> filters = new ArrayList<>();
        // A Canvas that records the colour filter of each drawBitmap call, so the test sees how
        // the handle bitmap is tinted without reading pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                filters.add(paint.getColorFilter());
            }
        };
        handle.setBounds(0, 0, handle.getIntrinsicWidth(), handle.getIntrinsicHeight());
        handle.draw(canvas);
        // Exactly one bitmap is drawn, tinted with SRC_IN in the stored accent, so the shape keeps
        // its alpha and takes the colour.
        assertEquals(List.of(new PorterDuffColorFilter(0xFF12A05B, PorterDuff.Mode.SRC_IN)), filters);
    }

    @Test
    public void documentOpensStoryActivity() {
        StoryOpenBridge documents = (StoryOpenBridge) page("KcbDocument");
        // Only https links are opened; an http link is refused with invalid_url.
        assertEquals("invalid_url", documents.open("http://docs.example/guide", "指南"));
        assertEquals("opening", documents.open("https://docs.example/guide", "指南"));
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), opened.getComponent().getClassName());
        // KcbStory opens a fixed story page, handed to the next activity in the document URL
        // extra.
        assertEquals("opening", ((ActivityLaunchBridge) page("KcbStory")).open());
        idle();
        assertEquals("https://docs.example/wiki/story",
            shadowOf(activity).getNextStartedActivity().getStringExtra("com.pelvania.kcb.document.URL"));

        // The intent the document bridge produced is used to start a real StoryActivity.
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class, opened).setup().get();
        List<View> views = new ArrayList<>();
        // Walks the whole content tree to find the WebView and the title TextView.
        collect(story.findViewById(android.R.id.content), views);
        WebView web = null;
        boolean titled = false;
        for (View view : views) {
            if (view instanceof WebView) web = (WebView) view;
            if (view instanceof TextView && "指南".contentEquals(((TextView) view).getText())) titled = true;
        }
        assertTrue(titled);
        assertEquals("https://docs.example/guide", shadowOf(web).getLastLoadedUrl());
        // An intent link to the allowed app starts that app alone, with no component or grant flags.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://open#Intent;package="
            + "com.ss.android.lark;component=com.pelvania.kcb/com.pelvania.hybrid.MainActivity;launchFlags=0x1;end");
        // Only the package from the link survives: its component is dropped, and its launch flags
        // bring no read grant.
        Intent lark = shadowOf(story).getNextStartedActivity();
        assertEquals("com.ss.android.lark", lark.getPackage());
        assertNull(lark.getComponent());
        assertEquals(0, lark.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Back here finishes the story activity.
        story.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(story.isFinishing());
    }

    /**
     * Adds the view and then its descendants depth first, each parent before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

/*
 * Drives the JavaScript interfaces MainActivity injects into its WebView by calling them directly,
 * as the page would, and checks their string answers and side effects. Each test launches the app
 * fresh in launch(), then fetches an interface from the shadow WebView by the name the page sees.
 * It sets each case up through Robolectric shadows of Settings.Secure, AppOpsManager,
 * UsageStatsManager, AppWidgetManager, Build and PackageManager. Effects that arrive through
 * posted work only show after the main looper is idled.
 */
package com.pelvania.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.pelvania.kcb.start.StartApp;
import com.pelvania.kcb.widget.WideTodayWidgetProvider;
import com.pelvania.kcb.widget.WidgetBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

/** The JavaScript interfaces MainActivity injects, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * Base epoch-millisecond time for the fake usage events; the unlock range is built from
     * offsets of it.
     */
    private static final long START = 1_700_000_000_000L;
    private MainActivity activity;
    private ShadowWebView page;

    @Before
    public void launch() {
        // StartApp.launch() returns the activity controller, and get() gives the running
        // MainActivity whose WebView carries the interfaces.
        activity = StartApp.launch().get();
        page = shadowOf(StartApp.webView(activity));
    }

    @Test
    public void deviceIdIsEmptyForEmulatorId() {
        // Interfaces are looked up by the name the page uses and cast to their bridge class.
        DeviceIdBridge device = (DeviceIdBridge) page.getJavascriptInterface("KcbDevice");
        // The bridge reads ANDROID_ID each time it is asked, so changing the setting between calls
        // changes the answer.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a0e7b1d4c36");
        assertEquals("5f2c9a0e7b1d4c36", device.getId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // getId() maps this second id to the empty string instead of passing it through.
        assertEquals("", device.getId());
    }

    @Test
    public void unlockCountCountsKeyguardHiddenOnceUsageAccessIsGranted() {
        UsageAccessBridge usage = (UsageAccessBridge) page.getJavascriptInterface("KcbPomodoroUsage");
        // MODE_DEFAULT leaves usage access ungranted, so both calls below answer
        // permission_required with a count of zero.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        assertEquals("{\"status\":\"permission_required\",\"count\":0}", usage.getUnlockCount("1000", "2000"));
        assertEquals("permission_required", usage.requestUsageAccess());
        // Asking for access while it is missing also starts the usage access settings screen,
        // aimed at this package through a package: data URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Granting the app-op turns the same calls to ready.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        UsageStatsManager stats = activity.getSystemService(UsageStatsManager.class);
        // Events run hidden, shown, hidden, hidden. Only KEYGUARD_HIDDEN counts as an unlock, so
        // the shown event at START + 500 never adds to the count.
        shadowOf(stats).addEvent("android", START, UsageEvents.Event.KEYGUARD_HIDDEN);
        shadowOf(stats).addEvent("android", START + 500, UsageEvents.Event.KEYGUARD_SHOWN);
        shadowOf(stats).addEvent("android", START + 1000, UsageEvents.Event.KEYGUARD_HIDDEN);
        // The range START to START + 1000 holds the hidden events at START and START + 1000,
        // giving count 2; the one at START + 1001 falls just outside.
        shadowOf(stats).addEvent("android", START + 1001, UsageEvents.Event.KEYGUARD_HIDDEN);
        // The end of the range is inclusive.
        assertEquals("{\"status\":\"ready\",\"count\":2}", usage.getUnlockCount("" + START, "" + (START + 1000)));
        assertEquals("ready", usage.requestUsageAccess());
    }

    @Test
    public void unlockCountRejectsInvalidRanges() {
        UsageAccessBridge usage = (UsageAccessBridge) page.getJavascriptInterface("KcbPomodoroUsage");
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Each pair is invalid for its own reason: not a number, null, a zero start, and an end
        // before the start. All answer status invalid with count 0.
        for (String[] range : new String[][] {{"abc", "2000"}, {null, "2000"}, {"0", "2000"}, {"2000", "1999"}}) {
            assertEquals("{\"status\":\"invalid\",\"count\":0}", usage.getUnlockCount(range[0], range[1]));
        }
        // A range whose start equals its end is valid and simply finds no events.
        assertEquals("{\"status\":\"ready\",\"count\":0}", usage.getUnlockCount("2000", "2000"));
    }

    @Test
    public void widgetPinsWhenLauncherSupportsIt() {
        WidgetBridge widget = (WidgetBridge) page.getJavascriptInterface("KcbWidget");
        AppWidgetManager manager = AppWidgetManager.getInstance(activity.getApplication());
        // The shadow starts with pinning unsupported, so canPin is false and requestPin refuses
        // with unsupported.
        assertFalse(widget.canPin());
        assertEquals("unsupported", widget.requestPin("wide"));
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        assertTrue(widget.canPin());
        assertEquals("requested", widget.requestPin("wide"));
        // The pin request completes through posted work, so the looper is idled before counting
        // the wide provider's widget ids, which must be exactly one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(activity, WideTodayWidgetProvider.class)).length);
    }

    @Test
    public void xiaomiGetsManualGuideInsteadOfPinAndOtherBrandsTheirOwn() {
        WidgetBridge widget = (WidgetBridge) page.getJavascriptInterface("KcbWidget");
        shadowOf(AppWidgetManager.getInstance(activity.getApplication())).setRequestPinAppWidgetSupported(true);
        // With no manufacturer set the variant is default, and a recognised manufacturer string
        // picks its own variant.
        assertEquals("default", widget.manualGuideVariant());
        ShadowBuild.setManufacturer("OPPO");
        assertEquals("oppo", widget.manualGuideVariant());
        ShadowBuild.setManufacturer("Redmi");
        assertEquals("xiaomi", widget.manualGuideVariant());
        // For this manufacturer pinning is reported unavailable even though the shadow
        // AppWidgetManager supports it, so the page is left with the manual guide.
        assertFalse(widget.canPin());
        assertEquals("unsupported", widget.requestPin("small"));
        // Otherwise the default home launcher names the brand.
        ShadowBuild.setManufacturer("Google");
        // A manufacturer with no variant of its own falls back to the package of the activity that
        // resolves the HOME intent.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.bbk.launcher2";
        // Registering this ResolveInfo for MAIN plus CATEGORY_HOME makes its package the resolved
        // home launcher, which maps to its own variant.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        assertEquals("vivo", widget.manualGuideVariant());
    }

    @Test
    public void openHomeStartsLauncher() {
        ((WidgetBridge) page.getJavascriptInterface("KcbWidget")).openHome();
        // openHome posts its launch, so the main looper is idled before the started activity is
        // read from the application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The launch is recorded on the application, not the activity, and a start from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Sets the GET_USAGE_STATS app-op mode for this process's uid and package, the state that
     * flips the usage bridge between permission_required and ready.
     */
    private void usageAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }
}

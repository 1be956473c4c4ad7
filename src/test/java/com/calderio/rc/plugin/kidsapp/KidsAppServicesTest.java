/*
 * Checks three app services under Robolectric: an install-referrer broadcast is stored in default
 * shared preferences, the kids-app launcher finds and starts a package only once it has a launcher
 * activity, and analytics calls reach the KISSmetricsAPI log tag only while the app is not
 * debuggable. Each test works on the shared Robolectric Application, whose state is fresh per
 * test.
 */
package com.calderio.rc.plugin.kidsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The install-referrer receiver, the kids-app launcher and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class KidsAppServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void referrerReceiverStoresTheReferrerAndIgnoresIntentsWithoutIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast without the "referrer" extra must leave the key absent, not stored as null
        // or empty.
        assertFalse(prefs.contains("referrer"));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=school"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=school", prefs.getString("referrer", null));
    }

    @Test
    public void kidsAppIsFoundAndLaunchedByPackage() {
        LaunchKidsApp launcher = new LaunchKidsApp(app);
        // On a bare package manager the kids app counts as not installed.
        assertFalse(launcher.isKidsAppInstalled());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo kidsApp = new PackageInfo();
        kidsApp.packageName = Util.KIDS_APP_PACKAGE;
        // A package alone isn't enough to launch: the activity with a MAIN/LAUNCHER filter gives
        // the launch intent something to resolve to, and the last assertion expects exactly that
        // component.
        packages.installPackage(kidsApp);
        ComponentName main = new ComponentName(Util.KIDS_APP_PACKAGE, Util.KIDS_APP_PACKAGE + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcherFilter);
        assertTrue(launcher.isKidsAppInstalled());

        launcher.launchKidsApp();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void analyticsReachTheClientOnlyOnReleaseBuilds() {
        KissMetricsService.init(app);
        KissMetricsService.identify("account-7");
        KissMetricsService.record("signed-up");
        // Entries are counted from this test's first log line: identify comes first, then a record
        // line that names the event and the identified account.
        assertEquals("identify account-7", ShadowLog.getLogsForTag("KISSmetricsAPI").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("KISSmetricsAPI").get(1).msg.startsWith("record signed-up for account-7"));

        // Marking the shared ApplicationInfo debuggable and initialising again means the count
        // stays at 2, so neither call for account-8 reaches the log.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        KissMetricsService.init(app);
        KissMetricsService.identify("account-8");
        KissMetricsService.record("debug-event");
        assertEquals(2, ShadowLog.getLogsForTag("KISSmetricsAPI").size());
    }
}

/*
 * Drives the welcome step and the role step as real activities under Robolectric and checks their
 * shared-preference reads and writes, their results, the intents they start and their transition
 * animations. The welcome step starts the role step for a result; the tests pass that result back
 * by hand with receiveResult, as the system would. Helpers build each activity through setup so
 * its start-up checks have already run. Results, started intents and log lines are read from
 * Robolectric shadows, and each read consumes an entry, so the order of assertions matters.
 */
package com.calderio.rc.plugin.kidsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The welcome step and the role step, run as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    /**
     * The default shared preferences both activities read and write; Robolectric starts each test
     * with them empty.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private WelcomeActivity welcome(Intent intent) {
        // setup runs create, start and resume, so any decision to finish at start-up has already
        // been taken; a null intent means no extras.
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private void storeRole(boolean childsDevice) {
        // The "checked" key marks that a role was stored, and the kids key says whether it is a
        // child's device.
        prefs.edit().putBoolean("sharedPreferencesDeviceCheckedKey", true)
                .putBoolean("sharedPreferencesKidsDeviceKey", childsDevice).commit();
    }

    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // The last x is repeated so the up event lands where the final move ended. From 400 to 100
        // this gives 400, 250, 100, 100: a 300 px leftward swipe; y stays at 100 and the events
        // are 50 ms apart.
        float[] xs = {fromX, (fromX + toX) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50 * i, actions[i], xs[i], 100, 0));
        }
    }

    private static View view(Activity activity, String id) {
        // Ids are resolved by name at runtime through Resource, so the test needs no generated R
        // class.
        return activity.findViewById(Resource.id(id, activity));
    }

    private static IntentForResult roleStepStarted(Activity activity) {
        // Consumes the next activity started for a result and checks it is the role step with its
        // request code; a second call sees only what was started afterwards.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ParentsOrChildsDeviceActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN, started.requestCode);
        return started;
    }

    @Test
    public void welcomeFinishesWhenSkippedCheckedOrParent() {
        // A set skip flag makes the welcome step finish with RESULT_OK and remove the flag.
        prefs.edit().putBoolean("setupSkipFlag", true).commit();
        WelcomeActivity skipped = welcome(null);
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());
        assertFalse(prefs.contains("setupSkipFlag"));

        // The device-checked extra in the intent also finishes the step, even with nothing stored
        // in preferences.
        assertTrue(welcome(new Intent().putExtra("localStorageDeviceCheckedKey", true)).isFinishing());

        // A stored parent role finishes the step; a stored child role, below, does not.
        storeRole(false);
        assertTrue(welcome(null).isFinishing());
    }

    @Test
    public void welcomeShowsForChildOrNoRoleWithDotsAtOne() {
        assertFalse(welcome(null).isFinishing());
        storeRole(true);
        WelcomeActivity shown = welcome(null);
        assertFalse(shown.isFinishing());
        assertTrue(view(shown, "rlView").isShown());
        // The welcome step marks step 1 of the dots row.
        assertEquals(1, ((DotsView) view(shown, "setup_dots")).getPosition());
    }

    @Test
    public void welcomeLoginNextSwipeAndBack() {
        WelcomeActivity login = welcome(null);
        view(login, "btnLogin").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Login hands control back with RESULT_OK and an "action" extra instead of starting the
        // role step.
        assertEquals("load-login-url", shadowOf(login).getResultIntent().getStringExtra("action"));

        WelcomeActivity next = welcome(null);
        view(next, "btnNext").performClick();
        roleStepStarted(next);

        WelcomeActivity swiped = welcome(null);
        swipe(view(swiped, "rlView"), 400, 100);
        roleStepStarted(swiped);
        // The swipe sends two move events, yet only one role step may start.
        assertNull("one role step per swipe", shadowOf(swiped).getNextStartedActivityForResult());

        WelcomeActivity back = welcome(null);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        // Back finishes with RESULT_OK and also starts a HOME-category intent.
        assertTrue(shadowOf(back).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Chooses a role in a role step that the welcome step started, and returns the welcome step. */
    private WelcomeActivity chooseRole(String radio) {
        WelcomeActivity welcome = welcome(null);
        view(welcome, "btnNext").performClick();
        Intent roleIntent = roleStepStarted(welcome).intent;
        ParentsOrChildsDeviceActivity role = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class, roleIntent).setup().get();
        view(role, radio).performClick();
        view(role, "btnContinue").performClick();
        assertTrue(role.isFinishing());
        // Feeds the role step's own result code and intent back to the welcome step, which then
        // finishes and leaves the role stored as checked.
        shadowOf(welcome).receiveResult(roleIntent, shadowOf(role).getResultCode(), shadowOf(role).getResultIntent());
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertTrue(prefs.getBoolean("sharedPreferencesDeviceCheckedKey", false));
        return welcome;
    }

    @Test
    public void chosenRoleIsStoredRecordedAndForwarded() {
        WelcomeActivity child = chooseRole("ibChild");
        assertEquals("child-signup", shadowOf(child).getResultIntent().getStringExtra("action"));
        // The child choice forwards "child-signup" and stores true.
        assertTrue(prefs.getBoolean("sharedPreferencesKidsDeviceKey", false));
        assertTrue(ShadowLog.getLogsForTag("KISSmetricsAPI").get(0).msg.startsWith("record parent-app-child-device"));

        WelcomeActivity parent = chooseRole("ibParent");
        assertNull(shadowOf(parent).getResultIntent());
        // The default of true makes this pass only if false was actually written.
        assertFalse(prefs.getBoolean("sharedPreferencesKidsDeviceKey", true));
        assertTrue(ShadowLog.getLogsForTag("KISSmetricsAPI").get(1).msg.startsWith("record parent-app-parent-device"));
    }

    private static boolean bold(TextView label) {
        // A null typeface counts as not bold, and only plain BOLD matches; BOLD_ITALIC would not.
        return label.getTypeface() != null && label.getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void radiosSwitchEachOtherOffAndSwapLabels() {
        ParentsOrChildsDeviceActivity role = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class).setup().get();
        RadioButton parent = (RadioButton) view(role, "ibParent");
        RadioButton child = (RadioButton) view(role, "ibChild");
        TextView parentLabel = (TextView) view(role, "tvParent");
        TextView childLabel = (TextView) view(role, "tvChild");
        int blue = Util.getColor(role, Resource.color("screentime_blue", role));
        int grey = Util.getColor(role, Resource.color("screentime_light_grey", role));

        // Choosing one radio unchecks the other; the chosen label turns bold and blue, the other
        // plain and light grey.
        child.performClick();
        assertFalse(parent.isChecked());
        assertTrue(bold(childLabel));
        assertFalse(bold(parentLabel));
        assertEquals(blue, childLabel.getCurrentTextColor());
        assertEquals(grey, parentLabel.getCurrentTextColor());

        parent.performClick();
        assertFalse(child.isChecked());
        assertTrue(bold(parentLabel));
        assertFalse(bold(childLabel));
        assertEquals(blue, parentLabel.getCurrentTextColor());
        assertEquals(grey, childLabel.getCurrentTextColor());
    }

    @Test
    public void roleStepBackAndSwipeReturnToWelcome() {
        WelcomeActivity welcome = welcome(null);
        swipe(view(welcome, "rlView"), 400, 100);
        Intent roleIntent = roleStepStarted(welcome).intent;

        ParentsOrChildsDeviceActivity swiped = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class, roleIntent).setup().get();
        // A rightward swipe from 100 to 400 and the back button must both end the role step with
        // RESULT_OK and swipe=true.
        swipe(view(swiped, "llView"), 100, 400);
        ParentsOrChildsDeviceActivity back = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class, roleIntent).setup().get();
        back.onBackPressed();
        for (Activity role : new Activity[]{swiped, back}) {
            assertTrue(role.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(role).getResultCode());
            assertTrue(shadowOf(role).getResultIntent().getBooleanExtra("swipe", false));
        }

        // Given a swipe=true result, the welcome step stays open, slides in from the right, and
        // can start the role step again.
        shadowOf(welcome).receiveResult(roleIntent, Activity.RESULT_OK, shadowOf(back).getResultIntent());
        assertFalse(welcome.isFinishing());
        assertEquals(Resource.anim("kai_slide_in_right", welcome), shadowOf(welcome).getPendingTransitionEnterAnimationResourceId());
        swipe(view(welcome, "rlView"), 400, 100);
        roleStepStarted(welcome);
    }

    @Test
    public void roleStepLinksOpenHelpAndMail() {
        ParentsOrChildsDeviceActivity role = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class).setup().get();
        view(role, "tvMoreInfo").performClick();
        Intent help = shadowOf(role).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://vendor.example/article-categories/shared-android-device-install", help.getDataString());

        view(role, "tvMailTo").performClick();
        Intent chooser = shadowOf(role).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dotsMarkTheStepAndATapMovesToTheOther() {
        WelcomeActivity welcome = welcome(null);
        DotsView dots = (DotsView) view(welcome, "setup_dots");
        // At 100×24 with the two dots the pixels imply, radius is 6 and the centres fall at x 38
        // and 62 with y 12, which are the pixels sampled below.
        dots.layout(0, 0, 100, 24);
        Bitmap drawn = Bitmap.createBitmap(100, 24, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(drawn));
        assertEquals(Util.getColor(welcome, Resource.color("screentime_blue", welcome)), drawn.getPixel(38, 12));
        assertEquals(Util.getColor(welcome, Resource.color("screentime_light_grey", welcome)), drawn.getPixel(62, 12));
        dots.performClick();
        Intent roleIntent = roleStepStarted(welcome).intent;

        ParentsOrChildsDeviceActivity role = Robolectric.buildActivity(ParentsOrChildsDeviceActivity.class, roleIntent).setup().get();
        DotsView roleDots = (DotsView) view(role, "setup_dots");
        assertEquals(2, roleDots.getPosition());
        // Clearing leftovers ensures the null check after the tap sees only what the tap itself
        // started.
        shadowOf(role).clearNextStartedActivities();
        // On the role step a tap on the dots finishes with swipe=true instead of starting another
        // welcome step.
        roleDots.performClick();
        assertTrue(role.isFinishing());
        assertNull("no second welcome step", shadowOf(role).getNextStartedActivity());
        assertTrue(shadowOf(role).getResultIntent().getBooleanExtra("swipe", false));
        shadowOf(welcome).receiveResult(roleIntent, shadowOf(role).getResultCode(), shadowOf(role).getResultIntent());
        assertFalse("the welcome step stays", welcome.isFinishing());
    }

    @Test
    public void slidesLeftOnFreshCreateAndRightOnLaterStarts() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        // A non-zero id ensures the equality below can't pass as 0 equal to 0 when the animation
        // is missing.
        assertNotEquals(0, Resource.anim("kai_slide_in_left", welcome));
        assertEquals(Resource.anim("kai_slide_in_left", welcome), shadowOf(welcome).getPendingTransitionEnterAnimationResourceId());
        assertEquals(Resource.anim("kai_slide_out_left", welcome), shadowOf(welcome).getPendingTransitionExitAnimationResourceId());

        // Going through restart instead of a fresh create switches the step to the right-hand
        // slide animations.
        controller.pause().stop().restart().start();
        assertEquals(Resource.anim("kai_slide_in_right", welcome), shadowOf(welcome).getPendingTransitionEnterAnimationResourceId());
        assertEquals(Resource.anim("kai_slide_out_right", welcome), shadowOf(welcome).getPendingTransitionExitAnimationResourceId());
    }
}

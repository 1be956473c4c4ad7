/*
 * Second setup step, where the user marks this device as a parent's or a child's. A choice saves
 * two booleans to default shared preferences, which WelcomeActivity reads on its next creation,
 * and finishes with RESULT_CANCELED; a child choice adds "action" = "child-signup" to the result.
 * Back or a rightward swipe instead finishes with RESULT_OK and "swipe" = true, which
 * WelcomeActivity takes as a return to the welcome step. onCreate sets the layout before any view
 * lookup, setupDots or touch wiring.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ParentsOrChildsDeviceActivity extends SetupFlowActivity implements View.OnTouchListener, SetupFlowActivity.SwipeListener{

    private LinearLayout contentLayout;
    private GestureDetector gestureDetector;
    private SharedPreferences prefs;
    private TextView parentLabel;
    private TextView childLabel;

    private RadioButton parentRadio;
    private RadioButton childRadio;

    /**
     * Marks the role as answered and stores the answer; commit writes synchronously, so both
     * values are stored before finish hands control back to WelcomeActivity.
     */
    private void saveDeviceRole(boolean childsDevice) {
        prefs.edit()
                .putBoolean("sharedPreferencesDeviceCheckedKey", true)
                .putBoolean("sharedPreferencesKidsDeviceKey", childsDevice)
                .commit();
    }

    /**
     * The two radio buttons are switched by hand. The other one is unchecked and the label styles
     * are swapped.
     */
    private void selectOption(RadioButton buttonToUnselect, TextView labelToDeselect, TextView labelToSelect) {
        buttonToUnselect.setChecked(false);
        labelToDeselect.setTypeface(null, Typeface.NORMAL);
        labelToDeselect.setTextColor(Util.getColor(this, Resource.color("screentime_light_grey", this)));
        labelToSelect.setTypeface(null, Typeface.BOLD);
        labelToSelect.setTextColor(Util.getColor(this, Resource.color("screentime_blue", this)));
    }

    private void showSetupLayout() {
        setContentView(Resource.layout("activity_setup_device_check",this));
    }

    /**
     * RESULT_CANCELED is what WelcomeActivity treats as a finished choice, and it forwards this
     * intent, with its action extra, to its own caller.
     */
    public void finishAsChild() {
        KissMetricsService.record("parent-app-child-device");
        saveDeviceRole(true);

        Intent result = new Intent();
        result.putExtra("action", "child-signup");
        setResult(RESULT_CANCELED, result);
        finish();
    }

    public void getMoreInfo(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://vendor.example/article-categories/shared-android-device-install"));
        startActivity(i);
    }

    /**
     * Same path as finishAsChild but with no result intent, so WelcomeActivity forwards null data.
     */
    public void finishAsParent() {
        KissMetricsService.record("parent-app-parent-device");
        saveDeviceRole(false);
        setResult(RESULT_CANCELED);
        finish();
    }

    public void mailTo(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@vendor.example"));

        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void onBackPressed() {
        // The "swipe" extra lets WelcomeActivity tell this return apart from a finished choice and
        // stay on the welcome step.
        Intent result = new Intent();
        result.putExtra("swipe", true);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        KissMetricsService.init(this);

        showSetupLayout();

        prefs = PreferenceManager.getDefaultSharedPreferences(ParentsOrChildsDeviceActivity.this);

        parentLabel = findViewById(Resource.id("tvParent",this));
        childLabel = findViewById(Resource.id("tvChild",this));
        contentLayout = findViewById(Resource.id("llView",this));
        // Labels start styled as if parent were chosen; the radio buttons keep whatever checked
        // state the layout gives them.
        parentLabel.setTypeface(null, Typeface.BOLD);
        childLabel.setTypeface(null, Typeface.NORMAL);

        parentRadio = findViewById(Resource.id("ibParent",this));
        childRadio = findViewById(Resource.id("ibChild",this));

        setupDots();

        contentLayout.setOnTouchListener(this);
        // Touches on the content layout go through onTouch into this detector, whose listener
        // calls back into onSwipeForward and onSwipeBack.
        gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
    }
    public void showSignUp(View view) {
        // Any state where the parent button is not checked, including neither being checked,
        // counts as a child's device.
        if (parentRadio.isChecked()) {
            finishAsParent();
        } else {
            finishAsChild();
        }
    }

    @Override
    public boolean onSwipeForward() {
        // Forward has nowhere to go on this last step; returning true still consumes the gesture.
        return true;
    }

    @Override
    public boolean onSwipeBack() {
        onBackPressed();
        return true;
    }

    public void onChildSelected(View view) {
        selectOption(parentRadio, parentLabel, childLabel);
    }

    public void onParentSelected(View view) {
        selectOption(childRadio, childLabel, parentLabel);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The down event counts as handled because SwipeGestureListener.onDown returns true, so
        // the layout keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(motionEvent);
    }
}

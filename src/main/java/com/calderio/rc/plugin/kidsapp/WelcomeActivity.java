/*
 * First setup step. onCreate decides whether to show it: a set skip flag, a true
 * "localStorageDeviceCheckedKey" extra, or a stored parent role finishes at once with RESULT_OK,
 * while a stored child role or no stored role shows the welcome layout. A forward swipe or
 * proceedWithSetup opens ParentsOrChildsDeviceActivity for a result; a canceled result there means
 * a role was chosen, so this step also finishes and forwards that result's data with RESULT_OK.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import common.SetupSkipFlag;

public class WelcomeActivity extends SetupFlowActivity implements View.OnTouchListener, SetupFlowActivity.SwipeListener {
    private GestureDetector gestureDetector;
    private SharedPreferences prefs;
    /**
     * Set on the first forward swipe so repeated scroll callbacks in one drag open the role screen
     * once; cleared only when that screen returns by swipe.
     */
    private boolean proceeding = false;

    private boolean isLocalStorageDeviceChecked() {
        Intent intent = getIntent();
        boolean localStorageDeviceChecked = intent.getBooleanExtra("localStorageDeviceCheckedKey", false);
        Log.i("WelcomeActivity","isLocalStorageDeviceChecked returns " + localStorageDeviceChecked);
        return localStorageDeviceChecked;
    }

    private void showWelcomeLayout() {
        setContentView(Resource.layout("kai_welcome", this));
        findViewById(Resource.id("rlView", this)).setOnTouchListener(this);
        this.gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
    }

    @Override
    public boolean onSwipeForward() {
        if (!proceeding) {
            proceeding = true;
            proceedWithSetup(null);
        }
        return true;
    }

    @Override
    public boolean onSwipeBack() {
        // swiping back does nothing on the first step
        return true;
    }

    public void finishWithSuccess() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean isChildsDevice() {
        // Defaults to true, so a missing kids flag reads as a child's device; onCreate asks only
        // after the checked flag is true.
        boolean childsDevice = prefs.getBoolean("sharedPreferencesKidsDeviceKey", true);
        Log.i("WelcomeActivity","isChildsDevice returns " + childsDevice);
        return childsDevice;
    }

    public void goToLogin(View view) {
        Intent intent = new Intent();
        intent.putExtra("action", "load-login-url");
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean isSharedPreferencesDeviceChecked() {
        boolean deviceChecked = prefs.getBoolean("sharedPreferencesDeviceCheckedKey", false);
        Log.i("WelcomeActivity","isSharedPreferencesDeviceChecked returns " + deviceChecked);
        return deviceChecked;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The role screen finishes with RESULT_CANCELED after saving a choice, so data is null for
        // a parent or carries "action" = "child-signup" for a child.
        if(requestCode == Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN && resultCode == RESULT_CANCELED){
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN && resultCode == RESULT_OK && data != null && data.getBooleanExtra("swipe", false)) {
            proceeding = false;
            overridePendingTransition(Resource.anim("kai_slide_in_right", this), Resource.anim("kai_slide_out_right", this));
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set and this step finishes before the home screen starts in a new task, so
        // back ends setup with RESULT_OK and shows the home screen.
        finishWithSuccess();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout is set before any branch so setupDots at the end has views to search even on
        // branches that finish.
        setContentView(Resource.layout("kai_welcome", this));

        KissMetricsService.init(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);

        SetupSkipFlag skipFlag = new SetupSkipFlag(WelcomeActivity.this);
        // Set first so every early finish below reports RESULT_OK.
        setResult(RESULT_OK);

        // Clearing the flag after use makes it skip setup only once.
        if(skipFlag.isSet()) {
            finishWithSuccess();
            skipFlag.clear();
            finish();
        } else if (isLocalStorageDeviceChecked()) {
            finish();
        } else if (isSharedPreferencesDeviceChecked()){
            if (isChildsDevice()) {
                showWelcomeLayout();
            } else {
                finish();
            }
        } else {
            showWelcomeLayout();
        }

        setupDots();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // gestureDetector exists only after showWelcomeLayout, which is also the only place this
        // touch listener is attached.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public void proceedWithSetup(View view) {
        Intent setup = new Intent(this, ParentsOrChildsDeviceActivity.class);
        startActivityForResult(setup, Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN);
    }
}

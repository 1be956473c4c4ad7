/*
 * Serves as a base activity for setup screens. It slides in from the left on a fresh creation and
 * uses right-hand transitions on later starts. It draws progress dots in a DotsView for whichever
 * step contains the current class. It also provides a gesture listener that turns horizontal drags
 * into swipe callbacks. setDots needs the subclass layout to hold a view with id setup_dots.
 */
package com.calderio.rc.plugin.kidsapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RootActivity extends Activity
{
    /**
     * 0 before onCreate, 1 after a fresh creation, and 2 once started or restored; values above 1
     * make onStart play the right-hand transition.
     */
    private int onStartCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onStartCount = 1;
        // Fresh start: onCreate plays the left slide, the first onStart only bumps the count to 2,
        // and a later onStart plays the right slide. Restored from saved state: the count is
        // already 2, so even the first onStart plays the right slide.
        if (savedInstanceState == null) {
            overridePendingTransition(Resource.anim("kai_slide_in_left", this),
                    Resource.anim("kai_slide_out_left", this));
        } else {
            onStartCount = 2;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (onStartCount > 1) {
            overridePendingTransition(Resource.anim("kai_slide_in_right", this),
                    Resource.anim("kai_slide_out_right", this));
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    private int determineRequiredSteps() {
        // Starts from 3 and adds one for usage-access support on Lollipop or later and one more on
        // M or later; a non-Amazon API 23 device whose settings handle usage access gives 5.
        int steps = 3;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isUsageStatsSupported()) {
            steps++;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            steps++;
        }
        return steps;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isUsageStatsSupported() {
        // Amazon devices are excluded by manufacturer name. Elsewhere, an app-op mode of
        // MODE_ERRORED means unsupported, and any other mode counts only if some activity resolves
        // the usage-access settings intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        appInfo.uid, appInfo.packageName);
                if (mode != AppOpsManager.MODE_ERRORED) {
                    PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                    return activities.size() > 0;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    protected void setDots() {
        List<LinkedHashSet<Class<? extends Activity>>> setupSteps = determineRequiredDots();
        // position is the 1-based index of the first step whose set holds this class:
        // ParentsOrChildsDeviceActivity gives 2, and a class in no step gives 3.
        int position = 1;
        for (Set<Class<? extends Activity>> step : setupSteps) {
            if (step.contains(this.getClass()))
                break;
            position++;
        }
        final DotsView dotsView = findViewById(Resource.id("setup_dots", this));
        dotsView.setDots(setupSteps.size());
        dotsView.setPosition(position);

        dotsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping moves to the other step: dot 1 opens the parents-or-child screen for a
                // result, dot 2 finishes with RESULT_OK and "swipe" to return to WelcomeActivity.
                int position = dotsView.getPosition();
                if (position == 1) {
                    startActivityForResult(new Intent(dotsView.getContext(), ParentsOrChildsDeviceActivity.class), Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN);
                } else if (position == 2) {
                    Intent i = new Intent(dotsView.getContext(), WelcomeActivity.class);
                    i.putExtra(Util.EXTRA_SWIPE, true);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
    }

    /**
     * Each step is a set so one dot can stand for several activity classes; the list order is the
     * dot order.
     */
    private List<LinkedHashSet<Class<? extends Activity>>> determineRequiredDots() {
        List<LinkedHashSet<Class<? extends Activity>>> dots = new ArrayList<>();
        dots.add(asSet(WelcomeActivity.class));
        dots.add(asSet(ParentsOrChildsDeviceActivity.class));
        return dots;
    }

    private LinkedHashSet<Class<? extends Activity>> asSet(Class<? extends Activity>... classes) {
        LinkedHashSet<Class<? extends Activity>> result = new LinkedHashSet<>();
        for (Class<? extends Activity> clazz : classes) {
            result.add(clazz);
        }
        return result;
    }


    /**
     * Each callback's return value becomes the return value of GestureListener.onScroll.
     */
    interface OnHorizontalSwipeListener {
        boolean onSlideLeft();

        boolean onSlideRight();
    }

    protected class GestureListener implements GestureDetector.OnGestureListener {
        private OnHorizontalSwipeListener onHorizontalSwipeListener = null;
        private static final int SLIDE_THRESHOLD = 100;

        GestureListener(OnHorizontalSwipeListener listener) {
            onHorizontalSwipeListener = listener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true reports the down event as handled.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
            // Uses total displacement from the gesture's start rather than the per-call distances.
            // For example, a move from x 50 to 200 with a y change of 30 gives dX 150, which beats
            // both |dY| and the 100-pixel threshold, so onSlideRight runs. Because onScroll
            // repeats during one drag, the listener can be called many times.
            float dY = end.getY() - start.getY();
            float dX = end.getX() - start.getX();
            if (Math.abs(dX) > Math.abs(dY)) {
                if (Math.abs(dX) > SLIDE_THRESHOLD) {
                    if (dX > 0) {
                        // left to right
                        return onHorizontalSwipeListener.onSlideRight();
                    } else {
                        // right to left
                        return onHorizontalSwipeListener.onSlideLeft();
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed without action, since swipes are detected in onScroll.
            return true;
        }
    }
}

/*
 * Base for the setup screens: it plays slide transitions, draws progress dots for the ordered
 * steps from buildSteps, and turns horizontal drags into forward and back callbacks. Subclasses
 * call setupDots after setting a layout holding the dots view, and pass themselves as the
 * SwipeListener of a SwipeGestureListener fed by their own touch handling.
 */
package com.calderio.rc.plugin.kidsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SetupFlowActivity extends Activity {

    private int transitionState = 0; //1 on a fresh start, 2 once started or restored

    /**
     * Insertion order is kept and duplicates dropped, so one step could hold several screens
     * sharing a dot.
     */
    private LinkedHashSet<Class<? extends Activity>> toStepSet(Class<? extends Activity>... classes){
        LinkedHashSet<Class<? extends Activity>> retval = new LinkedHashSet<>();
        for (Class<? extends Activity> cls : classes) {
            retval.add(cls);
        }

        return retval;
    }

    /**
     * List order is dot order: welcome is step 1, the role screen step 2.
     */
    private List<LinkedHashSet<Class<? extends Activity>>> buildSteps() {
        List<LinkedHashSet<Class<? extends Activity>>> retval = new ArrayList<>();
        retval.add(toStepSet(WelcomeActivity.class));
        retval.add(toStepSet(ParentsOrChildsDeviceActivity.class));
        return retval;
    }

    protected void setupDots() {
        List<LinkedHashSet<Class<? extends Activity>>> steps = buildSteps();
        // Positions are 1-based: WelcomeActivity gives 1, ParentsOrChildsDeviceActivity 2, and a
        // class in no step falls through to steps.size() + 1, which is 3. The match uses the exact
        // runtime class, so a subclass of a listed screen is not found.
        int curIdx = 1;
        for (LinkedHashSet<Class<? extends Activity>> stepSet : steps) {
            if (stepSet.contains(this.getClass())) {
                break;
            }

            ++curIdx;
        }

        final DotsView dots = findViewById(Resource.id("setup_dots", this));
        dots.setDots(steps.size());
        dots.setPosition(curIdx);
        dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 1 opens the role step with request code 2002. Position 2 finishes this
                // one with RESULT_OK and "swipe", as back does, to return to the welcome step.
                int position = dots.getPosition();
                if (position == 1) {
                    Intent setup = new Intent(dots.getContext(), ParentsOrChildsDeviceActivity.class);
                    startActivityForResult(setup, Util.REQCODE_PARENTSORCHILDSDEVICE_SCREEN);
                } else if (position == 2) {
                    Intent intent = new Intent(dots.getContext(), WelcomeActivity.class);
                    intent.putExtra("swipe", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionState = 1;
        // A fresh start plays the left slide pair here; a restore skips it and goes straight to
        // state 2, so its first onStart plays the right pair.
        if (savedInstanceState == null) {
            overridePendingTransition(Resource.anim("kai_slide_in_left", this), Resource.anim("kai_slide_out_left", this));
        } else {
            transitionState = 2;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Trace for a fresh start: onCreate sets 1, the first onStart only moves it to 2, and
        // every later onStart, such as on returning from a finished child screen, plays the right
        // slide pair.
        if (transitionState > 1) {
            overridePendingTransition(Resource.anim("kai_slide_in_right", this), Resource.anim("kai_slide_out_right", this));
        } else if (transitionState == 1) {
            ++transitionState;
        }
    }

    interface SwipeListener {
        boolean onSwipeForward();
        boolean onSwipeBack();
    }

    protected class SwipeGestureListener implements GestureDetector.OnGestureListener {

        private SwipeListener listener;

        SwipeGestureListener(SwipeListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true claims the gesture so the detector goes on to deliver the following
            // move events.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
            // dx and dy run from the first down event, so the 100 pixel threshold applies to the
            // whole drag. Example: down at x 300, now at x 150 with dy 20 gives dx -150,
            // horizontal and past the threshold, so a forward swipe. onScroll repeats on each
            // move, so a listener can be called several times in one drag.
            float dx = end.getX() - start.getX();
            float dy = end.getY() - start.getY();
            if (Math.abs(dx) > Math.abs(dy)
                    && Math.abs(dx) > 100) {
                if (dx > 0) {
                    return listener.onSwipeBack();
                } else {
                    return listener.onSwipeForward();
                }
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    }
}

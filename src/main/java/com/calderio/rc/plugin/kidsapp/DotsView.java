/*
 * Draws the step dots as a horizontally centred row whose size comes from the view's height; both
 * setters invalidate so a change shows on the next draw. getPosition lets callers read which step
 * is marked.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of setup step dots. The dot at the 1-based position is drawn in blue, the others in light
 * grey.
 */
public class DotsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dots;
    private int position;

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDots(int dots) {
        this.dots = dots;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Context context = getContext();
        int current = Util.getColor(context, Resource.color("screentime_blue", context));
        int other = Util.getColor(context, Resource.color("screentime_light_grey", context));
        // Radius is a quarter of the height and centres sit four radii apart. For a 100×24 view
        // with two dots: radius 6, first centre x = (100 − 24) / 2 = 38, second 62, both at y 12.
        float radius = getHeight() / 4f;
        float x = (getWidth() - radius * 4 * (dots - 1)) / 2;
        for (int dot = 1; dot <= dots; dot++, x += radius * 4) {
            // A position of 0 or above dots marks nothing, and dots 0 draws nothing.
            paint.setColor(dot == position ? current : other);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}

/*
 * Looks up resource IDs by name at run time in the context's own package. Each public method fixes
 * the resource type string and delegates to getResource, so callers pass only the resource name,
 * such as "kai_slide_in_left".
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Context;

public class Resource {
    /**
     * Returns a one-element array holding only the single ID found for the name.
     */
    public static int[] styleable(String id, Context context) {
        return new int[]{
                getResource(id, "styleable", context)
        };
    }

    public static int color(String id, Context context) {
        return getResource(id, "color", context);
    }

    public static int string(String id, Context context) {
        return getResource(id, "string", context);
    }

    public static int id(String id, Context context) {
        return getResource(id, "id", context);
    }

    public static int layout(String id, Context context) {
        return getResource(id, "layout", context);
    }

    public static int style(String id, Context context) {
        return getResource(id, "style", context);
    }

    public static int anim(String id, Context context) {
        return getResource(id, "anim", context);
    }

    public static int raw(String id, Context context) {
        return getResource(id, "raw", context);
    }

    public static int drawable(String id, Context context) {
        return getResource(id, "drawable", context);
    }

    private static int getResource(String id, String type, Context context) {
        // getIdentifier returns 0 when no resource of that name and type exists in the context's
        // package, so every method here yields 0 for an unknown name rather than throwing.
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }
}

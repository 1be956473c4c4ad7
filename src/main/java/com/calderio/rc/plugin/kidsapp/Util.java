/*
 * Holds shared constants for the plugin: the package that LaunchKidsApp looks up, intent extra
 * keys and activity request codes. It also offers a color lookup that uses the theme-aware
 * Resources.getColor on API 23 and later and the one-argument form below that.
 */
package com.calderio.rc.plugin.kidsapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public class Util
{
    public static final String KIDS_APP_PACKAGE = "com.calderio";
    public static final String EXTRA_SWIPE = "swipe";
    public static final String EXTRA_SHOW_TOAST = "show-toast";

    public static final int REQCODE_WELCOME_SCREEN = 2001;
    public static final int REQCODE_PARENTSORCHILDSDEVICE_SCREEN = 2002;

    /**
     * Should use this method instead of {@link Context#getColor(int)} => accommodates for api 23 introduction
     */
    public static int getColor(Context context, int color) {
        // Choosing by SDK_INT at run time keeps the two-argument call, which needs API 23, off
        // older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getColorM(context, color)
                : getColorLegacy(context, color);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getColorM(Context context, int color) {
        return context.getResources().getColor(color, context.getTheme());
    }


    private static int getColorLegacy(Context context, int color) {
        return context.getResources().getColor(color);
    }
}

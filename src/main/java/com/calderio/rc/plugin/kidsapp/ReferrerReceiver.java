/*
 * Copies the "referrer" string extra of a received broadcast into default shared preferences under
 * the same key, replacing any earlier value.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or one without that extra changes nothing.
        if (intent != null && intent.hasExtra("referrer")) {
            String referrer = intent.getStringExtra("referrer");
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("referrer", referrer);
            editor.commit();
        }
    }
}

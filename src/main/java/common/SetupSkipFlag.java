/*
 * Reads and removes one boolean in the default shared preferences; an absent key reads as false.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Flag that tells the welcome step to skip setup once. The app sets it elsewhere in the default
 * shared preferences; the welcome step reads it and clears it after use.
 */
public class SetupSkipFlag {
    private static final String KEY = "setupSkipFlag";
    private final SharedPreferences prefs;

    public SetupSkipFlag(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isSet() {
        return prefs.getBoolean(KEY, false);
    }

    public void clear() {
        // commit writes synchronously, and removing the key rather than storing false leaves it
        // absent, so a later contains() check is false as well.
        prefs.edit().remove(KEY).commit();
    }
}

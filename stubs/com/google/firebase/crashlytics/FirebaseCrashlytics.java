/*
 * Stand-in for Firebase Crashlytics, which needs a configured Firebase project. It only keeps
 * whether crash collection is enabled; nothing is reported.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Only kept in memory here; Crashlytics also persists it and applies it to crash reporting.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}

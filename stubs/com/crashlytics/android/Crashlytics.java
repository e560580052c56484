// Stand-in for the Crashlytics crash reporter (not served here): the members the app calls, with
// nothing sent anywhere. Log lines and exceptions go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static synchronized Crashlytics getInstance() {
        if (instance == null) instance = new Crashlytics();
        return instance;
    }

    public static void setUserIdentifier(String identifier) {
        getInstance().core.setUserIdentifier(identifier);
    }

    public static void log(String message) {
        getInstance().core.log(message);
    }

    public static void logException(Throwable throwable) {
        // This stub only writes to the Android log, whereas Crashlytics records the exception as a
        // non-fatal report.
        Log.w(TAG, "exception reported", throwable);
    }
}

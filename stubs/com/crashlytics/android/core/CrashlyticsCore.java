// Stand-in for the Crashlytics core kit (not served here): log lines go to the Android log only.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private String userIdentifier;

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}

// Stand-in for Firebase Remote Config (not served here): there is no server to fetch from, so the
// values are the in-app defaults, read from the defaults xml resource (<defaultsMap> of
// <entry><key/><value/></entry>) that the app hands to setDefaultsAsync.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        // In this stub the task is already complete, and the settings are kept but never read
        // because nothing is ever fetched.
        return new Task<>(true, null);
    }

    public Task<Void> setDefaultsAsync(int xmlResource) {
        try (XmlResourceParser parser = application().getResources().getXml(xmlResource)) {
            String key = null, tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) tag = parser.getName();
                else if (event == XmlPullParser.END_TAG) tag = null;
                else if (event == XmlPullParser.TEXT && "key".equals(tag)) key = parser.getText();
                else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) values.put(key, parser.getText());
            }
            // The defaults are read synchronously, so the task is already complete on return,
            // unlike Firebase, which loads them in the background.
            return new Task<>(true, null);
        } catch (Exception e) {
            return new Task<>(false, null);
        }
    }

    /** Nothing to fetch: activates the defaults and reports success. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<>(true, true);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static Application application() throws ReflectiveOperationException {
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}

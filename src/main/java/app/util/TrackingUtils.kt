/*
 * Stateless helpers: one writes a string preference, one stores a bundle value next to a
 * timestamp, and one adds a bundle field and logs a Firebase Analytics event.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Small helpers of the channel picker: a preference write and analytics event fields.
 */
object TrackingUtils {

    fun putPreference(activity: Activity, prefsName: String, mode: Int, key: String, value: String?) {
        // apply updates the in-memory preferences at once and writes to disk in the background; a
        // null value removes the key.
        activity.getSharedPreferences(prefsName, mode).edit().putString(key, value).apply()
    }

    /** Puts value under key and the current time under stampKey; returns that time. */
    fun putStringWithStamp(bundle: Bundle, key: String, value: String?, stampKey: String): Long {
        val stamp = System.currentTimeMillis()
        bundle.putString(key, value)
        bundle.putLong(stampKey, stamp)
        return stamp
    }

    fun trackEvent(bundle: Bundle, key: String, value: String, context: Context, eventName: String, event: Bundle) {
        bundle.putString(key, value)
        FirebaseAnalytics.getInstance(context).logEvent(eventName, event)
    }
}

/*
 * View helpers for the app's screens: a dp-to-pixel conversion, a press-feedback foreground taken
 * from the theme, and a process-wide one-second repeat-tap check.
 */
package common.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Example: dpToPx(16f, context) at density 2.75 gives 44f; the result is not rounded.
 */
object ViewUtils {
    /**
     * Converts dp to pixels with the context's display density; a null context uses the system's.
     */
    fun dpToPx(dp: Float, context: Context?): Float =
        dp * (context?.resources ?: Resources.getSystem()).displayMetrics.density

    /**
     * Gives a small clickable view the theme's press feedback, drawn over its own background
     * (Android 6 and up; older versions keep the view as it is).
     */
    fun decorateView(context: Context?, view: View?) {
        if (context == null || view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.foreground = ContextCompat.getDrawable(context, value.resourceId)
        }
    }
}

/**
 * One timestamp serves the whole process, so taps on two different buttons within a second also
 * count as fast.
 */
private var lastClickTime = 0L

/**
 * True when called again within a second of the previous call, so a repeated tap or result acts once.
 */
fun isFastClick(): Boolean {
    val now = System.currentTimeMillis()
    // Example: calls at 5000, 5600 and 6700 ms return false, true and false; the very first call
    // is false because lastClickTime starts at 0.
    val fast = lastClickTime != 0L && now - lastClickTime < 1000
    // The time is updated even on a fast call, so taps 900 ms apart keep returning true.
    lastClickTime = now
    return fast
}

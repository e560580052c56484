/*
 * Dims the touched view to 70% opacity on ACTION_DOWN and restores full opacity on release.
 */
package app.home

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Press effect on the connect button: dimmed while pressed. The click itself goes on to onClick.
 */
internal class HomeTouchListener(private val fragment: HomeFragment) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
            // ACTION_CANCEL also restores the opacity, so a gesture taken over by a parent does
            // not leave the button dimmed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        return false
    }
}

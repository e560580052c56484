package world.letsgo.booster.android.home

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView

class HomeImageView : AppCompatImageView {
    private var rotation: Float = 0.0f
    private var rotateAnimator: ObjectAnimator? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // Spins one full turn ending at the last recorded angle, repeating endlessly.
    fun startRotation(targetRotation: Long) {
        // Once the stored angle passes one full turn either way, 360 is added before the next
        // animation.
        if (Math.abs(rotation) / 360 > 1) {
            rotation += 360
        }

        // An animator still running from an earlier start is cancelled before it is replaced.
        rotateAnimator?.cancel()
        // For example, a stored angle of 90 animates from -270 to 90.
        rotateAnimator = ObjectAnimator.ofFloat(this, "Rotation", *floatArrayOf(rotation - 360, rotation))
        val animator = rotateAnimator!!
        animator.apply {
            // The argument is the duration of one turn in milliseconds.
            setDuration(targetRotation)
            // Every turn starts again from rotation - 360.
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // The last drawn angle is recorded so that the next startRotation continues from it.
            addUpdateListener { animation: ValueAnimator ->
                rotation = animation.animatedValue as Float
            }
            start()
        }
    }

    fun stopRotation() {
        if (rotateAnimator != null) {
            rotateAnimator!!.cancel()
        }
        // cancel stops the property animator, while clearAnimation affects only view Animations.
        clearAnimation()
    }
}

/*
 * Draws its text turned about the view's centre by mDegrees. setDegrees stores the angle and
 * invalidates the view, and onDraw wraps the normal TextView drawing in save, rotate and restore.
 */
package world.letsgo.booster.android.purchase;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn rotated by a number of degrees (the slanted "save" badge of a plan card).
 */
public class LeanTextView extends TextView {
    private int mDegrees;

    public LeanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegrees(int degrees) {
        mDegrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(mDegrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        // Without restore, the rotation would also apply to whatever the view draws after onDraw,
        // such as its foreground.
        canvas.restore();
    }
}

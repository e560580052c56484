/*
 * Turns a horizontally scrolling row into a swipe-to-reveal control: the row slides left to
 * uncover a delete view, and on release it snaps fully open or fully shut. Measuring finds that
 * view once, layout records its width as the open distance, and touch handling settles the slide
 * and has the listener close any other open row. The listener must be set, and be a
 * ChannelAdapter, before the first touch, because both touch paths cast it.
 */
package world.letsgo.booster.android.purchase.paychannel;

import app.payment.channel.ChannelAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import world.prima.vpn.android.pro.R;

public class SlidingButtonView extends HorizontalScrollView {
    /**
     * Boxed flag that settleSlide and close keep matched to the scroll target; close reads it to
     * skip a scroll that would change nothing.
     */
    public Boolean opened;
    public Boolean initialized;
    public TextView deleteButton;
    public int menuWidth;
    public SlidingListener slidingListener;

    public boolean canTouch;

    public SlidingButtonView(Context context) {
        this(context, null);
    }

    public SlidingButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.opened = false;
        this.initialized = false;
        this.canTouch = true;

        // Without this, dragging past either end would show the platform's overscroll effect
        // instead of stopping at the menu edge.
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // findViewById walks the child tree, so the lookup runs only on the first measure pass and
        // later passes reuse the cached view.
        if (!this.initialized) {
            this.deleteButton = findViewById(R.id.delete_card);

            this.initialized = true;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout always follows measuring, so deleteButton is already set here; a changed layout
        // snaps the row closed and re-reads the delete view's width as the open distance.
        if (changed) {
            this.scrollTo(0, 0);
            this.menuWidth = this.deleteButton.getWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes every event while touch is disabled, so the scroll view underneath never sees a
        // drag.
        if (!this.canTouch) {
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returning true without calling super skips the scroll view's own fling, so the
                // row can end only at one of the two settled positions.
                this.settleSlide();

                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                ChannelAdapter adapter = (ChannelAdapter) this.slidingListener;
                // Close a menu left open on another row before this one starts moving
                if (adapter.hasOpenedSlidingView() && !Intrinsics.areEqual(adapter.openedSlidingView, this)) {
                    adapter.closeOpenedSlidingView();
                }

                break;
        }

        return super.onTouchEvent(ev);
    }

    public void settleSlide() {
        // Half the menu width is the snap threshold, found by integer division: for menuWidth 200,
        // scrollX 100 opens the row and 99 closes it.
        if (this.getScrollX() >= this.menuWidth / 2) {
            this.smoothScrollTo(this.menuWidth, 0);
            this.opened = true;

            ((ChannelAdapter) this.slidingListener).onSlidingViewOpened(this);

        } else {
            this.smoothScrollTo(0, 0);
            this.opened = false;
        }
    }

    public void close() {
        // Does not notify the listener; only the opening path in settleSlide does.
        if (!this.opened) {
            return;
        }
        this.smoothScrollTo(0, 0);
        this.opened = false;
    }

    public void setSlidingButtonListener(SlidingListener slidingButtonListener) {
        this.slidingListener = slidingButtonListener;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    /**
     * Declares onSlidingViewOpened; the view still calls the listener only after a cast to ChannelAdapter.
     */
    public interface SlidingListener {
        void onSlidingViewOpened(View view);
    }
}

// Stand-in for the top snackbar library (com.topshow.snackbar, not served here): a message bar laid
// over the top of the screen for a while, with an action icon that BaseActivity may show. Only one
// bar shows at a time; a new one replaces the one showing.
package com.topshow.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class TopSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static TopSnackbar current;

    private final ViewGroup parent;
    private final SnackbarLayout view;
    private final int duration;
    private final Runnable hide = this::dismiss;

    private TopSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new SnackbarLayout(parent.getContext());
        view.content.getMessageView().setText(text);
    }

    /** The bar is laid over the window content that holds {@code view}. */
    public static TopSnackbar make(View view, CharSequence text, int duration) {
        FrameLayout parent = null;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v instanceof FrameLayout) {
                parent = (FrameLayout) v;
                if (v.getId() == android.R.id.content) break;
            }
        }
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new TopSnackbar(parent, text, duration);
    }

    public SnackbarLayout getView() {
        return view;
    }

    public void show() {
        if (current != null) current.dismiss();
        current = this;
        parent.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(hide, duration == LENGTH_SHORT ? 1500 : duration == LENGTH_LONG ? 2750 : duration);
        }
    }

    public void dismiss() {
        view.removeCallbacks(hide);
        parent.removeView(view);
        if (current == this) current = null;
    }

    /** The bar itself; its only child is the {@link SnackbarContentLayout}. */
    public static class SnackbarLayout extends FrameLayout {
        final SnackbarContentLayout content;

        public SnackbarLayout(Context context) {
            super(context);
            setBackgroundColor(Color.DKGRAY);
            content = new SnackbarContentLayout(context);
            addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}

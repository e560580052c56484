// Stand-in for the top snackbar library's content row (com.topshow.snackbar, not served here): the
// message, and an action icon that stays hidden until the caller shows it.
package com.topshow.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;

public class SnackbarContentLayout extends LinearLayout {
    private final TextView messageView;
    private final ImageView actionView;

    public SnackbarContentLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        messageView = new TextView(context);
        messageView.setId(R.id.snackbar_text);
        messageView.setTextColor(Color.WHITE);
        addView(messageView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        actionView = new ImageView(context);
        actionView.setVisibility(View.GONE);
        addView(actionView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getMessageView() {
        return messageView;
    }

    public ImageView getActionView() {
        return actionView;
    }
}

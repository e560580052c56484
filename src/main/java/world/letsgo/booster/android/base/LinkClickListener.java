/*
 * Handles taps on one of two link buttons in a dialog owned by a BaseActivity. index picks both
 * the branch and the element of links, a List of Pair whose second value is a URL string. An empty
 * or null URL just closes the dialog. Otherwise the URL is opened with a VIEW intent, and the
 * dialog closes only if some app can handle it. Each path that closes the dialog also sets the
 * activity's apiDialog field to null.
 */
package world.letsgo.booster.android.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LinkClickListener implements View.OnClickListener {
    /**
     * Must be 0 or 1; it is also the position read from links, so links needs at least index + 1
     * elements or get throws IndexOutOfBoundsException.
     */
    public final int index;
    public final Object activity;
    public final Object links;
    public final Object dialog;

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                // TextUtils.isEmpty treats both null and "" as empty, so a missing URL closes the
                // dialog without opening anything.
                if (TextUtils.isEmpty((CharSequence)((Pair)((List)this.links).get(0)).second)) {
                    ((Dialog)this.dialog).dismiss();
                    ((BaseActivity)this.activity).apiDialog = null;
                } else {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String)((Pair)((List)this.links).get(0)).second));
                    Context applicationContext = ((BaseActivity)this.activity).getApplicationContext();
                    Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                    // When no installed app resolves the URL, nothing happens: the dialog stays
                    // open and apiDialog keeps its value.
                    if (intent.resolveActivity(applicationContext.getPackageManager()) != null) {
                        ((BaseActivity)this.activity).startActivity(intent);
                        ((Dialog)this.dialog).dismiss();
                        ((BaseActivity)this.activity).apiDialog = null;
                    }
                }
                break;
            case 1:
                // Same steps as index 0, applied to the second pair in links.
                if (TextUtils.isEmpty((CharSequence)((Pair)((List)this.links).get(1)).second)) {
                    ((Dialog)this.dialog).dismiss();
                    ((BaseActivity)this.activity).apiDialog = null;
                } else {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String)((Pair)((List)this.links).get(1)).second));
                    Context applicationContext = ((BaseActivity)this.activity).getApplicationContext();
                    Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                    if (intent.resolveActivity(applicationContext.getPackageManager()) != null) {
                        ((BaseActivity)this.activity).startActivity(intent);
                        ((Dialog)this.dialog).dismiss();
                        ((BaseActivity)this.activity).apiDialog = null;
                    }
                }
                break;
            default:
                // Any other index throws NullPointerException.
                throw null;
        }

    }

    public LinkClickListener(int index, Object activity, Object links, Object dialog) {
        this.index = index;
        this.activity = activity;
        this.links = links;
        this.dialog = dialog;
    }
}

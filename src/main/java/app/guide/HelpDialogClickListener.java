/*
 * Handles taps on two buttons of a help dialog shown over a ReferrerGuideFragment; the action code
 * fixed at construction decides what a tap does. Code 0 closes the dialog, then opens a plain-text
 * send screen with the address from the email_address string resource as its recipient. Code 1
 * shows the fragment's progress bar, asks the fragment to reload its data, and then closes the
 * dialog. The fragment and dialog are held as Object and cast on each tap, so a wrong argument
 * type fails with ClassCastException only when the button is tapped.
 */
package app.guide;


import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import kotlin.jvm.internal.Intrinsics;

import world.prima.vpn.android.pro.R;

public final class HelpDialogClickListener implements View.OnClickListener {
    /**
     * 0 picks the email action and 1 the reload action; any other value makes onClick throw
     * NullPointerException through the default branch.
     */
    public final int action;
    public final Object fragment;
    public final Object dialog;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                if (((Dialog)this.dialog).isShowing()) {
                    ((Dialog)this.dialog).dismiss();
                }

                // The dialog is already dismissed at this point, so whatever happens next in this
                // branch, it stays closed.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                Activity activity = ((ReferrerGuideFragment)this.fragment).getActivity();
                // A fragment with no activity makes this branch throw NullPointerException, after
                // the dialog has closed and before any send screen opens.
                if (activity == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{activity.getResources().getString(R.string.email_address)});
                activity = ((ReferrerGuideFragment)this.fragment).getActivity();
                if (activity == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
                // resolveActivity returns null when no installed app accepts a plain-text SEND
                // intent; the tap then only closes the dialog.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    ((ReferrerGuideFragment)this.fragment).startActivity(intent);
                }
                break;
            case 1:
                // The progress bar is made visible before loadData is called, so it is already
                // showing while that call runs.
                ProgressBar progressBar = (ProgressBar)((ReferrerGuideFragment)this.fragment).findCachedViewById(R.id.init_flash_progress);
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "init_flash_progress");
                progressBar.setVisibility(View.VISIBLE);
                ((ReferrerGuideFragment)this.fragment).loadData();
                if (((Dialog)this.dialog).isShowing()) {
                    ((Dialog)this.dialog).dismiss();
                }
                break;
            default:
                throw null;
        }

    }

    public HelpDialogClickListener(int action, Object fragment, Object dialog) {
        this.action = action;
        this.fragment = fragment;
        this.dialog = dialog;
    }
}

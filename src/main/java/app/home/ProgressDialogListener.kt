/*
 * Dismisses the dialog only if it is still showing, reveals the progress view when the fragment
 * has it cached, and asks the presenter to upload the log with the Home activity.
 */
package app.home

import android.app.Dialog
import android.view.View
import world.prima.vpn.android.pro.R

/**
 * "Upload" on the upload-log dialog: closes it, shows the progress overlay and sends the log.
 */
internal class ProgressDialogListener(private val fragment: HomeFragment, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        if (dialog.isShowing) dialog.dismiss()
        fragment.findCachedViewById(R.id.fl_show_progress)?.visibility = View.VISIBLE
        (fragment.mPresenter as HomePresenter).uploadLog(fragment.mHomeActivity)
    }
}

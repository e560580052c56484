/*
 * Handles the result of the referrer id check started by GuidePresenterImpl.verifyReferrerId,
 * acting on the ReferrerGuideFragment that the presenter's view is cast to, and does nothing once
 * that fragment is detached. Success hands the response status and tip to handleInviteResult.
 * Errors restore the bottom layout and hide the progress bar when showFlashScreen is set, then
 * show either a dialog or a toast.
 */
package app.guide

import app.core.AsyncTask
import app.login.gateway.AccountLoginUseCase
import world.prima.vpn.android.pro.R

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

internal class ReferrerIdCallback(private val presenter: GuidePresenterImpl) :
    AsyncTask.TaskCallback<AccountLoginUseCase.AccountLoginResponseValues> {

    override fun onSuccess(responseValue: AccountLoginUseCase.AccountLoginResponseValues) {
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        val status = responseValue.status
        val tipMsg: String? = responseValue.tipMsg
        view.handleInviteResult(status, tipMsg)
    }

    override fun onError(errorCode: Int, message: String?) {
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        if (view.showFlashScreen) {
            val layout = view.findCachedViewById(R.id.guide_bottom_layout) as FrameLayout
            // guide_bottom_layout is made visible again here, and the error path of LoginCallback
            // does not touch it.
            layout.visibility = View.VISIBLE
            val loadingView = view.findCachedViewById(R.id.init_flash_progress) as ProgressBar
            loadingView.visibility = View.INVISIBLE
        }
        // Codes 101 and 104 mark the fragment with isError and open a two-button dialog that uses
        // the server message when there is one. Any other code only shows a long toast, with
        // toast_net_error as the fallback text.
        when (errorCode) {
            101, 104 -> {
                //提示错误信息
                view.isError = true
                val tips: String = if (!TextUtils.isEmpty(message)) {
                    message!!
                } else {
                    view.activity?.resources?.getString(R.string.dialog_desc_id_error)!!
                }
                val title = view.activity?.resources?.getString(R.string.dialog_title_id_error)!!
                val cancelBtn =
                    view.activity?.resources?.getString(R.string.dialog_btn_go_home)
                val okBtn =
                    view.activity?.resources?.getString(R.string.dialog_btn_write_again)!!
                view.showMessageDialog(title, tips, cancelBtn, okBtn, false)
            }
            else -> {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(view.activity, message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(
                        view.activity, view.getText(R.string.toast_net_error),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    override fun onStart() {
        val view = presenter.mGuideView as ReferrerGuideFragment
        if (!view.isAdded) {
            return
        }
        // The same warning dialog call as in LoginCallback.onStart runs when this task starts.
        view.showWarningDialog()
    }
}

/*
 * Applies the user-info task's events to the purchase presenter's fragment. onStart ends the
 * refresh spinner, a success with a non-null result shows that result as a dialog, and an error
 * hides the loading dialog and shows its message. The fragment is read from presenter.view on each
 * event rather than stored, so every call sees the current view.
 */
package app.purchase

import android.text.TextUtils
import app.core.AsyncTask
import app.nodeline.usecase.UserInfoUseCase

class PurchaseUserInfoCallback(val presenter: PurchasePresenterImpl) :
    AsyncTask.TaskCallback<UserInfoUseCase.UserInfoResponse?> {

    /**
     * Every view access is guarded by isAdded, because the task may finish after the fragment is
     * detached.
     */
    override fun onStart() {
        // The cast throws ClassCastException when the presenter's view is not a PurchaseBFragment.
        val fragment = presenter.view as PurchaseBFragment
        if (fragment.isAdded) {
            fragment.stopRefreshing()
        }
    }

    override fun onSuccess(response: UserInfoUseCase.UserInfoResponse?) {
        val fragment = presenter.view as PurchaseBFragment
        // A null response or a null result shows no dialog.
        if (fragment.isAdded && response != null) {
            response.response?.let {
                fragment.showDialogInfo(it)
            }
        }
    }

    override fun onError(code: Int, message: String?) {
        val fragment = presenter.view as PurchaseBFragment
        if (!fragment.isAdded) {
            return
        }
        // The loading dialog is hidden on every error; an empty or null message shows no text.
        fragment.purchaseActivity.hideLoadingDialog()
        if (!TextUtils.isEmpty(message)) {
            // !! cannot throw here, because TextUtils.isEmpty returns true for null.
            fragment.showPlanBMessage(message!!)
        }
    }
}

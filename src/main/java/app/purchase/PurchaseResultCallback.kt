package app.purchase

import android.text.TextUtils
import app.core.AsyncTask
import app.payment.billing.FetchUserInfoUseCase

class PurchaseResultCallback(val presenter: PurchasePresenterImpl) :
    AsyncTask.TaskCallback<Any?> {

    /**
     * Every view access is guarded by isAdded, because the task may finish after the fragment is
     * detached.
     */
    override fun onStart() {
        val fragment = presenter.view
        if (fragment.isAdded) {
            presenter.view.stopRefreshing()
        }
    }

    override fun onSuccess(i: Any?) {
        val response = i as FetchUserInfoUseCase.FetchUserInfoResponse?
        val fragment = presenter.view
        // A null response or a null result shows no dialog.
        if (fragment.isAdded && response != null) {
            response.result?.let {
                presenter.view.showDialog(it)
            }
        }
    }

    override fun onError(i: Int, message: String?) {
        val fragment = presenter.view
        if (!fragment.isAdded) {
            return
        }
        // The loading dialog is hidden on every error; an empty or null message shows no text.
        presenter.view.mPurchaseActivity.hideLoadingDialog()
        if (!TextUtils.isEmpty(message)) {
            presenter.view.showPlanBMessage(message!!)
        }
    }
}

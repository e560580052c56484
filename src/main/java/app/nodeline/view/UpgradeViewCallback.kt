package app.nodeline.view

import app.core.AsyncTask
import app.login.action.UpgradeCheckAction

class UpgradeViewCallback(private val presenter: UpgradePresenterImpl) : AsyncTask.TaskCallback<UpgradeCheckAction.UpgradeCheckResult> {
    override fun onStart() {
        presenter.view.showLoading()
    }

    /**
     * Data that is not UpgradeCheckResult is ignored; showInfo still runs when dialog is null, only
     * showResult is skipped.
     */
    override fun onSuccess(data: UpgradeCheckAction.UpgradeCheckResult?) {
        (data as? UpgradeCheckAction.UpgradeCheckResult)?.let {
            presenter.view.showInfo(it.info)
            it.dialog?.let { result ->
                presenter.view.showDialog(result)
            }
        }
    }

    override fun onError(code: Int, error: String?) {
        presenter.view.onError(code, error)
    }
}

package app.nodeline.view

import app.core.AsyncTask
import app.login.action.LoginAction

class UpgradeViewCallback(private val presenter: UpgradePresenter) : AsyncTask.TaskCallback<LoginAction.LoginData> {
    override fun onStart() {
        presenter.view.showLoading()
    }

    /**
     * Data that is not LoginData is ignored; showInfo still runs when account is null, only
     * showResult is skipped.
     */
    override fun onSuccess(data: LoginAction.LoginData?) {
        (data as? LoginAction.LoginData)?.let {
            presenter.view.showInfo(it.info)
            it.account?.let { result ->
                presenter.view.showDialog(result)
            }
        }
    }

    override fun onError(code: Int, error: String?) {
        presenter.view.onError(code, error)
    }
}

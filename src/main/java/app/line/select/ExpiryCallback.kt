/*
 * Handles the account-info result. Level 2 accounts also start the price-difference query through
 * DaysCallback, and every non-null response stores the time left until expiry on the presenter.
 */
package app.line.select

import app.core.AsyncTask
import app.lineselect.usecase.AccountInfoUseCase

internal class ExpiryCallback(private val presenter: SelectLinePresenter) : AsyncTask.TaskCallback<AccountInfoUseCase.ResponseValues?> {

    override fun onStart() {
        val view = presenter.selectLineView as SelectLineFragment
        if (!view.isAdded) {
            return
        }
        view.finishRefresh()
    }

    override fun onSuccess(response: AccountInfoUseCase.ResponseValues?) {
        if (response != null) {
            if (response.level == 2) {
                presenter.useCaseHandler.execute(presenter.queryPriceDiffer, null, DaysCallback(presenter))
            }
            // expireTime is treated as seconds and scaled to milliseconds before the current time
            // is subtracted, so a past expiry gives a negative value.
            presenter.remainingMs = response.expireTime * 1000 - System.currentTimeMillis()
        }
    }

    override fun onError(errCode: Int, s: String?) {}
}

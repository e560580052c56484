/*
 * Converts the presenter's remaining time into whole days on the fragment once the
 * price-difference query returns a non-null response, and only while the fragment is attached.
 * onStart only ends the refresh, and errors are dropped.
 */
package app.line.select

import app.core.AsyncTask
import app.lineselect.usecase.PriceDifferUseCase

internal class DaysCallback(private val presenter: SelectLinePresenter) : AsyncTask.TaskCallback<PriceDifferUseCase.ResponseValues?> {
    override fun onSuccess(response: PriceDifferUseCase.ResponseValues?) {
        if (response != null) {
            val view = presenter.selectLineView as SelectLineFragment
            val time = presenter.remainingMs
            if (view.isAdded && time != 0L) {
                // remaining milliseconds rounded to whole days
                val seconds = (time / 1000).toDouble()
                // For example, 129,600,000 ms is 129,600 s, or 1.5 days, which rounds up to 2.
                view.remainingDays = Math.round(seconds / 60.0 / 60.0 / 24.0).toInt()
            }
        }
    }

    override fun onStart() {
        val view = presenter.selectLineView as SelectLineFragment
        if (!view.isAdded) {
            return
        }
        view.finishRefresh()
    }

    override fun onError(errCode: Int, s: String?) {}

}

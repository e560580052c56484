/*
 * Background task that asks PayManager to load prices, ignoring its params; PriceCallback delivers
 * the price difference and currency as ResponseValues.
 */
package app.lineselect.usecase

import app.core.AsyncTask
import app.core.AsyncTask.TaskParams
import app.core.AsyncTask.TaskResult
import app.account.service.PayManager

class PriceDifferUseCase(
    /*
    *   仓库
    */
    val mPayRep: PayManager
) : AsyncTask<AsyncTask.TaskParams, PriceDifferUseCase.ResponseValues>() {

    class RequestValues : TaskParams


    class ResponseValues(
        var difference: Double,
        var currency: String
    ) : TaskResult


    override fun doInBackground(requestValues: TaskParams?) {
        mPayRep.load(PriceCallback(this))
    }
}

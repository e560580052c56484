/*
 * Requests an order for a Payssion payment from PayManager.requestOrder and lets
 * PayssionPayCallback unpack the reply into PayssionResponseValues.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.model.DialogInfo
import app.account.service.PayManager

class PayssionPayUseCase(private val payssion: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams) {
        val mRequestValues = requestValues as PayssionRequestValues
        val cid = mRequestValues.cid
        val sid = mRequestValues.sid
        // requestOrder gets cid first, while PayssionRequestValues is built with sid first, so
        // positional arguments must follow each order separately.
        payssion.requestOrder(cid, sid, PayssionPayCallback(this))
    }

    class PayssionRequestValues(val sid: String, val cid: String) : TaskParams

    class PayssionResponseValues(var production: Boolean, var apiKey: String?, var secretKey: String?, var amount: Double, var currency: String, var orderId: String, var desc: String, var pmId: String, var callback: DialogInfo?) : TaskResult
}

/*
 * Checks a Payssion payment's status by asking PayManager.requestBill for the order and
 * transaction, with PayssionStatusCallback handling the reply.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.model.DialogInfo
import app.account.service.PayManager

class PayssionStatusUseCase(private val payssion: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams) {
        val mRequestValues = requestValues as PayssionStatusRequestValues
        // orderId goes first and transId second here, the reverse of the request class's
        // constructor order.
        payssion.requestBill(mRequestValues.orderId, mRequestValues.transId, PayssionStatusCallback(this))
    }

    class PayssionStatusRequestValues(val transId: String, val orderId: String) : TaskParams

    class PayssionStatusResponseValues(var transactionId: Long?, var callback: DialogInfo?) : TaskResult
}

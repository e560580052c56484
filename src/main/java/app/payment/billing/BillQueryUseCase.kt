/*
 * Runs a bill lookup by id through PayManager.requestBill, with BillQueryCallback turning the
 * reply into results on this use case's callback.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.model.DialogInfo
import app.account.service.PayManager

class BillQueryUseCase(private val mPay: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams) {
        // Any params other than BillRequestValues make this cast throw ClassCastException.
        val mRequestValues = requestValues as BillRequestValues
        val billId = mRequestValues.billID
        mPay.requestBill(billId, null, BillQueryCallback(this))
    }

    class BillRequestValues(val billID: String) : TaskParams

    class BillResponseValues(val billId: Long?, val callback: DialogInfo?) : TaskResult
}

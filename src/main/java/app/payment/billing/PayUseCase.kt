package app.payment.billing

import app.core.AsyncTask
import app.account.model.DialogInfo
import app.account.service.PayManager

class PayUseCase(private val mPay: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams) {
        val mRequestValues = requestValues as PayRequestValues
        val cid = mRequestValues.cid
        val sid = mRequestValues.sid
        mPay.requestOrder(cid, sid, PayCallback(this))
    }

    /**
     * The constructor takes sid before cid, while requestOrder receives cid first, so swapping
     * positional arguments here goes unnoticed.
     */
    class PayRequestValues(val sid: String, val cid: String) : TaskParams

    class PayResponseValues(val orderString: String, val billId: String, val callback: DialogInfo?) : TaskResult
}

/*
 * Sends purchase data for server confirmation through PayManager's remote data source; the reply
 * reaches GooglePayCallback through a BillCallbackForwarder and from there this use case's
 * callback.
 */
package app.payment.billing

import app.core.AsyncTask
import app.account.model.DialogInfo
import app.account.service.BillCallbackForwarder
import app.account.service.PayManager

class GooglePayPurchaseUseCase(private val mGPay: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(requestValues: TaskParams) {
        // Only PurchaseValues is accepted; other params throw ClassCastException here.
        val purchaseValues = requestValues as PurchaseValues
        val purchaseData = purchaseValues.purchaseData
        mGPay.remoteDataSource.confirmGooglePurchase(purchaseData, BillCallbackForwarder(GooglePayCallback(this)))
    }

    class PurchaseValues(val purchaseData: String) : TaskParams

    class PurchaseResponseValues(var billId: Long?, var callback: DialogInfo?) : TaskResult
}

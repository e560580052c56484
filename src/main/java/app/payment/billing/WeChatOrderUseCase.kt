/*
 * Requests an order from PayManager for the given cid and sid and maps the returned BillInfo to a
 * WeChatOrderResponse. callbackUrl becomes reference, and the raw payload is dropped.
 */
package app.payment.billing

import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Orders a plan paid with WeChat: app id, bill id and the pay request (callback JSON).
 */
class WeChatOrderUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        val values = params as WeChatOrderRequestValues
        // The request values take sid first, but requestOrder takes cid first.
        payManager.requestOrder(values.cid, values.sid, object : PayCallbacks.OrderCallback {
            // A null appId becomes an empty string, while the bill id and reference stay nullable.
            override fun onSuccess(orderInfo: BillInfo, rawPayload: JSONObject?, pendingDialog: DialogInfo?) =
                callback.onSuccess(WeChatOrderResponse(orderInfo.appId ?: "", orderInfo.billId, orderInfo.callbackUrl, pendingDialog))

            // The failure code is dropped and only onStart is called.
            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class WeChatOrderRequestValues(val sid: String, val cid: String) : TaskParams

    class WeChatOrderResponse(val appId: String, val billId: String?, val reference: String?, val result: DialogInfo?) : TaskResult
}

/*
 * Calls payWithCard on the remote data source with the plan, the card and the sid. It builds a
 * CardSourceResponse from the returned order number and three fields of the returned JSON.
 */
package app.payment.billing

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayManager
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Orders a plan paid with a saved card: the bill id and the Stripe keys to confirm it with.
 */
class CardSourceUseCase(private val payManager: PayManager) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        val values = params as CardSourceRequestValues
        // The arguments go in the order cid, cardId, sid, the same order as in the request values.
        payManager.remoteDataSource.payWithCard(values.cid, values.cardId, values.sid, object : PayCallbacks.ResultJsonCallback {
            // The order number becomes billId. With a null JSON, the key, secret and source are
            // all null. With the JSON present but a key absent, optString gives an empty string
            // instead.
            override fun onSuccess(orderNumber: String?, json: JSONObject?, pendingDialog: DialogInfo?) =
                callback.onSuccess(CardSourceResponse(orderNumber, json?.optString("publish_key"),
                    json?.optString("client_secret"), json?.optString("source"), pendingDialog))

            override fun onError(code: Int) = callback.onStart()

            override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) =
                callback.onError(code, errorMessage)
        })
    }

    class CardSourceRequestValues(val cid: String, val cardId: String, val sid: String) : TaskParams

    class CardSourceResponse(val billId: String?, val publishKey: String?, val clientSecret: String?,
                             val source: String?, val sourceResult: DialogInfo?) : TaskResult
}

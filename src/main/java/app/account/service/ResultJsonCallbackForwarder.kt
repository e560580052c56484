/*
 * Passes each ResultJsonCallback event straight to the delegate. On success the order number, JSON
 * payload and pending dialog may each be null, and they are forwarded without checks or parsing.
 */
package app.account.service

import app.account.model.DialogInfo
import org.json.JSONObject

/**
 * JSON-style callback forwarder.
 */
class ResultJsonCallbackForwarder(
    private val delegate: PayCallbacks.ResultJsonCallback,
) : PayCallbacks.ResultJsonCallback {

    override fun onSuccess(orderNumber: String?, json: JSONObject?, pendingDialog: DialogInfo?) {
        delegate.onSuccess(orderNumber, json, pendingDialog)
    }

    override fun onError(code: Int) = delegate.onError(code)

    override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) {
        delegate.onServerError(code, errorMessage, details)
    }
}

/*
 * Forwards each ResultCallback event unchanged to the delegate. Success carries nothing but an
 * optional pending dialog, and both error paths pass their codes and details as received.
 */
package app.account.service

import app.account.model.DialogInfo
import org.json.JSONObject

/**
 * Simple result callback forwarder.
 */
class ResultCallbackForwarder(
    private val delegate: PayCallbacks.ResultCallback,
) : PayCallbacks.ResultCallback {

    override fun onSuccess(pendingDialog: DialogInfo?) {
        delegate.onSuccess(pendingDialog)
    }

    override fun onError(code: Int) = delegate.onError(code)

    override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) {
        delegate.onServerError(code, errorMessage, details)
    }
}

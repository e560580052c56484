/*
 * Forwards each BillCallback event unchanged to the wrapped delegate and adds no handling of its
 * own, so it can stand wherever a BillCallback is expected.
 */
package app.account.service

import app.account.model.DialogInfo
import org.json.JSONObject

/**
 * Bill confirmation callback wrapper.
 */
class BillCallbackForwarder(
    private val delegate: PayCallbacks.BillCallback,
) : PayCallbacks.BillCallback {

    /**
     * Both orderId and dialogInfo may be null and are passed on as received.
     */
    override fun onSuccess(orderId: Long?, dialogInfo: DialogInfo?) {
        delegate.onSuccess(orderId, dialogInfo)
    }

    override fun onError(code: Int) = delegate.onError(code)

    override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) {
        delegate.onServerError(code, errorMessage, details)
    }
}

/*
 * Forwards each ProductCallback event unchanged to the delegate. Success passes an optional
 * PaymentCard and pending dialog, and the error paths pass a code plus, for server errors, the
 * message and details.
 */
package app.account.service

import app.account.model.DialogInfo
import app.purchase.model.PaymentCard
import org.json.JSONObject

/**
 * Product listing callback forwarder.
 */
class ProductCallbackForwarder(
    private val delegate: PayCallbacks.ProductCallback,
) : PayCallbacks.ProductCallback {

    override fun onSuccess(cardInfo: PaymentCard?, pendingDialog: DialogInfo?) {
        delegate.onSuccess(cardInfo, pendingDialog)
    }

    override fun onError(code: Int) = delegate.onError(code)

    override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) {
        delegate.onServerError(code, errorMessage, details)
    }
}

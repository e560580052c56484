/*
 * Turns the outcome of confirming a Google Play purchase into results for
 * GooglePayPurchaseUseCase: success becomes PurchaseResponseValues holding the bill id and dialog
 * info, and a server error forwards its code and message.
 */
package app.payment.billing

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

class GooglePayCallback(private val useCase: GooglePayPurchaseUseCase) : PayCallbacks.BillCallback {

    override fun onSuccess(billId: Long?, dialogInfo: DialogInfo?) {
        val responseValues = GooglePayPurchaseUseCase.PurchaseResponseValues(billId, dialogInfo)
        useCase.callback.onSuccess(responseValues)
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}

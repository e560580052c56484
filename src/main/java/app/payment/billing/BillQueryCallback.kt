/*
 * Adapts PayManager's bill callback to BillQueryUseCase: a successful bill lookup is wrapped in
 * BillResponseValues and passed to the use case's callback, and a server error passes on its code
 * and message.
 */
package app.payment.billing

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

class BillQueryCallback(private val useCase: BillQueryUseCase) : PayCallbacks.BillCallback {

    override fun onSuccess(billId: Long?, dialogInfo: DialogInfo?) {
        val responseValues = BillQueryUseCase.BillResponseValues(billId, dialogInfo)
        useCase.callback.onSuccess(responseValues)
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}

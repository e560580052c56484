/*
 * Delivers the result of a Payssion status check to PayssionStatusUseCase: the transaction id and
 * dialog info from a successful bill reply become PayssionStatusResponseValues, and server errors
 * forward their code and message.
 */
package app.payment.billing

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

class PayssionStatusCallback(private val useCase: PayssionStatusUseCase) : PayCallbacks.BillCallback {

    override fun onSuccess(transactionId: Long?, dialogInfo: DialogInfo?) {
        val responseValues = PayssionStatusUseCase.PayssionStatusResponseValues(transactionId, dialogInfo)
        useCase.callback.onSuccess(responseValues)
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}

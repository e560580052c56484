/*
 * Maps an order reply from PayManager into PayResponseValues for PayUseCase, carrying the bill's
 * callbackUrl as the order string together with its billId, and forwards server errors as a code
 * plus message.
 */
package app.payment.billing

import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

internal class PayCallback(private val useCase: PayUseCase) : PayCallbacks.OrderCallback {

    override fun onSuccess(orderInfo: BillInfo, result: JSONObject?, dialogInfo: DialogInfo?) {
        val billToken = orderInfo.billId
        val orderString = orderInfo.callbackUrl
        // callbackUrl is carried as orderString; if it or billId is null, the !! throws
        // NullPointerException inside this callback.
        val responseValues = PayUseCase.PayResponseValues(orderString!!, billToken!!, dialogInfo)
        useCase.callback.onSuccess(responseValues)
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {
        // The result JSON of a server error is not passed on; only the code and message reach the
        // use case.
        useCase.callback.onError(code, message)
    }
}

/*
 * Turns an order reply into the settings a Payssion payment needs: keys, mode, currency, amount,
 * description and pm id are read from the result JSON and delivered with the order id as
 * PayssionResponseValues to PayssionPayUseCase's callback.
 */
package app.payment.billing

import android.text.TextUtils
import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

internal class PayssionPayCallback(private val useCase: PayssionPayUseCase) : PayCallbacks.OrderCallback {

    override fun onSuccess(orderInfo: BillInfo, result: JSONObject?, dialogInfo: DialogInfo?) {
        val orderId = orderInfo.billId
        // A missing body or empty billId is reported as error -10 with no message, which is
        // why orderId!! below cannot throw.
        if (result == null || TextUtils.isEmpty(orderId)) {
            useCase.callback.onError(-10, null)
        } else {
            // These opt reads do not throw on missing keys: a missing string key yields an empty
            // string, a missing production flag false and a missing amount NaN, and these values
            // reach the response unchecked.
            val apiKey = result.optString("api_key")
            val secretKey = result.optString("secret_key")
            val production = result.optBoolean("production")
            val currency = result.optString("currency")
            val amount = result.optDouble("amount")
            val description = result.optString("description")
            val pmId = result.optString("pm_id")
            val responseValues = PayssionPayUseCase.PayssionResponseValues(production, apiKey, secretKey, amount, currency, orderId!!, description, pmId, dialogInfo)
            useCase.callback.onSuccess(responseValues)
        }
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {
        useCase.callback.onError(code, message)
    }
}

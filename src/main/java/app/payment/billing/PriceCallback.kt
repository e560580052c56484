/*
 * Looks up the requested sid's price in the load response through PriceUseCase.findPrice and
 * delivers it as PriceResponseValues; when findPrice returns null, no success result is delivered.
 */
package app.payment.billing

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

class PriceCallback(private val useCase: PriceUseCase, private val sid: String) : PayCallbacks.PayResultCallback {

    override fun onSuccess(result: JSONObject?, dialogInfo: DialogInfo?) {
        val price = useCase.findPrice(sid, result)
        if (price != null) {
            val responseValues = PriceUseCase.PriceResponseValues(price)
            useCase.callback.onSuccess(responseValues)
        }
    }

    override fun onError(errno: Int) {
        useCase.callback.onStart()
    }

    override fun onServerError(code: Int, message: String?, result: JSONObject?) {

    }
}

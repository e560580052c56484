/*
 * Acts only on onError, forwarding it to the use case's callback as onStart; successful and
 * server-error pay results are ignored.
 */
package app.nodeline.usecase

import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import org.json.JSONObject

class PayConfigCallback(private val useCase: PayConfigUseCase) :
    PayCallbacks.PayResultCallback {

    override fun onSuccess(json: JSONObject?, result: DialogInfo?) {

    }

    override fun onServerError(code: Int, s: String?, json: JSONObject?) {

    }

    override fun onError(code: Int) {
        useCase.callback.onStart()
    }
}

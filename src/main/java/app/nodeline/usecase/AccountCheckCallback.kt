/*
 * Passes only a failed referrer request on to the use case's callback, as onStart; success and
 * error results are dropped.
 */
package app.nodeline.usecase

import app.account.service.AccountService
import org.json.JSONObject

class AccountCheckCallback(private val useCase: AccountCheckUseCase) : AccountService.GetReferrerCallback {

    override fun onSuccess(json: JSONObject) {

    }

    override fun onError(code: Int, message: String?, json: JSONObject?) {}
    override fun onFailure(code: Int) {
        useCase.callback.onStart()
    }
}

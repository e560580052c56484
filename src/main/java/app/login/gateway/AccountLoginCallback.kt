/*
 * Forwards the referrer check's outcome to the owning use case's callback: failure calls onStart,
 * a tip becomes onError, and success wraps code and message in a response.
 */
package app.login.gateway

import app.account.service.AccountService

class AccountLoginCallback(private val owner: AccountLoginUseCase) : AccountService.ReferrerCallback{
    override fun onFailure(code: Int) {
        owner.callback.onStart()
    }

    override fun onSuccess(code: Int, tipMsg: String) {
        owner.callback.onSuccess(AccountLoginUseCase.AccountLoginResponseValues(code, tipMsg))
    }

    override fun onTip(code: Int, tipMsg: String?) {
        owner.callback.onError(code, tipMsg)
    }
}

/*
 * Starts the referrer check for an account id in doInBackground; the account service reports back
 * through AccountLoginCallback into this task's callback.
 */
package app.login.gateway

import app.core.AsyncTask
import app.account.service.AccountServiceImpl

class AccountLoginUseCase(private val accountRepository: AccountServiceImpl) : AsyncTask<AccountLoginUseCase.AccountLoginRequestValues, AccountLoginUseCase.AccountLoginResponseValues>() {
    override fun doInBackground(requestValue: AccountLoginRequestValues) {
        accountRepository.checkReferrer(requestValue.accountId, AccountLoginCallback(this))
    }

    class AccountLoginRequestValues(var accountId: String) : AsyncTask.TaskParams

    class AccountLoginResponseValues(var status: Int, var tipMsg: String) : AsyncTask.TaskResult
}

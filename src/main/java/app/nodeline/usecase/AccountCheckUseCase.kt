package app.nodeline.usecase

import app.account.service.AccountServiceImpl
import app.core.AsyncTask

/**
 * Result type is the bare TaskResult; the callback forwards only failures, and those as onStart.
 */
class AccountCheckUseCase(private val accountRepository: AccountServiceImpl) :
    AsyncTask<AccountCheckUseCase.AccountCheckRequestValues, AsyncTask.TaskResult>() {

    override fun doInBackground(params: AccountCheckRequestValues) {
        accountRepository.getReferrer(true, AccountCheckCallback(this@AccountCheckUseCase))
    }

    class AccountCheckRequestValues : TaskParams
}

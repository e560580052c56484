/*
 * Binds an account from a login name and password through the account service, with LoginCallback
 * turning the outcome into callback calls. doInBackground casts its parameters to
 * LoginRequestValues, so any other TaskParams throws ClassCastException.
 */
package app.login.usecase

import app.account.service.AccountServiceImpl
import app.core.AsyncTask

class LoginUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {
  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    parameters as LoginRequestValues
    val loginName = parameters.loginName
    val loginPassword = parameters.loginPassword
    this.repository.bindAccount(loginName, loginPassword, LoginCallback(this))
  }

  class LoginRequestValues(var loginName: String, var loginPassword: String) : AsyncTask.TaskParams

  class LoginResponseValues(var accountName: String) : AsyncTask.TaskResult
}

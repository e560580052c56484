/*
 * Registers a name and password through the account service, with RegisterCallback relaying the
 * outcome. doInBackground casts its parameters to RegisterRequestValues, so passing any other
 * TaskParams throws ClassCastException.
 */
package app.login.usecase

import app.account.service.AccountServiceImpl
import app.core.AsyncTask

class RegisterUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {
  
  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    parameters as RegisterRequestValues
    val registerName = parameters.registerName
    val registerPassword = parameters.registerPassword
    this.repository.register(registerName, registerPassword, RegisterCallback(this))
  }

  class RegisterRequestValues(var registerName: String, var registerPassword: String) : AsyncTask.TaskParams

  class RegisterResponseValues(var accountName: String) : AsyncTask.TaskResult
}

/*
 * Requests the account's password in the background and passes it to the task callback inside a
 * PasswordRecoveryResponse. A failure is reported as onStart without its code, and an error
 * forwards its code and message but drops the JSON payload.
 */
package app.account

import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Fetches the account's password so the device manager can show it.
 */
class PasswordRecoveryUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, PasswordRecoveryUseCase.PasswordRecoveryResponse>() {

  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    // Params of any other type throw ClassCastException before the request is made.
    parameters as PasswordRecoveryRequestValues
    repository.getPassword(parameters.userName, object : AccountService.GetPasswordCallback {
      override fun onSuccess(password: String) {
        callback.onSuccess(PasswordRecoveryResponse(password))
      }

      override fun onFailure(code: Int) {
        callback.onStart()
      }

      override fun onError(code: Int, message: String?, json: JSONObject?) {
        callback.onError(code, message)
      }
    })
  }

  class PasswordRecoveryRequestValues(var userName: String) : AsyncTask.TaskParams

  class PasswordRecoveryResponse(private val password: String) : AsyncTask.TaskResult {
    fun getPassword(): String = password
  }
}

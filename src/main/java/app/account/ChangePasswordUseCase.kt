/*
 * Changes an account's password in the background through the account service and maps each
 * outcome onto the task callback. Success gives an empty ChangePasswordResponse, a failure becomes
 * onStart without its code, and an error keeps its code and message but drops the JSON.
 */
package app.account

import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.core.AsyncTask
import org.json.JSONObject

class ChangePasswordUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, ChangePasswordUseCase.ChangePasswordResponse?>() {

  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    // Params of any other type throw ClassCastException here, before the service is called.
    parameters as ChangePasswordRequestValues
    repository.updatePassword(parameters.userName, parameters.newPassword, object : AccountService.UpdatePasswordCallback {
      override fun onSuccess() {
        callback.onSuccess(ChangePasswordResponse())
      }

      override fun onFailure(code: Int) {
        callback.onStart()
      }

      override fun onError(code: Int, message: String?, json: JSONObject?) {
        callback.onError(code, message)
      }
    })
  }

  class ChangePasswordRequestValues(var userName: String, var newPassword: String) : AsyncTask.TaskParams

  class ChangePasswordResponse : AsyncTask.TaskResult
}

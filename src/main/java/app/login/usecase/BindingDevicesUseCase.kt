/*
 * Marks a device query as pending on the account service, then queries the given user's devices,
 * with BindingDevicesCallback relaying the outcome. Parameters other than BindingRequestValues
 * make the cast throw.
 */
package app.login.usecase

import app.account.service.AccountServiceImpl
import app.core.AsyncTask

class BindingDevicesUseCase (private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {
  
  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    parameters as BindingRequestValues
    val userName = parameters.userName
    repository.markQueryPending();
    repository.queryAccountDevices(userName, BindingDevicesCallback(this))
  }

  class BindingRequestValues(var userName : String) : AsyncTask.TaskParams
  class BindingResponseValues : AsyncTask.TaskResult
}

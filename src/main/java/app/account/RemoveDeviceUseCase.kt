/*
 * Asks the account service to remove one device of the named user and reports the outcome on the
 * task callback. A failure becomes onStart, and an error keeps only its code and message.
 */
package app.account

import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.core.AsyncTask
import org.json.JSONObject

/**
 * Removes a device from the account; the answer carries the account's remaining devices.
 */
class RemoveDeviceUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, RemoveDeviceUseCase.RemoveDeviceResponse?>() {

  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    parameters as RemoveDeviceRequestValues
    repository.removeDevice(parameters.userName, parameters.deviceId, object : AccountService.RemoveDeviceCallback {
      override fun onSuccess(json: JSONObject) {
        callback.onSuccess(RemoveDeviceResponse(json))
      }

      override fun onFailure(code: Int) {
        callback.onStart()
      }

      override fun onError(code: Int, message: String?, json: JSONObject?) {
        callback.onError(code, message)
      }
    })
  }

  class RemoveDeviceRequestValues(var userName: String, var deviceId: String) : AsyncTask.TaskParams

  /**
   * Reuses DeviceListResponse, so the remaining devices, level and expiry are read from the answer
   * with the same getters and field names as the device list.
   */
  class RemoveDeviceResponse(json: JSONObject) : DeviceListUseCase.DeviceListResponse(json)
}

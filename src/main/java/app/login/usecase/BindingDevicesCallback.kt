/*
 * Relays the device query outcome to BindingDevicesUseCase's callback: failures arrive as onStart
 * without their code, errors pass to onError, and the device list is not forwarded.
 */
package app.login.usecase

import app.account.service.AccountService
import org.json.JSONObject

class BindingDevicesCallback(private val useCase: BindingDevicesUseCase) : AccountService.DeviceQueryCallback {
  
  override fun onSuccess(deviceList: JSONObject) {
    
  }

  override fun onFailure(code: Int) {
    useCase.callback.onStart()
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    useCase.callback.onError(code, message)
  }
}

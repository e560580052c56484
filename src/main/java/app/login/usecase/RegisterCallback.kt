/*
 * Relays the registration outcome to RegisterUseCase's callback: success becomes
 * RegisterResponseValues carrying the account name, errors pass through with code and message, and
 * failures arrive as onStart, dropping the code.
 */
package app.login.usecase

import app.account.service.AccountService
import org.json.JSONObject

class RegisterCallback(private val useCase: RegisterUseCase) : AccountService.AccountRegisterCallback {

  override fun onSuccess(accountName: String) {
    val response = RegisterUseCase.RegisterResponseValues( accountName)
    useCase.callback.onSuccess(response)
  }

  override fun onFailure(code: Int) {
    useCase.callback.onStart()
  }
 
  override fun onError(code: Int, message: String?, json: JSONObject?) {
    useCase.callback.onError(code, message)
  }
}

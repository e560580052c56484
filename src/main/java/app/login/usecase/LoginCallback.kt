/*
 * Relays the account binding outcome to LoginUseCase's callback: success becomes
 * LoginResponseValues with the account name, errors pass through, and failures become onStart,
 * dropping the code.
 */
package app.login.usecase

import app.account.service.AccountService
import org.json.JSONObject

class LoginCallback(private val useCase: LoginUseCase) : AccountService.AccountBindingCallback {
  
  override fun onSuccess(accountName: String) {
    val response = LoginUseCase.LoginResponseValues( accountName)
    useCase.callback.onSuccess(response)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    useCase.callback.onError(code, message)
  }

  override fun onFailure(code: Int) {
    useCase.callback.onStart()
  }
}

package app.login.action

import app.account.model.DialogInfo
import app.account.service.SettingsProvider
import app.user.info.AccountInfo
import org.json.JSONObject

/**
 * Adapts settings results to the action's callback: failure drops its code, and error drops the
 * JSON payload.
 */
class LoginCallback(val action: LoginAction) : SettingsProvider.SettingsCallback {

  override fun onSuccess(info: AccountInfo, account: DialogInfo?) {
    action.callback.onSuccess(LoginAction.LoginData(info, account))
  }

  override fun onError(code: Int) {
    action.callback.onStart()
  }

  override fun onServerError(code: Int, message: String?, json: JSONObject?) {
    action.callback.onError(code, message)
  }
}

/*
 * Forwards settings results to the action's current callback, wrapping the info and the optional
 * dialog into an UpgradeCheckResult.
 */
package app.login.action

import app.account.model.DialogInfo
import app.account.service.SettingsProvider
import app.user.info.AccountInfo
import org.json.JSONObject

/**
 * Adapts settings results to the action's callback: failure drops its code, and error drops the
 * JSON payload.
 */
class UpgradeCheckCallback(val action: UpgradeCheckAction) : SettingsProvider.SettingsCallback {

  override fun onSuccess(info: AccountInfo, dialog: DialogInfo?) {
    action.callback.onSuccess(UpgradeCheckAction.UpgradeCheckResult(info, dialog))
  }

  override fun onError(code: Int) {
    // A plain error becomes onStart, which carries no code.
    action.callback.onStart()
  }

  override fun onServerError(code: Int, message: String?, json: JSONObject?) {
    action.callback.onError(code, message)
  }
}

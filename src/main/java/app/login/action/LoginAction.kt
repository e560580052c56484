package app.login.action

import app.account.model.DialogInfo
import app.account.service.SettingsManager
import app.core.AsyncTask
import app.user.info.AccountInfo

/**
 * Runs the settings request in the background; the outcome reaches this action's callback through
 * LoginCallback.
 */
class LoginAction(val settings: SettingsManager) : AsyncTask<AsyncTask.TaskParams, LoginAction.LoginData>() {

  override fun doInBackground(params: AsyncTask.TaskParams) {
    // Params must be a LoginResult, or the cast throws ClassCastException before any request is
    // made.
    params as LoginResult
    settings.requestSettings(LoginCallback(this))
  }

  class LoginResult : AsyncTask.TaskParams

  class LoginData(var info: AccountInfo, var account: DialogInfo?) :
      AsyncTask.TaskResult

}

/*
 * Asks a SettingsManager for the account settings and reports the account info plus an optional
 * dialog as an UpgradeCheckResult. onError and onStart reach the callback through
 * UpgradeCheckCallback.
 */
package app.login.action

import app.account.model.DialogInfo
import app.account.service.SettingsManager
import app.core.AsyncTask
import app.user.info.AccountInfo

/**
 * Runs the settings request in the background; the outcome reaches this action's callback through
 * UpgradeCheckCallback.
 */
class UpgradeCheckAction(val settings: SettingsManager) : AsyncTask<AsyncTask.TaskParams, UpgradeCheckAction.UpgradeCheckResult>() {

  override fun doInBackground(params: AsyncTask.TaskParams) {
    // Params must be an UpgradeCheckRequest, or the cast throws ClassCastException before any
    // request is made.
    params as UpgradeCheckRequest
    // UpgradeCheckCallback reads this action's callback only when a result arrives, so it is the
    // callback set at that moment that gets the result.
    settings.requestSettings(UpgradeCheckCallback(this))
  }

  class UpgradeCheckRequest : AsyncTask.TaskParams

  class UpgradeCheckResult(var info: AccountInfo, var dialog: DialogInfo?) :
      AsyncTask.TaskResult

}

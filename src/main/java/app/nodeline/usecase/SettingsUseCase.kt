/*
 * Starts a settings request on the manager and lets SettingsLoadCallback report back through this
 * task's callback; the response carries the account info and a DialogInfo that may be null.
 */
package app.nodeline.usecase

import app.account.model.DialogInfo
import app.account.service.SettingsManager
import app.core.AsyncTask
import app.user.info.AccountInfo

/**
 * Get the global settings.
 */
class SettingsUseCase(private val settings: SettingsManager) :
    AsyncTask<SettingsUseCase.SettingsRequestValues, SettingsUseCase.SettingsResponseValues>() {

    override fun doInBackground(params: SettingsRequestValues) {

        settings.requestSettings(SettingsLoadCallback(this))
    }

    class SettingsRequestValues : TaskParams
    class SettingsResponseValues(
        val info: AccountInfo,
        val result: DialogInfo?
    ) : TaskResult
}

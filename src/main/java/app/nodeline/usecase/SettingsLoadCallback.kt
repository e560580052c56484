/*
 * Bridges settings results to the use case: success wraps the AccountInfo and optional DialogInfo
 * in SettingsResponseValues, server errors pass code and message without the JSON body, and plain
 * error codes become onStart.
 */
package app.nodeline.usecase

import app.account.model.DialogInfo
import app.account.service.SettingsProvider
import app.user.info.AccountInfo
import org.json.JSONObject

class SettingsLoadCallback(private val useCase: SettingsUseCase) : SettingsProvider.SettingsCallback {

    override fun onSuccess(info: AccountInfo, result: DialogInfo?) {
        val response =
            SettingsUseCase.SettingsResponseValues(
                info,
                result
            )
        useCase.callback.onSuccess(response)
    }

    override fun onServerError(code: Int, message: String?, json: JSONObject?) {
        useCase.callback.onError(code, message)
    }

    override fun onError(code: Int) {
        useCase.callback.onStart()
    }
}

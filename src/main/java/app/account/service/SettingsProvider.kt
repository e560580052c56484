/*
 * Defines a settings request whose callback reports an AccountInfo on success, or an error code,
 * with server message and details for server errors.
 */
package app.account.service

import app.account.model.DialogInfo
import app.user.info.AccountInfo
import org.json.JSONObject

/**
 * Provides settings retrieval.
 */
interface SettingsProvider {
    fun requestSettings(callback: SettingsCallback)

    interface SettingsCallback {
        fun onError(code: Int)

        fun onSuccess(info: AccountInfo, pendingDialog: DialogInfo?)

        fun onServerError(code: Int, errorMessage: String?, details: JSONObject?)
    }
}

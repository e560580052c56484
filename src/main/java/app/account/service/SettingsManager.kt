/*
 * Serves settings requests by handing them to the remote source after wrapping the caller's
 * callback in a pass-through wrapper. The local store is accepted by the constructor but not kept
 * as a field. The factory hands out one shared instance.
 */
package app.account.service

import app.account.model.DialogInfo
import account.remote.UpgradeChecker
import app.account.storage.SettingsStore
import app.user.info.AccountInfo
import org.json.JSONObject

/**
 * Factory for application settings; requests are delegated to the remote
 * data source, the local data source is accepted but not used.
 */
class SettingsManager(
    settingsLocalDataSource: SettingsStore,
    settingsRemoteDataSource: UpgradeChecker,
) : SettingsProvider {
    /**
     * Assigning the UpgradeChecker here requires it to implement SettingsProvider. Every request
     * goes to it.
     */
    private val provider: SettingsProvider = settingsRemoteDataSource
    override fun requestSettings(callback: SettingsProvider.SettingsCallback) {
        provider.requestSettings(SettingsCallbackWrapper(callback))
    }

    companion object SettingsManagerFactory {
        private var instance: SettingsManager? = null

        /**
         * The arguments are used only on the first call; later calls return the stored instance
         * unchanged.
         */
        fun create(settingsLocalDataSource: SettingsStore, settingsRemoteDataSource: UpgradeChecker): SettingsManager =
            instance ?: synchronized(SettingsManager::class.java) {
                instance ?: SettingsManager(settingsLocalDataSource, settingsRemoteDataSource).also { instance = it }
            }
    }

    /**
     * Forwards each event to the caller's callback without change.
     */
    class SettingsCallbackWrapper(
        private val callback: SettingsProvider.SettingsCallback,
    ) : SettingsProvider.SettingsCallback {
        override fun onSuccess(info: AccountInfo, pendingDialog: DialogInfo?) {
            callback.onSuccess(info, pendingDialog)
        }

        override fun onError(code: Int) {
            callback.onError(code)
        }

        override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) {
            callback.onServerError(code, errorMessage, details)
        }
    }
}

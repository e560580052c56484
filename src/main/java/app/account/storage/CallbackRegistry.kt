package app.account.storage

import app.account.service.SettingsProvider

class CallbackRegistry : SettingsProvider {
    init {
        // Creating a registry forces DatabaseHolder to be created; the returned instance is not
        // kept.
        DatabaseHolder.getInstance()
    }

    // Not supported by this implementation
    override fun requestSettings(callback: SettingsProvider.SettingsCallback) {
        // IllegalAccessError is an Error, so catch (e: Exception) does not catch it.
        throw IllegalAccessError()
    }

    companion object {
        private var instance: CallbackRegistry? = null

        fun getInstance(): CallbackRegistry? {
            if (instance == null) {
                synchronized(CallbackRegistry::class.java) {
                    if (instance == null) {
                        instance = CallbackRegistry()
                    }
                }
            }
            return instance
        }
    }
}

/*
 * Keeps one lazily created SettingsStore, and building it also makes sure DatabaseHolder's
 * instance exists.
 */
package app.account.storage

import app.account.service.SettingsProvider

class SettingsStore : SettingsProvider {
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
        private var instance: SettingsStore? = null

        /**
         * Creates the instance on the first call and returns the same one afterwards. The second
         * null check under the class lock stops a thread that waited for the lock from building
         * another instance.
         */
        fun getInstance(): SettingsStore? {
            if (instance == null) {
                synchronized(SettingsStore::class.java) {
                    if (instance == null) {
                        instance = SettingsStore()
                    }
                }
            }
            return instance
        }
    }
}

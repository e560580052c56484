/*
 * Holds a lazily created shared SessionManager and an optional SessionCallback.
 */
package app.session

class SessionManager {
    companion object {
        internal var instance: SessionManager? = null

        fun getInstance(): SessionManager? {
            if (instance == null) {
                // A second null check inside the class lock keeps two threads from both creating
                // an instance.
                synchronized(SessionManager::class.java) {
                    if (instance == null) {
                        instance = SessionManager()
                    }
                }
            }

            return instance
        }
    }

    var callback: SessionCallback? = null
}

/*
 * Creates one shared holder on first request, which opens the application database for writing
 * through the helper, so every caller reuses that single database object.
 */
package app.account.storage

import android.database.sqlite.SQLiteDatabase

class DatabaseHolder private constructor(helper: LetsDatabaseHelper?) {
    val database: SQLiteDatabase? = helper?.writableDatabase

    companion object {
        private var INSTANCE: DatabaseHolder? = null
        fun getInstance(): DatabaseHolder? {
            if (INSTANCE == null) {
                synchronized(DatabaseHolder::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = DatabaseHolder(LetsDatabaseHelper())
                    }
                }
            }
            return INSTANCE
        }
    }
}

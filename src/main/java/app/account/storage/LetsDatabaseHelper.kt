package app.account.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.db.columns.CacheInfoTable
import app.db.columns.UserInfoTable
import app.db.migration.DatabaseMigrator
import world.letsgo.booster.android.application.LetsApplication

/**
 * Version 5. Raising it requires a matching branch in onUpgrade for the previous version.
 */
class LetsDatabaseHelper : SQLiteOpenHelper(
    LetsApplication.instance,
    "lets.db",
    null,
    5
) {

    private fun createTables(db: SQLiteDatabase) {
        // Create application tables
        val createUserInfoSql = StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append(UserInfoTable.TABLE_NAME)
            .append(" (")
            .append(UserInfoTable._ID).append(" TEXT").append(" PRIMARY KEY,")
            .append(UserInfoTable.GEAR_ID).append(" TEXT").append(",")
            .append(UserInfoTable.REG_ID).append(" TEXT").append(",")
            .append(UserInfoTable.NAME).append(" TEXT").append(",")
            .append(UserInfoTable.DATE).append(" INTEGER").append(",")
            .append(UserInfoTable.LEVEL).append(" INTEGER").append(",")
            .append(UserInfoTable.ALERT).append(" INTEGER").append(",")
            .append(UserInfoTable.CODE).append(" TEXT")
            .append(" )")
            .toString()
        db.execSQL(createUserInfoSql)

        val createCacheInfoSql = StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ")
            .append(CacheInfoTable.TABLE_NAME)
            .append(" (")
            .append(CacheInfoTable._ID).append(" TEXT").append(" PRIMARY KEY,")
            .append(CacheInfoTable.KEY).append(" TEXT").append(",")
            .append(CacheInfoTable.VALUE).append(" TEXT").append(",")
            .append(CacheInfoTable.UPDATED).append(" INTEGER").append(",")
            .append(CacheInfoTable.EXPIRES).append(" INTEGER")
            .append(" )")
            .toString()
        db.execSQL(createCacheInfoSql)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The transaction makes both tables appear together or not at all.
        db.beginTransaction()
        try {
            createTables(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only oldVersion picks the branch, and newVersion is ignored. createTables is not called
        // here, so upgraded databases keep their existing user and cache tables.
        when (oldVersion) {
            1, 2, 3 -> {
                DatabaseMigrator.accessor.migrate(db)
            }
            4 -> {
                db.execSQL("drop table if exists lets_splash_info")
                db.execSQL("drop table if exists notify_list")
            }
        }

    }
}

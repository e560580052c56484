/*
 * Defines the application's SQLite schema at version 5: a user-info table and a key/value cache
 * table, each with a TEXT primary key. Android calls onCreate for a new database and onUpgrade
 * when it finds an older version number. The upgrade steps are chosen by the old version number
 * alone.
 */
package app.account.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.db.columns.CacheInfoColumns
import app.db.columns.UserInfoColumns
import app.db.migration.DatabaseMigrator
import world.letsgo.booster.android.application.LetsApplication

class LetsDatabaseHelper : SQLiteOpenHelper(
    LetsApplication.instance,
    "lets.db",
    null,
    5
) {

    /**
     * Both statements use IF NOT EXISTS, so running them against a database that already has these
     * tables changes nothing.
     */
    private fun createTables(db: SQLiteDatabase) {
        // Create application tables
        val createUserInfoSql = StringBuilder("CREATE TABLE IF NOT EXISTS ")
            .append(UserInfoColumns.tableName)
            .append(" (")
            .append(UserInfoColumns.id).append(" TEXT").append(" PRIMARY KEY,")
            .append(UserInfoColumns.gearId).append(" TEXT").append(",")
            .append(UserInfoColumns.regId).append(" TEXT").append(",")
            .append(UserInfoColumns.name).append(" TEXT").append(",")
            .append(UserInfoColumns.date).append(" INTEGER").append(",")
            .append(UserInfoColumns.level).append(" INTEGER").append(",")
            .append(UserInfoColumns.alert).append(" INTEGER").append(",")
            .append(UserInfoColumns.code).append(" TEXT")
            .append(" )")
            .toString()
        db.execSQL(createUserInfoSql)

        val createCacheInfoSql = StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ")
            .append(CacheInfoColumns.tableName)
            .append(" (")
            .append(CacheInfoColumns.id).append(" TEXT").append(" PRIMARY KEY,")
            .append(CacheInfoColumns.key).append(" TEXT").append(",")
            .append(CacheInfoColumns.value).append(" TEXT").append(",")
            .append(CacheInfoColumns.updated).append(" INTEGER").append(",")
            .append(CacheInfoColumns.expires).append(" INTEGER")
            .append(" )")
            .toString()
        db.execSQL(createCacheInfoSql)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Running creation inside a transaction means a failure in the second statement also rolls
        // back the first table.
        db.beginTransaction()
        try {
            createTables(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each old version runs only one branch, and branches do not chain. Versions 1 to 3 run
        // only the migrator, version 4 only drops the two named tables, and any other old version
        // does nothing.
        when (oldVersion) {
            1, 2, 3 -> {
                DatabaseMigrator.migrate(db)
            }
            4 -> {
                db.execSQL("drop table if exists lets_splash_info")
                db.execSQL("drop table if exists notify_list")
            }
        }

    }
}

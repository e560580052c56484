/*
 * Rebuilds the lets_user_info table so its bind column is removed while each row keeps its other
 * eight values. The instance migrate does the whole job through a temporary table, and the
 * companion migrate is a shortcut to it. The two nested contracts hold the column names of the old
 * and new layouts. The copy statements line up only while those names match the real table.
 */
package app.db.migration

import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

class DatabaseMigrator {

    /**
     * Six statements run in a fixed order: create lets_user_info_temp, copy all rows into it, drop
     * lets_user_info, recreate it without bind, copy the eight kept columns back, then drop the
     * temp table. The original must be dropped before the create, or CREATE TABLE IF NOT EXISTS
     * would leave the old table, bind included, in place. Each INSERT names no target columns, so
     * values fill by position and each SELECT list must follow its CREATE column order. No
     * transaction is opened here, so a failure midway is undone only by one the caller holds.
     */
    fun migrate(db: SQLiteDatabase) {
        // step 1, create temp table for data migration
        db.execSQL(
            StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ")
                .append(MigrationUserInfoContract.tempTableName)
                .append(" (")
                .append(MigrationUserInfoContract.id).append(" TEXT")
                .append(" PRIMARY KEY,")
                .append(MigrationUserInfoContract.gearId).append(" TEXT")
                .append(" , ").append(MigrationUserInfoContract.regId).append(" TEXT")
                .append(" , ").append(MigrationUserInfoContract.name).append(" TEXT")
                .append(" , ").append(MigrationUserInfoContract.bind).append(" INTEGER")
                .append(" , ").append(MigrationUserInfoContract.date).append(" INTEGER")
                .append(" , ").append(MigrationUserInfoContract.level).append(" INTEGER")
                .append(" , ").append(MigrationUserInfoContract.alert).append(" INTEGER")
                .append(" , ").append(MigrationUserInfoContract.code).append(" TEXT")
                .append(" )")
                .toString()
        )

        // copy data to temp table
        db.execSQL(
            StringBuilder()
                .append("INSERT INTO ").append(MigrationUserInfoContract.tempTableName)
                .append(" SELECT ")
                .append(MigrationUserInfoContract.id).append(" , ")
                .append(MigrationUserInfoContract.gearId).append(" , ")
                .append(MigrationUserInfoContract.regId).append(" , ")
                .append(MigrationUserInfoContract.name).append(" , ")
                .append(MigrationUserInfoContract.bind).append(" , ")
                .append(MigrationUserInfoContract.date).append(" , ")
                .append(MigrationUserInfoContract.level).append(" , ")
                .append(MigrationUserInfoContract.alert).append(" , ")
                .append(MigrationUserInfoContract.code)
                .append(" FROM ").append(MigrationUserInfoContract.userInfoTableName)
                .toString()
        )

        // delete origin table
        db.execSQL("DROP TABLE ${MigrationUserInfoContract.userInfoTableName}")


        // create new table
        db.execSQL(
            StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append(UserInfoContract.tableName)
                .append(" (")
                .append(UserInfoContract.id).append(" TEXT")
                .append(" PRIMARY KEY,")
                .append(UserInfoContract.gearId).append(" TEXT")
                .append(" , ").append(UserInfoContract.regId).append(" TEXT")
                .append(" , ").append(UserInfoContract.name).append(" TEXT")
                .append(" , ").append(UserInfoContract.date).append(" INTEGER")
                .append(" , ").append(UserInfoContract.level).append(" INTEGER")
                .append(" , ").append(UserInfoContract.alert).append(" INTEGER")
                .append(" , ").append(UserInfoContract.code).append(" TEXT")
                .append(" )")
                .toString()
        )


        // copy table data
        db.execSQL(
            StringBuilder()
                .append("INSERT INTO ").append(UserInfoContract.tableName)
                .append(" SELECT ")
                .append(UserInfoContract.id).append(" , ")
                .append(UserInfoContract.gearId).append(" , ")
                .append(UserInfoContract.regId).append(" , ")
                .append(UserInfoContract.name).append(" , ")
                .append(UserInfoContract.date).append(" , ")
                .append(UserInfoContract.level).append(" , ")
                .append(UserInfoContract.alert).append(" , ")
                .append(UserInfoContract.code)
                .append(" FROM ").append(MigrationUserInfoContract.tempTableName)
                .toString()
        )

        // delete temp table
        db.execSQL("DROP TABLE ${MigrationUserInfoContract.tempTableName}")

    }

    companion object {
        /**
         * Runs the migration on a new DatabaseMigrator; the class keeps no state, so each call
         * stands alone.
         */
        fun migrate(db: SQLiteDatabase) {
            DatabaseMigrator().migrate(db)
        }
    }

    /**
     * Old layout: the nine columns read from the original table, bind included, plus the names of
     * that table and of the temp table that mirrors it.
     */
    abstract class MigrationUserInfoContract : BaseColumns {
        companion object {
            val name = "name"
            val alert = "alert"
            val bind = "bind"
            val code = "code"
            val date = "date"
            val gearId = "gear_id"
            val level = "level"
            val regId = "reg_id"
            val userInfoTableName = "lets_user_info"
            val tempTableName = "lets_user_info_temp"
            val id = BaseColumns._ID
        }
    }


    /**
     * New layout: the same names without bind. tableName equals the old userInfoTableName, so the
     * rebuilt table takes the original's place under the same name.
     */
    abstract class UserInfoContract : BaseColumns {
        companion object {
            val name = "name"
            val alert = "alert"
            val code = "code"
            val date = "date"
            val gearId = "gear_id"
            val level = "level"
            val regId = "reg_id"
            val tableName = "lets_user_info"
            val id = BaseColumns._ID
        }
    }


}

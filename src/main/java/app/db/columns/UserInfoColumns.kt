/*
 * Holds the table and column names for lets_user_info, including gear_id and reg_id, with _id
 * taken from BaseColumns.
 */
package app.db.columns

import android.provider.BaseColumns

abstract class UserInfoColumns {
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

/*
 * Holds the table and column names for lets_cache_info, with _id taken from BaseColumns.
 */
package app.db.columns

import android.provider.BaseColumns

abstract class CacheInfoColumns {
    companion object {
        val expires = "expires"
        val key = "key"
        val updated = "updated"
        val value = "value"
        val tableName = "lets_cache_info"
        val id = BaseColumns._ID
    }
}

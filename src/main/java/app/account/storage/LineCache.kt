/*
 * Caches one JSON string under the key line in the shared cache-info table, and offers a get that
 * reads any key. save calls get for its own key, then inserts a fresh row when no value came back
 * or updates the existing row by key. Each write stamps the current time and a zero expiry.
 * getInstance builds one shared instance on its first call, under a class lock.
 */
package app.account.storage

import android.content.ContentValues
import androidx.core.util.Pair
import app.account.service.LineStore
import app.db.columns.CacheInfoColumns

class LineCache : LineStore {
    private val database: DatabaseHolder = DatabaseHolder.getInstance()!!
    val cacheKey: String = "line"

    override fun save(json: String) {
        val db = database.database

        // A missing row or a null database yields a null first element, which sends this write
        // down the insert path.
        val current = get(cacheKey)
        val contentValues = ContentValues()
        contentValues.put(CacheInfoColumns.key, cacheKey)
        contentValues.put(CacheInfoColumns.value, json)
        contentValues.put(CacheInfoColumns.updated, System.currentTimeMillis())
        contentValues.put(CacheInfoColumns.expires, 0)

        if (current.first == null) {
            db?.insert(CacheInfoColumns.tableName, null, contentValues)
        } else {
            val whereClause = CacheInfoColumns.key + "=?"
            val whereArgs = arrayOf(cacheKey)
            db?.update(CacheInfoColumns.tableName, contentValues, whereClause, whereArgs)
        }
    }

    /**
     * Returns (value, (updated, expires)) from the key's first matching row; with no row or no
     * database the result is (null, (0, 0)).
     */
    operator fun get(key: String): androidx.core.util.Pair<String?, androidx.core.util.Pair<Long, Long>> {
        var value: String? = null
        var updated: Long = 0
        var expires: Long = 0

        val db = database.database

        val columns = arrayOf(
            CacheInfoColumns.value,
            CacheInfoColumns.updated,
            CacheInfoColumns.expires
        )
        val selection = CacheInfoColumns.key + "=?"
        val selectionArgs = arrayOf(key)
        val cursor = db?.query(CacheInfoColumns.tableName, columns, selection, selectionArgs, null, null, null)

        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                value = cursor.getString(cursor.getColumnIndex(CacheInfoColumns.value))
                updated = cursor.getLong(cursor.getColumnIndex(CacheInfoColumns.updated))
                expires = cursor.getLong(cursor.getColumnIndex(CacheInfoColumns.expires))
            }
            // The cursor is closed whether or not a row was found, after its fields have been
            // copied into locals.
            cursor.close()
        }
        return androidx.core.util.Pair(value, androidx.core.util.Pair(updated, expires))
    }

    companion object {
        private var instance: LineCache? = null

        fun getInstance(): LineCache? {
            if (instance == null) {
                synchronized(LineCache::class.java) {
                    if (instance == null) {
                        instance = LineCache()
                    }
                }
            }
            return instance
        }
    }
}

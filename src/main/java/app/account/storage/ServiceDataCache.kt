/*
 * Caches a JSON object as text under one fixed key in the shared cache-info table, with a two-hour
 * lifetime recorded in the expires column. put serialises the object and asks get whether a
 * non-empty value is already stored, then inserts or updates accordingly. Write failures are
 * caught and sent to the file logger instead of being thrown. get returns the stored value with
 * its timestamps, or an empty string and zeros when nothing is found.
 */
package app.account.storage

import android.content.ContentValues
import android.database.Cursor
import android.util.Pair
import app.account.service.PayCallbacks
import app.core.util.FileLogger
import app.db.columns.CacheInfoColumns
import org.json.JSONObject

class ServiceDataCache : PayCallbacks {
    /**
     * Nullable here, but put and get dereference it with !!, so both throw NullPointerException if
     * the holder had no instance when this cache was created.
     */
    private val database: DatabaseHolder? = DatabaseHolder.getInstance()

    fun put(jsonObject: JSONObject) {
        val key = "payper_service_cache"
        jsonObject.optString("version")
        val value = jsonObject.toString()
        val contentValues = ContentValues()

        contentValues.put(CacheInfoColumns.key, key)
        contentValues.put(CacheInfoColumns.value, value)
        contentValues.put(CacheInfoColumns.updated, System.currentTimeMillis())
        // Stores the constant lifetime itself, 7,200,000 ms, rather than an absolute time; the
        // updated column holds the write time.
        contentValues.put(CacheInfoColumns.expires, cacheTtlMillis)

        val db = database!!.database
        try {
            // A missing or empty cached value is inserted, anything else is updated
            if (get(key).first == null || (get(key).first == "")) {
                db?.insert(CacheInfoColumns.tableName, null, contentValues)
            } else {
                val whereClause = CacheInfoColumns.key + "=?"
                val strings = arrayOf(key)
                db?.update(CacheInfoColumns.tableName, contentValues, whereClause, strings)
            }
        } catch (e: Exception) {
            FileLogger.enqueue("update serviceData error: $e")
        }
    }

    /**
     * Uses getColumnIndexOrThrow, so a missing column throws IllegalArgumentException; when called
     * from put, that exception lands in the catch block and is logged.
     */
    operator fun get(key: String): Pair<String, Pair<Long, Long>> {
        // The empty string, not null, is the not-found value, which is why put tests for both.
        var value = ""
        var updated: Long = 0
        var expires: Long = 0

        val db = database!!.database

        val columns = arrayOf(
            CacheInfoColumns.value,
            CacheInfoColumns.updated,
            CacheInfoColumns.expires
        )
        val query = CacheInfoColumns.key + " =?"

        var cursor: Cursor? = null
        if (db != null) {
            cursor = db.query(
                CacheInfoColumns.tableName, columns, query, arrayOf(key),
                null, null, null
            )
        }

        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()
                value = cursor.getString(cursor.getColumnIndexOrThrow(CacheInfoColumns.value))
                updated = cursor.getLong(cursor.getColumnIndexOrThrow(CacheInfoColumns.updated))
                expires = cursor.getLong(cursor.getColumnIndexOrThrow(CacheInfoColumns.expires))
            }
            cursor.close()
        }
        return Pair(value, Pair(updated, expires))
    }

    companion object {
        private var instance: ServiceDataCache? = null
        /**
         * 120 min × 60 s × 1000 ms = 7,200,000 ms, which is two hours.
         */
        private const val cacheTtlMillis = 120L * 60 * 1000

        fun getInstance(): ServiceDataCache? {
            if (instance == null) {
                synchronized(ServiceDataCache::class.java) {
                    if (instance == null) {
                        instance = ServiceDataCache()
                    }
                }
            }
            return instance
        }
    }
}

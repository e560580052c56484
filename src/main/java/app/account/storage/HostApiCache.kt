/*
 * Keeps one JSON string under the fixed key host_api in the shared cache-info table, reached
 * through a lazily created singleton. The only write path, put, first reads any row for that key.
 * It then stores the new string with the current time as its update stamp and zero as its expiry.
 * It inserts when no value was read and otherwise updates the row that matches the key.
 */
package app.account.storage

import android.content.ContentValues
import app.account.service.Marker
import app.db.columns.CacheInfoColumns

class HostApiCache private constructor() : Marker {

    /**
     * Throws NullPointerException during construction if the database holder has no instance yet,
     * so the holder must be set up before getInstance is first called.
     */
    private val database: DatabaseHolder = DatabaseHolder.getInstance()!!

    fun put(json: String) {
        val key = "host_api"
        val db = database.database

        val columns = arrayOf(
            CacheInfoColumns.value,
            CacheInfoColumns.updated,
            CacheInfoColumns.expires
        )
        val selection = CacheInfoColumns.key + "=?"
        val selectionArgs = arrayOf(key)
        // When the holder's database is null, this query and the insert or update below are all
        // skipped, so put then writes nothing.
        val query = db?.query(CacheInfoColumns.tableName, columns, selection, selectionArgs, null, null, null)

        var value: String? = null
        var updated: Long = 0
        var expires: Long = 0

        if (query != null) {
            if (query.count > 0) {
                query.moveToFirst()
                value = query.getString(query.getColumnIndex(CacheInfoColumns.value))
                updated = query.getLong(query.getColumnIndex(CacheInfoColumns.updated))
                expires = query.getLong(query.getColumnIndex(CacheInfoColumns.expires))
            }
            query.close()
        }

        // Only the first element of this pair is used: a null value, from no matching row or no
        // database, selects insert.
        val current = android.util.Pair(value, android.util.Pair(updated, expires))
        val contentValues = ContentValues()

        contentValues.put(CacheInfoColumns.key, key)
        contentValues.put(CacheInfoColumns.value, json)
        contentValues.put(CacheInfoColumns.updated, System.currentTimeMillis())
        contentValues.put(CacheInfoColumns.expires, 0)

        if (current.first == null) {
            db?.insert(CacheInfoColumns.tableName, null, contentValues)
        } else {
            val whereClause = CacheInfoColumns.key + "=?"
            val whereArgs = arrayOf(key)
            db?.update(CacheInfoColumns.tableName, contentValues, whereClause, whereArgs)
        }
    }

    companion object {
        private var instance: HostApiCache? = null

        fun getInstance(): HostApiCache? {
            if (instance == null) {
                synchronized(HostApiCache::class.java) {
                    if (instance == null) {
                        instance = HostApiCache()
                    }
                }
            }
            return instance
        }
    }
}

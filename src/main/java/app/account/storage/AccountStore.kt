/*
 * Keeps the signed-in account and two JSON caches in the local SQLite database, and answers
 * account service calls from that stored data alone. The account is kept as one row of the
 * user-info table: setAccount, saveAccountStats and saveAccountIds each call loadAccount first to
 * choose between insert and update, and loadAccount reads back the first row. The device list and
 * referrer list are rows of the cache table under fixed keys, each stored with its save time, and
 * their save methods also read before they write. Calls that have no local answer throw
 * IllegalAccessError.
 */
package app.account.storage

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import android.util.Pair
import app.account.service.AccountService.AccountBindingCallback
import app.account.service.AccountService.AccountRegisterCallback
import app.account.service.AccountService.BindDeviceCallback
import app.account.service.AccountService.DeviceQueryCallback
import app.account.service.AccountService.GetPasswordCallback
import app.account.service.AccountService.GetReferrerCallback
import app.account.service.AccountService.LogCallback
import app.account.service.AccountService.ReferrerCallback
import app.account.service.AccountService.RemoveDeviceCallback
import app.account.service.AccountService.UpdatePasswordCallback
import app.account.service.AccountService.UserInfoCallback
import app.core.util.FileLogger
import app.db.columns.CacheInfoColumns
import app.db.columns.UserInfoColumns
import app.user.info.UserInfo
import org.json.JSONObject

/**
 * 持久化存储，数据操作
 */
class AccountStore : app.account.service.AccountService {
    /**
     * Taken once when the store is built. Most methods return early, or yield null, when the
     * holder or its database is null; the device-list methods dereference the holder with !!
     * instead.
     */
    private val databaseHolder = DatabaseHolder.getInstance()

    companion object {

        private var INSTANCE: AccountStore? = null

        // Builds the one shared store on first use. The second null check inside the class lock
        // means two threads that both pass the first check still create only one instance.
        fun getInstance(): AccountStore? {
            if (INSTANCE == null) {
                synchronized(AccountStore::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = AccountStore()
                    }
                }
            }
            return INSTANCE
        }

        // Age limit in milliseconds for cached lists. It is written into each cache row's expires
        // column and compared directly in queryAccountDevices.
        const val CACHE_EXPIRY_MS = 30000L
    }

    /**
     * Writes every account field, mapping expiresAt to the date column, status to alert and
     * externalLink to code. A failed insert or update is only logged, not rethrown.
     */
    override fun setAccount(account: UserInfo) {
        val database = databaseHolder?.database ?: return
        // Insert or update depends on whether any account row exists at all, not on whether this
        // gearId is stored; the update replaces the stored account, whatever its gearId.
        val queryUser = loadAccount()

        val values = ContentValues().apply {
            put(UserInfoColumns.gearId, account.gearId)
            put(UserInfoColumns.regId, account.regId)
            put(UserInfoColumns.name, account.name)
            put(UserInfoColumns.date, account.expiresAt)
            put(UserInfoColumns.level, account.level)
            put(UserInfoColumns.alert, account.status.toLong())
            put(UserInfoColumns.code, account.externalLink)
        }

        try {
            if (queryUser == null) {
                database.insert(UserInfoColumns.tableName, null, values)
            } else {
                database.update(UserInfoColumns.tableName, values, null, null)
            }
        } catch (ex: Exception) {
            FileLogger.enqueue("update accountData error: $ex")
        }
    }

    /**
     * Answers purely from the stored row. The cached account goes to onSuccess; when there is no
     * row, or no database, onError gets code -40.
     */
    override fun login(callback: UserInfoCallback) {
        val queryUser = loadAccount()
        if (queryUser != null) {
            callback.onSuccess(queryUser, null)
        } else {
            callback.onError(-40, "Not Found from Database", null)
        }

    }

    /**
     * Like bindDevice, register, removeDevice, getPassword, updatePassword, log and checkReferrer
     * below, this call never reaches its callback and always throws IllegalAccessError.
     */
    override fun bindAccount(
        loginName: String,
        loginPassword: String,
        accountBindingCallback: AccountBindingCallback
    ) {
        throw IllegalAccessError()
    }

    override fun bindDevice(
        alias: String,
        type: Int,
        android_id: String,
        callback: BindDeviceCallback
    ) {
        throw IllegalAccessError()
    }

    override fun register(
        userName: String,
        password: String,
        accountRegisterCallback: AccountRegisterCallback
    ) {
        throw IllegalAccessError()
    }

    override fun removeDevice(
        userName: String,
        deviceId: String,
        removeDeviceCallback: RemoveDeviceCallback
    ) {
        throw IllegalAccessError()
    }

    override fun getPassword(userName: String, getUserPasswordCallBack: GetPasswordCallback) {
        throw IllegalAccessError()
    }

    override fun updatePassword(
        userName: String,
        newPassword: String,
        updatePasswordCallBack: UpdatePasswordCallback
    ) {
        throw IllegalAccessError()
    }

    /**
     * Serves the device list only from the cache row, and an empty value gives code -50. A cached
     * value is delivered first. If it was saved more than CACHE_EXPIRY_MS ago, the same callback
     * then also gets code -42. For example, a list saved at 1,000,000 ms and read at 1,031,000 ms
     * is 31,000 ms old, past 30,000, so both calls fire. The stored expires column is not
     * consulted here.
     */
    override fun queryAccountDevices(
        userName: String,
        queryAccountDevicesCallback: DeviceQueryCallback
    ) {
        val cacheInfo = getDeviceListCache()
        if (TextUtils.isEmpty(cacheInfo.first)) {
            queryAccountDevicesCallback.onError(-50, "", null)
        } else {
            queryAccountDevicesCallback.onSuccess(JSONObject(cacheInfo.first))
            if (System.currentTimeMillis() - cacheInfo.second.first > CACHE_EXPIRY_MS) {
                queryAccountDevicesCallback.onError(-42, "", null)
            }
        }
    }

    override fun log(log: String, callback: LogCallback) {
        throw IllegalAccessError()
    }

    override fun checkReferrer(referrerId: String, callBack: ReferrerCallback) {
        throw IllegalAccessError()
    }

    /**
     * Returns the cached referrer JSON. A missing row, an empty value or text that JSONObject
     * cannot parse each end in onError with code -10; only the parse failure carries a message.
     */
    override fun getReferrer(forceRefresh: Boolean, getReferrerCallBack: GetReferrerCallback) {
        var referrerList = getReferrerList()
        try {
            if (referrerList.isNullOrEmpty()) {
                getReferrerCallBack.onError(-10, null, null)
            } else {
                getReferrerCallBack.onSuccess(JSONObject(referrerList))
            }
        } catch (ex: Exception) {
            getReferrerCallBack.onError(-10, ex.message, null)
        }
    }

    /**
     * Reads the first row of the user-info table into a new UserInfo. It returns null when the
     * database or any row is missing, and closes the cursor before returning.
     */
    fun loadAccount(): UserInfo? {
        val database = databaseHolder?.database ?: return null
        val userInfo: UserInfo?
        val projection = arrayOf(
            UserInfoColumns.gearId,
            UserInfoColumns.regId,
            UserInfoColumns.name,
            UserInfoColumns.date,
            UserInfoColumns.level,
            UserInfoColumns.alert,
            UserInfoColumns.code
        )
        var cursor: Cursor? = null
        database?.apply {
            cursor = query(UserInfoColumns.tableName, projection, null, null, null, null, null)
        }
        // A null cursor counts as -1, so it takes the null branch just as an empty table does.
        if (cursor?.count ?: -1 > 0) {
            cursor?.moveToFirst()
            userInfo = UserInfo().apply {
                gearId = cursor?.getString(cursor!!.getColumnIndex(UserInfoColumns.gearId))
                regId = cursor?.getString(cursor!!.getColumnIndex(UserInfoColumns.regId))
                name = cursor?.getString(cursor!!.getColumnIndex(UserInfoColumns.name))
                expiresAt = cursor?.getLong(cursor!!.getColumnIndex(UserInfoColumns.date))!!
                level = cursor?.getLong(cursor!!.getColumnIndex(UserInfoColumns.level))!!
                status = cursor?.getLong(cursor!!.getColumnIndex(UserInfoColumns.alert))!!
                externalLink = cursor?.getString(cursor!!.getColumnIndex(UserInfoColumns.code))
            }
        } else userInfo = null
        cursor?.close()
        return userInfo
    }

    /**
     * Overwrites only the date and level columns, from expiresAt and level. With no stored row it
     * inserts one whose other columns stay NULL.
     */
    fun saveAccountStats(account: UserInfo) {
        val database = databaseHolder?.database ?: return
        val queryUser = loadAccount()
        val values = ContentValues().apply {
            put(UserInfoColumns.date, account.expiresAt)
            put(UserInfoColumns.level, account.level)
        }
        if (queryUser == null) {
            database?.insert(UserInfoColumns.tableName, null, values)
        } else {
            database.update(UserInfoColumns.tableName, values, null, null)
        }
    }

    /**
     * With a stored row present, its ids are replaced, whatever gearId it held.
     */
    fun saveAccountIds(account: UserInfo) {
        val database = databaseHolder?.database ?: return
        val queryUser = loadAccount()

        // Only gearId and regId are written, so an update keeps the stored name, date, level,
        // alert and code.
        val values = ContentValues().apply {
            put(UserInfoColumns.gearId, account.gearId)
            put(UserInfoColumns.regId, account.regId)
        }

        if (queryUser == null) {
            database?.insert(UserInfoColumns.tableName, null, values)
        } else {
            database?.update(UserInfoColumns.tableName, values, null, null)
        }
    }

    /**
     * Stores the device-list JSON under its fixed key, with the current time as updated and
     * CACHE_EXPIRY_MS as expires. An empty value from getDeviceListCache leads to an insert;
     * otherwise the row matching that key is updated.
     */
    override fun saveDeviceList(deviceListInfo: String) {
        val database = databaseHolder!!.database
        val values = ContentValues().apply {
            put(CacheInfoColumns.key, "DeviceListManager")
            put(CacheInfoColumns.value, deviceListInfo)
            put(CacheInfoColumns.updated, System.currentTimeMillis())
            put(CacheInfoColumns.expires, CACHE_EXPIRY_MS)
        }

        if (TextUtils.isEmpty(getDeviceListCache().first)) {
            database?.insert(CacheInfoColumns.tableName, null, values)
        } else {
            val selection = "${CacheInfoColumns.key}=?"
            val selectionArgs = arrayOf("DeviceListManager")
            database?.update(CacheInfoColumns.tableName, values, selection, selectionArgs)
        }
    }

    /**
     * Returns (value, (updated, expires)) for the device-list row, or ("", (0, 0)) when there is
     * none. For example, a row saved at 1,000,000 ms comes back as (json, (1000000, 30000)).
     */
    fun getDeviceListCache(): Pair<String, Pair<Long, Long>> {
        val database = databaseHolder!!.database
        val projection = arrayOf(
            CacheInfoColumns.value,
            CacheInfoColumns.updated,
            CacheInfoColumns.expires
        )
        val selection = "${CacheInfoColumns.key} =?"
        val args = arrayOf("DeviceListManager")
        val cursor = database?.query(
            CacheInfoColumns.tableName,
            projection,
            selection,
            args,
            null,
            null,
            null
        )
        var value = ""
        var updated: Long = 0
        var expires: Long = 0

        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            value = cursor.getString(cursor.getColumnIndexOrThrow(CacheInfoColumns.value))
            updated = cursor.getLong(cursor.getColumnIndexOrThrow(CacheInfoColumns.updated))
            expires = cursor.getLong(cursor.getColumnIndexOrThrow(CacheInfoColumns.expires))
        }
        cursor?.close()
        return Pair(value, Pair(updated, expires))
    }

    /**
     * Reads the value stored under the referrer key. It returns null when the database or the row
     * is missing.
     */
    fun getReferrerList(): String? {
        val database = databaseHolder?.database ?: return null
        val projection = arrayOf(
            CacheInfoColumns.value,
            CacheInfoColumns.updated,
            CacheInfoColumns.expires
        )
        val selection = "${CacheInfoColumns.key} =?"
        var value: String? = null
        val args = arrayOf("ReferrerList")
        val cursor = database?.query(
            CacheInfoColumns.tableName,
            projection,
            selection,
            args,
            null,
            null,
            null
        )
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            value = cursor.getString(cursor.getColumnIndexOrThrow(CacheInfoColumns.value))
        }
        cursor?.close()
        return value
    }

    /**
     * Writes the referrer JSON under its key, with the save time and CACHE_EXPIRY_MS. It inserts
     * when getReferrerList finds nothing and otherwise updates the keyed row; failures are logged
     * and not rethrown.
     */
    override fun saveReferrerList(referrerList: String) {
        val database = databaseHolder?.database ?: return
        val values = ContentValues().apply {
            put(CacheInfoColumns.key, "ReferrerList")
            put(CacheInfoColumns.value, referrerList)
            put(CacheInfoColumns.updated, System.currentTimeMillis())
            put(CacheInfoColumns.expires, CACHE_EXPIRY_MS)
        }
        try {
            if (getReferrerList() == null) {
                database?.insert(CacheInfoColumns.tableName, null, values)
            } else {
                val selection = "${CacheInfoColumns.key}=?"
                val selectionArgs = arrayOf("ReferrerList")
                database?.update(CacheInfoColumns.tableName, values, selection, selectionArgs)
            }
        } catch (ex: Exception) {
            FileLogger.enqueue("deal user referrers error: $ex")
        }
    }


}

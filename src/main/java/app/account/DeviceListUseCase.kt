/*
 * Queries the account's devices through the account service and wraps the JSON answer in a
 * DeviceListResponse. Its getters read the username, level, expiry and devices from that JSON on
 * every call. A refresh request marks the query pending first, and an error reaches onError with
 * its JSON dropped.
 */
package app.account

import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.config.AppConfig
import app.core.AsyncTask
import app.device.DeviceInfo
import org.json.JSONObject

/**
 * Reads the account's devices; refresh asks the remote side instead of the cached list.
 */
class DeviceListUseCase(private val repository: AccountServiceImpl) : AsyncTask<AsyncTask.TaskParams, DeviceListUseCase.DeviceListResponse?>() {

  override fun doInBackground(parameters: AsyncTask.TaskParams) {
    parameters as DeviceListRequestValues
    if (parameters.refresh) {
      // This runs before queryAccountDevices is issued, not after, so the mark applies to this
      // very query.
      repository.markQueryPending()
    }
    repository.queryAccountDevices(parameters.userName, object : AccountService.DeviceQueryCallback {
      override fun onSuccess(json: JSONObject) {
        callback.onSuccess(DeviceListResponse(json))
      }

      // A failure is reported to the task callback as onStart.
      override fun onFailure(code: Int) {
        callback.onStart()
      }

      override fun onError(code: Int, message: String?, json: JSONObject?) {
        callback.onError(code, message)
      }
    })
  }

  class DeviceListRequestValues(var refresh: Boolean, var userName: String) : AsyncTask.TaskParams

  /**
   * The account and its devices from {username, level, edate, devices:[{device_id, alias, system}]}.
   */
  open class DeviceListResponse(private val json: JSONObject) : AsyncTask.TaskResult {
    /**
     * A missing key gives an empty string through optString.
     */
    fun getUserName(): String = json.optString("username")

    // Level names map as at login: "platinum" 3, "standard" 2, anything else AppConfig.ZERO.
    fun getLevel(): Int {
      val levelName = json.optString("level")
      return when {
        levelName.equals("platinum", true) -> 3
        levelName.equals("standard", true) -> 2
        else -> AppConfig.ZERO
      }
    }

    // Time left in milliseconds; edate is in seconds.
    fun getExpiryTime(): Long = json.optLong("edate") * 1000 - System.currentTimeMillis()

    fun getDevices(): List<DeviceInfo>? {
      // A missing devices key, or one that is not an array, gives null, while an empty array gives
      // an empty list.
      val list = json.optJSONArray("devices") ?: return null
      // Entries that are not JSON objects are skipped, and missing fields become empty strings.
      return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
        DeviceInfo(it.optString("device_id"), it.optString("alias"), it.optString("system"))
      }
    }
  }
}

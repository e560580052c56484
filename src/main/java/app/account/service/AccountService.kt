/*
 * Declares the account operations that the local AccountStore, the remote AccountApiClient and
 * AccountServiceImpl all implement, since the implementation stores the first two in
 * AccountService fields. Each operation returns nothing and reports its outcome through a callback
 * interface of its own. Most callbacks split outcomes into onSuccess, onFailure with a code, and
 * onError with a code plus an optional message and optional JSON. In AccountServiceImpl,
 * setAccount, saveDeviceList and saveReferrerList work only on the local side.
 */
package app.account.service

import app.account.model.DialogInfo
import app.user.info.UserInfo
import org.json.JSONObject

interface AccountService {

  /**
   * 设置账户信息
   */
  fun setAccount(account: UserInfo)

  /**
   * 获取用户信息
   */
  fun login(callback: UserInfoCallback)

  /**
   * 缓存设备列表
   */
  fun saveDeviceList(deviceListInfo: String)

  /**
   * 查询设备列表信息
   */
  fun queryAccountDevices(userName: String, callback: DeviceQueryCallback)

  /**
   * 绑定设备
   */
  fun bindDevice(alias: String, channel: Int, android_id: String, callback: BindDeviceCallback)

  /**
   * The callback can only hear about errors; a successful log call produces no callback.
   */
  fun log(log: String, callback: LogCallback)

  /**
   * 移除设备
   */
  fun removeDevice(userName: String, deviceId: String, callback: RemoveDeviceCallback)


  /**
   *   获取密码
   */
  fun getPassword(userName: String, callback: GetPasswordCallback)

  /**
   * In AccountServiceImpl, refresh true fetches remotely and caches the list through
   * saveReferrerList, while false reads only the local copy.
   */
  fun getReferrer(refresh: Boolean, callback: GetReferrerCallback)

  fun saveReferrerList(referrerList: String)

  fun checkReferrer(referrer: String, callback: ReferrerCallback)

  fun bindAccount(
      loginName: String, loginPassword: String, callback: AccountBindingCallback
  )

  fun register(userName: String, password: String, callback: AccountRegisterCallback)

  fun updatePassword(userName: String, newPassword: String, callback: UpdatePasswordCallback)

  interface UserInfoCallback {
    fun onSuccess(account: UserInfo, dialog: DialogInfo?)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface BindDeviceCallback {
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
    /**
     * Success carries a code as well, together with the account, a login tip and a dialog that may
     * be null.
     */
    fun onSuccess(code: Int, account: UserInfo, loginTip: String, dialog: DialogInfo?)
  }

  interface LogCallback {
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface DeviceQueryCallback {
    fun onSuccess(json: JSONObject)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface RemoveDeviceCallback {
    fun onSuccess(json: JSONObject)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface GetPasswordCallback {
    fun onSuccess(password: String)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface GetReferrerCallback {
    fun onSuccess(json: JSONObject)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  /**
   * Unlike the other callbacks, this one has no onError; a non-success result with an optional
   * message goes to onTip.
   */
  interface ReferrerCallback {
    fun onFailure(code: Int)
    fun onSuccess(code: Int, tipMsg: String)
    fun onTip(code: Int, tipMsg: String?)
  }

  interface AccountBindingCallback {
    fun onSuccess(accountName: String)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface AccountRegisterCallback {
    fun onSuccess(accountName: String)
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

  interface UpdatePasswordCallback {
    fun onSuccess()
    fun onFailure(code: Int)
    fun onError(code: Int, message: String?, json: JSONObject?)
  }

}

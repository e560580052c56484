/*
 * Puts a local AccountStore and a remote AccountApiClient behind one AccountService and picks,
 * call by call, which source answers. The login, device-list and referrer reads try the local
 * source first, unless a one-shot flag or the refresh argument sends them to the remote source.
 * Writes and server actions go only to the remote source. Successful remote device queries, device
 * removals, device bindings and referrer refreshes are written into the local store before the
 * caller's callback runs. getInstance creates the single instance.
 */
package app.account.service

import account.remote.AccountApiClient
import app.account.model.DialogInfo
import app.account.storage.AccountStore
import app.user.info.UserInfo
import org.json.JSONObject

class AccountServiceImpl : AccountService {

  /**
   * Public, unlike remoteDataSource, so other code can reach the local store directly for the
   * setters this class refuses.
   */
  val localDataSource: AccountService
  private val remoteDataSource: AccountService

  /**
   * One-shot switch: while it is true, the next login call resets it and asks the remote source
   * instead of the local one.
   */
  var pendingLogin: Boolean = false
  /**
   * One-shot like pendingLogin; markQueryPending sets it and queryAccountDevices consumes it.
   */
  private var pendingQuery: Boolean = false

  companion object AccountServiceFactory {

    private var instance: AccountServiceImpl? = null

    /**
     * The arguments only matter on the first call, which builds the instance; every later call
     * returns that instance and ignores them.
     */
    fun getInstance(
        accountLocalDataSource: AccountStore,
        accountRemoteDataSource: AccountApiClient
    ): AccountServiceImpl? {
      if (instance == null) {
        synchronized(AccountServiceImpl::class.java) {
          if (instance == null) {
            instance = AccountServiceImpl(
                accountLocalDataSource, accountRemoteDataSource
            )
          }
        }
      }
      return instance
    }
  }

  private constructor(local: AccountStore, remote: AccountApiClient) {
    this.localDataSource = local
    this.remoteDataSource = remote
  }

  /**
   * Local-only setters throw IllegalAccessError here, so callers must call them on
   * localDataSource; saveReferrerList and saveDeviceList below do the same.
   */
  override fun setAccount(account: UserInfo) {
    throw IllegalAccessError()
  }

  override fun saveReferrerList(referrerList: String) {
    throw IllegalAccessError()
  }

  override fun checkReferrer(referrerId: String, callBack: AccountService.ReferrerCallback) {
    remoteDataSource.checkReferrer(referrerId, ReferrerCallbackProxy(callBack))
  }

  override fun saveDeviceList(deviceListInfo: String) {
    throw IllegalAccessError()
  }

  /**
   * Remote device query whose JSON is saved as text through saveDeviceList before the caller gets
   * it, refreshing the cache for later local reads.
   */
  private fun queryDevices(userName: String, callback: AccountService.DeviceQueryCallback) {
    remoteDataSource.queryAccountDevices(
        userName,
        object : AccountService.DeviceQueryCallback {
          override fun onSuccess(json: JSONObject) {
            val deviceList = json.toString()
            localDataSource.saveDeviceList(deviceList)
            callback.onSuccess(json)
          }

          override fun onFailure(code: Int) {
            callback.onFailure(code)
          }

          override fun onError(code: Int, message: String?, json: JSONObject?) {
            callback.onError(code, message, json)
          }
        }
    )
  }

  /**
   * Example: after pendingLogin is set to true, the first login goes to the remote source and
   * resets the flag, and the second reads locally again. A local error is turned into a remote
   * retry by UserInfoCallbackProxy.
   */
  override fun login(callback: AccountService.UserInfoCallback) {
    if (pendingLogin) {
      pendingLogin = false
      remoteDataSource.login(UserInfoForwarder(this, callback))
      return
    }
    localDataSource.login(UserInfoCallbackProxy(this, callback))
  }

  // Fetches the user info from the remote source, skipping the local one.
  fun loginFromRemote(callback: AccountService.UserInfoCallback) {
    remoteDataSource.login(UserInfoForwarder(this, callback))
  }

  /**
   * Makes only the next queryAccountDevices call skip the local cache.
   */
  fun markQueryPending() {
    pendingQuery = true
  }

  override fun bindDevice(
      alias: String,
      channel: Int,
      android_id: String,
      callback: AccountService.BindDeviceCallback
  ) {
    remoteDataSource.bindDevice(
        alias,
        channel,
        android_id,
        object : AccountService.BindDeviceCallback {
          override fun onSuccess(
              code: Int,
              account: UserInfo,
              loginTip: String,
              dialog: DialogInfo?
          ) {

            // The account is stored locally before the caller is told, so the cache is already
            // updated when the caller reacts.
            localDataSource.setAccount(account)
            callback.onSuccess(code, account, loginTip, dialog)
          }

          override fun onFailure(code: Int) {
            callback.onFailure(code)
          }

          override fun onError(code: Int, message: String?, json: JSONObject?) {
            callback.onError(code, message, json)
          }
        })
  }

  /**
   * Passed straight through, and unlike the other remote calls the callback is not wrapped.
   */
  override fun log(log: String, callback: AccountService.LogCallback) {
    remoteDataSource.log(log, callback)
  }

  override fun register(
      userName: String,
      password: String,
      accountRegisterCallback: AccountService.AccountRegisterCallback
  ) {

    // register, bindAccount, updatePassword, checkReferrer and getPassword go only to the remote
    // source and write nothing locally.
    remoteDataSource.register(userName, password, AccountRegisterCallbackProxy(accountRegisterCallback))
  }

  override fun bindAccount(
      loginName: String,
      loginPassword: String,
      accountBindingCallback: AccountService.AccountBindingCallback
  ) {

    remoteDataSource.bindAccount(loginName, loginPassword, AccountBindingCallbackProxy(accountBindingCallback))
  }

  override fun updatePassword(
      userName: String,
      newPassword: String,
      updatePasswordCallBack: AccountService.UpdatePasswordCallback
  ) {
    remoteDataSource.updatePassword(userName, newPassword, UpdatePasswordCallbackProxy(updatePasswordCallBack))
  }

  override fun queryAccountDevices(userName: String, queryAccountDevicesCallback: AccountService.DeviceQueryCallback) {
    // With the flag set, the local source is not consulted at all, and the flag is cleared before
    // the remote call starts.
    if (pendingQuery) {
      pendingQuery = false
      queryDevices(userName, queryAccountDevicesCallback)
      return
    }

    localDataSource.queryAccountDevices(
        userName,
        object : AccountService.DeviceQueryCallback {
          override fun onSuccess(json: JSONObject) {
            queryAccountDevicesCallback.onSuccess(json)
          }

          override fun onFailure(code: Int) {
            queryAccountDevicesCallback.onFailure(code)
          }

          override fun onError(code: Int, message: String?, json: JSONObject?) {
            // Only error codes -50 and -42 fall back to the remote query, which then refreshes the
            // cache; any other error goes to the caller.
            if ((code == -50) || (code == -42)) {
              queryDevices(userName, queryAccountDevicesCallback)
            } else {
              queryAccountDevicesCallback.onError(code, message, json)
            }
          }
        }
    )
  }


  override fun removeDevice(
      userName: String,
      deviceId: String,
      removeDeviceCallback: AccountService.RemoveDeviceCallback
  ) {
    remoteDataSource.removeDevice(
        userName,
        deviceId,
        object : AccountService.RemoveDeviceCallback {
          // The remote reply is taken as the new device list and replaces the cached copy, just as
          // a remote query does.
          override fun onSuccess(json: JSONObject) {
            val deviceList = json.toString()
            localDataSource.saveDeviceList(deviceList)
            removeDeviceCallback.onSuccess(json)
          }

          override fun onFailure(code: Int) {
            removeDeviceCallback.onFailure(code)
          }

          override fun onError(code: Int, message: String?, json: JSONObject?) {
            removeDeviceCallback.onError(code, message, json)
          }
        }
    )
  }

  override fun getPassword(userName: String, getUserPasswordCallBack: AccountService.GetPasswordCallback) {
    remoteDataSource.getPassword(userName, GetPasswordCallbackProxy(getUserPasswordCallBack))
  }

  override fun getReferrer(refresh: Boolean, getReferrerCallBack: AccountService.GetReferrerCallback) {
    // Refresh true fetches remotely and caches the JSON text. False answers only from the local
    // store, and on a local error there is no remote fallback.
    if (refresh) {
      remoteDataSource.getReferrer(refresh, object : AccountService.GetReferrerCallback {
        override fun onSuccess(json: JSONObject) {
          val referrerList = json.toString()
          localDataSource.saveReferrerList(referrerList)
          getReferrerCallBack.onSuccess(json)
        }

        override fun onFailure(code: Int) {
          getReferrerCallBack.onFailure(code)
        }

        override fun onError(code: Int, message: String?, json: JSONObject?) {
          getReferrerCallBack.onError(code, message, json)
        }
      })
    } else {
      localDataSource.getReferrer(refresh, GetReferrerCallbackProxy(getReferrerCallBack))
    }
  }
}

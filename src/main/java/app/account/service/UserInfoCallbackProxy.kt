/*
 * Wraps the caller's callback for a local login. Success and failure pass straight through, but
 * any error calls owner.loginFromRemote with the same callback, so the caller gets the remote
 * result instead of the local error.
 */
package app.account.service

import app.account.model.DialogInfo
import app.user.info.UserInfo
import org.json.JSONObject

class UserInfoCallbackProxy(
    private val owner: AccountServiceImpl, private val callback: AccountService.UserInfoCallback
) : AccountService.UserInfoCallback {

  override fun onSuccess(userInfo: UserInfo, dialog: DialogInfo?) {
    callback.onSuccess(userInfo, dialog)
  }

  override fun onFailure(code: Int) {
    callback.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    owner.loginFromRemote(callback)
  }

}

/*
 * Wraps a UserInfoCallback so that a successful result is saved as the account before it is passed
 * on. Failures and errors pass straight through without touching storage.
 */
package app.account.service

import app.account.model.DialogInfo
import app.user.info.UserInfo
import org.json.JSONObject

/**
 * Forwarder that persists the account on success then delegates to the inner callback.
 */
class UserInfoForwarder(
    private val store: AccountServiceImpl,
    private val callback: AccountService.UserInfoCallback,
) : AccountService.UserInfoCallback {

    override fun onSuccess(userInfo: UserInfo, dialogInfo: DialogInfo?) {
        // The account is saved before forwarding, so the inner callback already finds it stored.
        store.localDataSource.setAccount(userInfo)
        callback.onSuccess(userInfo, dialogInfo)
    }

    override fun onFailure(code: Int) = callback.onFailure(code)

    override fun onError(code: Int, errorMessage: String?, details: JSONObject?) =
        callback.onError(code, errorMessage, details)
}

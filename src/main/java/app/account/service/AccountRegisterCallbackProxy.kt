/*
 * Wraps an AccountRegisterCallback and forwards success, failure and error unchanged to it;
 * AccountServiceImpl.register passes this wrapper to the remote source.
 */
package app.account.service

import org.json.JSONObject

class AccountRegisterCallbackProxy(val delegate: AccountService.AccountRegisterCallback) :
    AccountService.AccountRegisterCallback {
  override fun onSuccess(accountName: String) {
    delegate.onSuccess(accountName)
  }

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    delegate.onError(code, message, json)
  }
}

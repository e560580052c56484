/*
 * Wraps an AccountBindingCallback and forwards success, failure and error unchanged to it;
 * AccountServiceImpl.bindAccount passes this wrapper to the remote source.
 */
package app.account.service

import org.json.JSONObject

class AccountBindingCallbackProxy(val delegate: AccountService.AccountBindingCallback) :
    AccountService.AccountBindingCallback {

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    delegate.onError(code, message, json)
  }

  override fun onSuccess(accountName: String) {
    delegate.onSuccess(accountName)
  }
}

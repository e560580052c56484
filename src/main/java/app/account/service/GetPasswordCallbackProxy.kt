/*
 * Wraps a GetPasswordCallback and forwards success, failure and error unchanged to it;
 * AccountServiceImpl.getPassword passes it to the remote source.
 */
package app.account.service

import org.json.JSONObject

class GetPasswordCallbackProxy(val delegate: AccountService.GetPasswordCallback) :
    AccountService.GetPasswordCallback {

  override fun onSuccess(password: String) {
    delegate.onSuccess(password)
  }

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    delegate.onError(code, message, json)
  }
}

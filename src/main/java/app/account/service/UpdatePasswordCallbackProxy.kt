/*
 * Forwards success, failure and error unchanged to the wrapped UpdatePasswordCallback for the
 * remote updatePassword call.
 */
package app.account.service

import org.json.JSONObject

class UpdatePasswordCallbackProxy(val delegate: AccountService.UpdatePasswordCallback) :
    AccountService.UpdatePasswordCallback {

  override fun onSuccess() {
    delegate.onSuccess()
  }

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    delegate.onError(code, message, json)
  }
}

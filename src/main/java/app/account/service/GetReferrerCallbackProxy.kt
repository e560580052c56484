/*
 * Forwards success, failure and error unchanged to the wrapped GetReferrerCallback; getReferrer
 * uses it for local reads when refresh is false.
 */
package app.account.service

import org.json.JSONObject

class GetReferrerCallbackProxy(val delegate: AccountService.GetReferrerCallback) :
    AccountService.GetReferrerCallback {

  override fun onSuccess(json: JSONObject) {
    delegate.onSuccess(json)
  }

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onError(code: Int, message: String?, json: JSONObject?) {
    delegate.onError(code, message, json)
  }
}

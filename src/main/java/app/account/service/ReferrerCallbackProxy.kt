/*
 * Forwards failure, tip and success unchanged to the wrapped ReferrerCallback for the remote
 * checkReferrer call.
 */
package app.account.service

class ReferrerCallbackProxy(val delegate: AccountService.ReferrerCallback) :
    AccountService.ReferrerCallback {

  override fun onFailure(code: Int) {
    delegate.onFailure(code)
  }

  override fun onTip(code: Int, tipMsg: String?) {
    delegate.onTip(code, tipMsg)
  }

  override fun onSuccess(code: Int, tipMsg: String) {
    delegate.onSuccess(code, tipMsg)
  }

}

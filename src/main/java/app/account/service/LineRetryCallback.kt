/*
 * Wraps the caller's node-list callback during a remote fetch, and passes success and failure
 * through unchanged.
 */
package app.account.service

import app.account.model.DialogInfo
import app.lineselect.model.LineBean
import org.json.JSONObject

class LineRetryCallback(
    private val manager: LineManager,
    private val callback: LineStore.LineCallback,
    private val token: String?,
) : LineStore.LineCallback {

    override fun onSuccess(lineBean: LineBean, pendingDialog: DialogInfo?) =
        callback.onSuccess(lineBean, pendingDialog)

    override fun onFailure(code: Int) = callback.onFailure(code)

    /**
     * A null message fails the equals check and is forwarded. Only "304" reroutes to
     * LineManager.fetchLines with the same token and callback, which answers from the local cache.
     */
    override fun onError(code: Int, errorMessage: String?, details: JSONObject?) {
        // On "304" fall back to the locally cached list
        if (errorMessage.equals("304")) {
            manager.fetchLines(token, callback)
        } else {
            callback.onError(code, errorMessage, details)
        }
    }
}

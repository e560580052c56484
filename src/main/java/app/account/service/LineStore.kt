package app.account.service

import app.account.model.DialogInfo
import app.lineselect.model.LineBean
import org.json.JSONObject

/**
 * Persists node-list payloads.
 */
interface LineStore {
    /**
     * Store the node-list JSON string.
     */
    fun save(json: String)

    /**
     * Fetch the node list newer than version; only the remote source (NodeListFetcher) serves it.
     */
    fun fetchNodeList(version: String?, callBack: LineCallback): Unit = throw IllegalAccessError()

    /**
     * Results of a node-list request. onError carries a code, an optional message and optional
     * JSON details.
     */
    interface LineCallback {
        fun onSuccess(lineBean: LineBean, pendingDialog: DialogInfo?)

        fun onFailure(code: Int)

        fun onError(code: Int, errorMessage: String?, details: JSONObject?)
    }
}

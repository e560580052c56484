/*
 * Requests the node list from the api agent, groups the returned ips by country into a LineBean,
 * and reports the outcome through a LineStore.LineCallback. fetchNodeList sends a GET request that
 * carries the caller's version, and the agent's asynchronous callback does all the parsing. That
 * callback maps each transport error kind to a code, turns a 200 reply into country groups, caches
 * the reply JSON through LineCache and passes along an optional DialogInfo. Failures end in
 * onError, or in onFailure when the account has changed, with codes such as -10, -12 or -13 or a
 * status taken from the body.
 */
package account.remote

import android.app.Application
import android.text.TextUtils
import android.util.Pair
import app.account.model.DialogInfo
import app.account.service.LineStore
import app.account.storage.AccountStore
import app.account.storage.LineCache
import app.core.util.FileLogger
import app.lineselect.model.LineBean
import app.user.info.UserInfo
import falconapi.ApiResult
import falconapi.AsyncCallback
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Implements LineStore only to fetch; storing is done by the LineCache instance held in nodeStore.
 */
class NodeListFetcher : LineStore {

    /**
     * Receives the reply JSON after a successful fetch; the data is kept by this store's save, not
     * by this class's own save.
     */
    private val nodeStore: LineStore? = LineCache.getInstance()
    /**
     * Used only when the server reports a changed account, to persist the new gid and rid.
     */
    private val infoStore: AccountStore? = AccountStore.getInstance()



    /**
     * The result arrives through callBack, which is also called with -10 when the agent is
     * missing, when the call returns null or when building the request throws.
     */
    override fun fetchNodeList(version: String?, callBack: LineStore.LineCallback) {
        FileLogger.enqueue("NodeList Version: $version")
        try {
            // The version goes into a nested object that is sent as text in the request's body
            // field, so a version of 3 is sent as the string {"version":"3"}.
            val body = JSONObject()
            body.put("version", version)
            val json = JSONObject()
            json.put("method", "GET")
            json.put("classify", "general")
            json.put("uri", "android30/nodes")
            json.put("body", body.toString())

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("node apiAgent is null")
                callBack.onError(-10, null, null)
                return
            }
            // The anonymous callback does all the parsing, and callApi's return value only shows
            // whether the request was issued.
            val nodeApi = apiAgent.callApi(json.toString(), object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    if (result == null) {
                        callBack.onError(-10, null, null)
                        return
                    }
                    // The code is logged with the error kind and the raw body before any
                    // branching.
                    val statusCode = result.code.toInt()
                    val data = result.body
                    val error = result.error
                    FileLogger.enqueue(
                        "nodelist: " + error
                                + " " + statusCode
                                + " " + "body: " + data
                    )
                    // For an unsuccessful result the error kind picks the code: server gives -13,
                    // network -12, changed a body status through onFailure, params a body status,
                    // and any other kind -10. The default message is the toast_error_api text
                    // formatted with statusCode.
                    if (!result.isSuccessful) {
                        try {
                            val application: Application = LetsApplication.instance!!
                            val apiErrorFormat = application.getString(R.string.toast_error_api)
                            var message = String.format(apiErrorFormat, statusCode)
                            if (error.equals("server", ignoreCase = true)) {
                                // A server error prefers the body's error text, which is empty
                                // when the body has no such field.
                                if (!TextUtils.isEmpty(data)) {
                                    message = JSONObject(data).optString("error")
                                }
                                callBack.onError(-13, message, null)
                                return
                            } else if (error.equals("network", ignoreCase = true)) {
                                message = LetsApplication.instance!!.getString(R.string.toast_net_error)
                                callBack.onError(-12, message, null)
                                return
                            } else if (error.equals("changed", ignoreCase = true)) {
                                // A changed account stores the body's gid and rid before reporting
                                // the body's status through onFailure instead of onError.
                                val js = JSONObject(data)
                                val status = js.optInt("status")
                                val userInfo = UserInfo()
                                userInfo.gearId = js.optString("gid")
                                userInfo.regId = js.optString("rid")
                                infoStore!!.saveAccountIds(userInfo)
                                callBack.onFailure(status)
                                return
                            } else if (error.equals("params", ignoreCase = true)) {
                                val js = JSONObject(data)
                                val status = js.optInt("status")
                                message = js.optString("error")
                                callBack.onError(status, message, null)
                                return
                            } else {
                                callBack.onError(-10, message, null)
                                return
                            }
                        } catch (e: Exception) {
                            // Any exception in this branch, such as an unparsable body, collapses
                            // to -10 with no message.
                            callBack.onError(-10, null, null)
                            return
                        }
                    }
                    // Only a 200 is parsed; any other code on a successful result goes to onError
                    // with errorMsg.
                    if (statusCode == 200) {
                        try {
                            val jsonObject = JSONObject(data)
                            val status = jsonObject.optInt("status")
                            val bodyError = jsonObject.optString("error")
                            val nodeBean = LineBean()
                            // A nonzero body status is returned to the caller along with the whole
                            // parsed reply.
                            if (status != 0) {
                                callBack.onError(status, bodyError, jsonObject)
                                return
                            }
                            val version = jsonObject.optString("version", "")
                            val listArray = jsonObject.optJSONArray("list")
                            // A missing or empty list is reported as an error even though status
                            // is 0.
                            if (listArray == null || listArray.length() == 0) {
                                callBack.onError(status, null, jsonObject)
                                return
                            }
                            // Groups ips by country in order of first appearance, so US:a, JP:b,
                            // US:c gives [(US,[a,c]), (JP,[b])].
                            val nodes: MutableList<kotlin.Pair<String, MutableList<String>>> =
                                ArrayList()
                            for (i in 0 until listArray.length()) {
                                val node: MutableList<String> = ArrayList()
                                val `object` = listArray.optJSONObject(i)
                                val ip = `object`.optString("ip")
                                val country = `object`.optString("country")
                                // A new country starts a fresh list holding its first ip, and a
                                // repeated country appends to its existing group.
                                if (nodes.size == 0) {
                                    node.add(ip)
                                    nodes.add(kotlin.Pair(country, node))
                                } else {
                                    val countryList: MutableList<String> = ArrayList()
                                    for (p in nodes) {
                                        countryList.add(p.first)
                                    }
                                    if (countryList.contains(country)) {
                                        for (p in nodes) {
                                            if (country == p.first) {
                                                p.second.add(ip)
                                            }
                                        }
                                    } else {
                                        node.add(ip)
                                        nodes.add(kotlin.Pair(country, node))
                                    }
                                }
                                // name is set on each pass to the same reply version, and ips
                                // collects every ip in reply order, so the example above gives
                                // [a,b,c].
                                nodeBean.name = version
                                nodeBean.ips.add(ip)
                            }
                            // the "00" group comes first and holds every ip
                            nodeBean.nodes.add(0, kotlin.Pair("00", nodeBean.ips))
                            nodeBean.nodes.addAll(nodes)

                            // status is removed before caching, so the stored JSON keeps version,
                            // list and any dialog but not the status.
                            jsonObject.remove("status")
                            nodeStore!!.save(jsonObject.toString())
                            var dialogInfo: DialogInfo? = null
                            // The dialog is optional, and its buttons become text and url pairs in
                            // array order.
                            if (jsonObject.has("dialog")) {
                                try {
                                    val dialogJson = jsonObject.getJSONObject("dialog")
                                    val dialogText = dialogJson.optString("desc")
                                    val dialogStyle = dialogJson.optInt("icon")
                                    val dialogOptArray = dialogJson.optJSONArray("buttons")
                                    val dialogOptions: MutableList<Pair<String, String>> = ArrayList()
                                    if (dialogOptArray != null) {
                                        var index = 0
                                        val length = dialogOptArray.length()
                                        while (index < length) {
                                            val option = dialogOptArray.optJSONObject(index)
                                            val optionName = option.optString("text")
                                            val optionUrl = option.optString("url")
                                            dialogOptions.add( Pair(optionName, optionUrl))
                                            index++
                                        }
                                    }
                                    dialogInfo = DialogInfo(dialogStyle, dialogText, dialogOptions)
                                } catch (e: JSONException) {
                                    // a malformed dialog is skipped
                                }
                            }
                            // dialogInfo stays null when the reply has no dialog or parsing the
                            // dialog threw JSONException.
                            callBack.onSuccess(nodeBean, dialogInfo)
                        } catch (e: Exception) {
                            // Other exceptions while parsing report the HTTP code with the
                            // exception message.
                            callBack.onError(statusCode, e.message, null)
                        }
                    } else {
                        callBack.onError(statusCode, result.errorMsg, null)
                    }
                }
            })
            // A null return means the request was not issued, so the caller gets -10 here.
            if (nodeApi == null) {
                FileLogger.enqueue("nodeApi: $nodeApi")
                callBack.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onError(-10, null, null)
        }
    }

    /**
     * Always throws, because this class only fetches and saving goes through nodeStore.
     */
    override fun save(json: String) {
        throw IllegalAccessError()
    }

    companion object {
        private var instance: NodeListFetcher? = null
        /**
         * Creates the instance lazily and checks again inside the class lock, so concurrent first
         * calls build only one object.
         */
        fun getInstance(): NodeListFetcher? {
            if (instance == null) {
                synchronized(NodeListFetcher::class.java) {
                    if (instance == null) {
                        instance = NodeListFetcher()
                    }
                }
            }
            return instance
        }
    }


}

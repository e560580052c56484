/*
 * Asks the api agent for the app upgrade details and reports them through a
 * SettingsProvider.SettingsCallback. requestSettings sends a GET request with no body, and the
 * asynchronous callback sorts unsuccessful results by error kind. Those go to onServerError,
 * except a changed account, which saves the new ids and then goes to onError. A successful result
 * whose body status is 0 becomes an AccountInfo plus an optional DialogInfo passed to onSuccess,
 * and every non-null result is destroyed once it has been handled.
 */
package account.remote

import android.app.Application
import android.text.TextUtils
import android.util.Pair
import app.account.model.DialogInfo
import app.account.service.SettingsProvider
import app.account.storage.AccountStore
import app.core.util.FileLogger
import app.user.info.AccountInfo
import app.user.info.UserInfo
import falconapi.ApiResult
import falconapi.AsyncCallback
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Keeps no upgrade data of its own; the only state is the account store.
 */
class UpgradeChecker : SettingsProvider {

    /**
     * Written to only when the server reports a changed account.
     */
    private val infoStore: AccountStore? = AccountStore.getInstance()



    /**
     * Unlike the node fetch, no version is sent, and the reply is parsed for any successful result
     * whatever its HTTP code.
     */
    override fun requestSettings(callBack: SettingsProvider.SettingsCallback) {
        try {

            val json = JSONObject()
            json.put("method", "GET")
            json.put("classify", "general")
            json.put("uri", "android30/app/upgrade")

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiagent is null")
                callBack.onServerError(-10, null, null)
                return
            }
            val upgradeResult = apiAgent.callApi(json.toString(), object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    if (result == null) {
                        callBack.onServerError(-10, null, null)
                        return
                    }
                    // The error codes below follow the node list fetch: -13 for server, -12 for
                    // network, and -10 for unknown kinds or exceptions.
                    val statusCode = result.code.toInt()
                    val data = result.body
                    val errorType = result.error
                    FileLogger.enqueue(
                        "upgrade " + errorType
                                + " ; " + statusCode
                                + " ; " + data
                    )
                    if (!result.isSuccessful) {
                        try {
                            val application: Application = LetsApplication.instance!!
                            var message: String
                            val apiErrorFormat: String = application.getString(R.string.toast_error_api)
                            message = String.format(apiErrorFormat, statusCode)
                            // A server error replaces the formatted default message with the
                            // body's error text when a body is present.
                            if (errorType.equals("server", ignoreCase = true)) {
                                if (!TextUtils.isEmpty(data)) {
                                    message = JSONObject(data).optString("error")
                                }
                                callBack.onServerError(-13, message, null)
                            } else if (errorType.equals("network", ignoreCase = true)) {
                                message = LetsApplication.instance!!.getString(R.string.toast_net_error)
                                callBack.onServerError(-12, message, null)
                            } else if (errorType.equals("changed", ignoreCase = true)) {
                                // A changed account saves the body's gid and rid, then reports the
                                // body status through onError rather than onServerError.
                                val jsonObject = JSONObject(data)
                                val status = jsonObject.optInt("status")
                                val userInfo = UserInfo()
                                userInfo.gearId = jsonObject.optString("gid")
                                userInfo.regId = jsonObject.optString("rid")
                                infoStore!!.saveAccountIds(userInfo)
                                callBack.onError(status)
                            } else if (errorType.equals("params", ignoreCase = true)) {
                                // A params error passes on the body's own status and error text.
                                val jsonObject = JSONObject(data)
                                val status = jsonObject.optInt("status")
                                message = jsonObject.optString("error")
                                callBack.onServerError(status, message, null)
                            } else {
                                callBack.onServerError(-10, message, null)
                            }
                        } catch (e: Exception) {
                            // Parse failures or a missing application instance end here with -10
                            // and no message.
                            callBack.onServerError(-10, null, null)
                        }
                    } else {
                        try {
                            // Reached for every successful result; a nonzero body status returns
                            // the parsed reply through onServerError.
                            val jsonObject = JSONObject(data)
                            val status = jsonObject.optInt("status")
                            val error = jsonObject.optString("error")
                            if (status == 0) {
                                val app = AccountInfo()
                                // desc fills message, and the md5 value is kept in fileName.
                                app.version = jsonObject.optString("version")
                                app.message = jsonObject.optString("desc")
                                app.title = jsonObject.optString("title")
                                app.url = jsonObject.optString("url")
                                jsonObject.optLong("size")
                                app.fileName = jsonObject.optString("md5")
                                var dialogInfo: DialogInfo? = null
                                if (jsonObject.has("dialog")) {
                                    try {
                                        // getJSONObject throws when the dialog or a button entry
                                        // is not an object, and the JSONException catch then
                                        // leaves dialogInfo null.
                                        val dialogJson = jsonObject.getJSONObject("dialog")
                                        val dialogText = dialogJson.optString("desc")
                                        val dialogStyle = dialogJson.optInt("icon")
                                        val dialogOptArray = dialogJson.optJSONArray("buttons")
                                        val dialogOptions: MutableList<Pair<String, String>> = ArrayList()
                                        if (dialogOptArray != null) {
                                            var index = 0
                                            val length = dialogOptArray.length()
                                            while (index < length) {
                                                val option = dialogOptArray.getJSONObject(index)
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
                                callBack.onSuccess(app, dialogInfo)
                            } else {
                                callBack.onServerError(status, error, jsonObject)
                            }
                        } catch (e: Exception) {
                            // Other exceptions while parsing give -10 with the exception message.
                            callBack.onServerError(-10, e.message, null)
                        }
                    }
                    // Runs after every branch for a non-null result, so the body is read before
                    // the result is released; a null result returns earlier and is not destroyed.
                    result.destroy()
                }
            })
            FileLogger.enqueue("upgradeResult:$upgradeResult")
            // A null return means the request was not issued, so the caller gets -10.
            if (upgradeResult == null) {
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onServerError(-10, null, null)
        }
    }



    companion object {
        private var instance: UpgradeChecker? = null
        /**
         * Creates the instance lazily and checks again inside the class lock, so concurrent first
         * calls build only one object.
         */
        fun getInstance(): UpgradeChecker? {
            if (instance == null) {
                synchronized(UpgradeChecker::class.java) {
                    if (instance == null) {
                        instance = UpgradeChecker()
                    }
                }
            }
            return instance
        }
    }
}

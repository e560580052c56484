/*
 * Turns the result of an asynchronous login request into calls on an
 * AccountService.BindDeviceCallback. A successful HTTP result is parsed as JSON. Status 0 or 1
 * builds a UserInfo, stores gid and rid on the application instance and reports onSuccess with an
 * optional DialogInfo; any other status goes to onError. An unsuccessful result is routed by its
 * error type to onError or onFailure. The ApiResult is destroyed once handled.
 */
package account.remote

import android.text.TextUtils
import android.util.Pair
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.config.AppConfig
import app.user.info.UserInfo
import app.core.util.FileLogger
import falconapi.ApiResult
import falconapi.AsyncCallback
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

class LoginRequestCallback(val callback: AccountService.BindDeviceCallback) : AsyncCallback {

    override fun callback(apiResult: ApiResult?) {
        apiResult?.apply {
            val responseCode = code.toInt()
            val body = apiResult.body
            val errType = apiResult.error
            FileLogger.enqueue("login device type: $errType $responseCode body: $body")
            // Any exception thrown inside either try below, such as JSONObject rejecting a
            // non-JSON body, is reported as code -10.
            if (apiResult.isSuccessful) {
                try {
                    val json = JSONObject(body)
                    val status = json.optInt("status")
                    val msg = json.optString("error")
                    if (status == 1 || status == 0) {
                        val userInfo = UserInfo()
                        val gid = json.optString("gid")
                        userInfo.gearId = gid
                        // toLong() throws on a blank or non-numeric id, which ends in the -10
                        // catch; gid is stored before rid is parsed, so a bad rid leaves the new
                        // gid already set.
                        LetsApplication.instance!!.setGid(gid.toLong())
                        val rid = json.optString("rid")
                        userInfo.regId = rid
                        LetsApplication.instance!!.setRid(rid.toLong())

                        userInfo.name = json.optString("username")
                        userInfo.expiresAt = json.optLong("edate")
                        val levelStr = json.optString("level")
                        // Level names match case-insensitively: "Platinum" gives 3, "standard"
                        // gives 2, and any other or missing value gives AppConfig.ZERO.
                        if (levelStr.equals("platinum", ignoreCase = true)) {
                            userInfo.level = 3
                        } else if (levelStr.equals("standard", ignoreCase = true)) {
                            userInfo.level = 2
                        } else {
                            userInfo.level = AppConfig.ZERO.toLong()
                        }


                        // decode dialog
                        var dialog: DialogInfo? = null
                        // A malformed dialog object is swallowed by the inner catch, leaving
                        // dialog null while the login still succeeds.
                        if (json.has("dialog")) {
                            try {
                                val dialogObject = json.getJSONObject("dialog")
                                val desc = dialogObject.optString("desc")
                                val icon = dialogObject.optInt("icon")
                                // buttons
                                val buttons = dialogObject.optJSONArray("buttons")
                                val buttonList: MutableList<Pair<String, String>> =
                                    java.util.ArrayList()
                                if (buttons != null) {
                                    val length = buttons.length()
                                    for (i in 0 until length) {
                                        val btncObject = buttons.optJSONObject(i)
                                        val  txt = btncObject.optString("text")
                                        val url = btncObject.optString("url")
                                        buttonList.add(
                                            Pair(txt, url)
                                        )
                                    }
                                }
                                dialog = DialogInfo(icon, desc, buttonList)
                            } catch (ignore: JSONException) {
                            }
                        }
                        // msg is the body's error field even on success, an empty string when
                        // absent because optString defaults to one.
                        callback.onSuccess(status, userInfo, msg, dialog)
                    } else {
                        // login failed with a status other than 0 or 1
                        callback.onError(status, msg, json)

                    }
                } catch (e: Exception) {
                    callback.onError(-10, null, null)
                }
            } else {// request login api error
                try {
                    // The default message is toast_error_api formatted with the HTTP responseCode;
                    // it is used when a server error has an empty body and in the final fallback.
                    var error = LetsApplication.instance!!.getString(R.string.toast_error_api)
                    error = String.format(error, responseCode)
                    // For a server error with a body, the body's error field replaces the default
                    // message.
                    if (errType.equals("server", ignoreCase = true)) {
                        if (!TextUtils.isEmpty(body)) {
                            val errorObject = JSONObject(body)
                            error = errorObject.optString("error")
                        }
                        callback.onError(responseCode, error, null)
                    } else {
                        if (errType.equals("network", ignoreCase = true)) {
                            // Network errors and the unkonw type below both report -15 with no
                            // message.
                            callback.onError(-15, null, null)
                        } else  if (errType.equals("changed", ignoreCase = true))  {
                            // Only the body's status reaches onFailure; an empty body makes
                            // JSONObject throw, giving -10.
                            val errorObject = JSONObject(body)
                            val status = errorObject.optInt("status")
                            callback.onFailure(status)
                        } else if (errType.equals("params", ignoreCase = true)) {
                            // The body's own status and error text are reported here rather than
                            // the HTTP code.
                            val errorObject = JSONObject(body)
                            val status = errorObject.optInt("status")
                            val msg = errorObject.optString("error")
                            // fire login callback failed
                            callback.onError(status, msg, null)
                        } else if (errType.equals("unkonw", ignoreCase = true)) {
                            callback.onError(-15, null, null)
                        } else {
                            callback.onError(responseCode, error, null)
                        }

                    }
                } catch (e: Exception) {
                    callback.onError(-10, null, null)
                }
            }
            // Runs after either branch, including after its catch, so the result is released once
            // handled.
            this.destroy()
        }
        // A null result skips the apply block and is reported with the same -10 used for parse
        // failures.
        if (apiResult == null) {
            callback.onError(-10, null, null)
        }
    }
}

/*
 * Carries out account, device, referrer and log operations against the remote API by wrapping each
 * one in a JSON request descriptor and handing it to the application's shared apiAgent. The
 * descriptor holds an HTTP method, a classify tag, a uri and an optional body serialized to a
 * string, and the asynchronous ApiResult is then mapped onto the caller's callback. Apart from
 * bindDevice, which hands its response to LoginRequestCallback, the handlers follow nearly one
 * pattern. On a successful result the JSON "status" chooses between success and an error carrying
 * that status; on a failed result the error type string chooses between -13 (server), -12
 * (network), a passed-through status (params) or -10. A "changed" failure first writes the
 * returned gid and rid into AccountStore, and login runs AccountStore's own login before fetching
 * the device record that builds the UserInfo and fills HostApiCache.
 */
package account.remote

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Pair
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.account.service.AccountService.AccountBindingCallback
import app.account.service.AccountService.AccountRegisterCallback
import app.account.service.AccountService.BindDeviceCallback
import app.account.service.AccountService.DeviceQueryCallback
import app.account.service.AccountService.GetPasswordCallback
import app.account.service.AccountService.GetReferrerCallback
import app.account.service.AccountService.LogCallback
import app.account.service.AccountService.ReferrerCallback
import app.account.service.AccountService.RemoveDeviceCallback
import app.account.service.AccountService.UpdatePasswordCallback
import app.account.service.AccountService.UserInfoCallback
import app.account.storage.AccountStore
import app.account.storage.HostApiCache
import app.config.AppConfig
import app.core.util.DeviceInfo
import app.core.util.FileLogger
import app.nodeline.usecase.DeviceInfoUseCase
import app.nodeline.usecase.ToastErrorCallback
import app.user.info.UserInfo
import com.google.firebase.analytics.FirebaseAnalytics
import falconapi.ApiResult
import falconapi.AsyncCallback
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Singleton implementation of AccountService, reached only through getInstance because the
 * constructor is private. Each request method checks LetsApplication.apiAgent itself and reports
 * -10 when it is missing, so the client can be created before the agent exists but can only send
 * once it is set.
 */
class AccountApiClient private constructor() : AccountService {

    /**
     * Account storage shared by every response handler here: "changed" failures, bindAccount and
     * register write new ids into it, and checkReferrer reads and writes stats. Each use applies
     * !!, so a null instance turns into an exception inside the surrounding try and is reported as
     * a -10 error.
     */
    private val accountCache = AccountStore.getInstance()
    /**
     * Written only by the device request inside login, which stores the raw "host" object as a
     * string.
     */
    private val hostApiCache = HostApiCache.getInstance()
    /**
     * Query string appended to the login device request, built once when the instance is
     * constructed and reused for every later login. With a brand of "B" and a model of "SM-G991B"
     * it reads "brand=B&&type=SM-G991B"; the double ampersand is part of the sent text.
     */
    private val deviceInfo = "brand=" + DeviceInfo().brand + "&&type=" +
            try {
                // Build.MODEL is checked for null before use; a null model is sent as the literal
                // text "null".
                val model = Build.MODEL
                if (model != null) {
                    // Newlines are stripped first so a model value cannot break the query string
                    // across lines.
                    var type = model.replace("\n", "")
                    // Percent-encode the model name once it holds control or non-ASCII characters
                    for (i in type.indices) {
                        val chat = type[i]
                        // Everything at or below the space character and everything at or above
                        // DEL triggers encoding, and the loop stops at the first such character.
                        // For example, "Pixel 7" trips the check on its space, and URLEncoder
                        // turns it into "Pixel+7", while "SM-G991B" passes through unchanged.
                        if (chat <= ' ' || chat >= '\u007F') {
                            type = URLEncoder.encode(model, "UTF-8")
                            break
                        }
                    }
                    // Any exception while reading or encoding the model, such as an encoding
                    // failure, makes the whole type fall back to "UnknownModel" rather than
                    // aborting construction.
                    type
                } else {
                    "null"
                }
            } catch (e: Exception) {
                "UnknownModel"
            }

    /**
     * Always throws IllegalAccessError, so the account cannot be set through this client; code
     * holding an AccountService of this type must not call it.
     */
    override fun setAccount(account: UserInfo) {
        throw IllegalAccessError()
    }

    /**
     * Always throws IllegalAccessError; device lists are not saved through this client.
     */
    override fun saveDeviceList(deviceListInfo: String) {
        throw IllegalAccessError()
    }

    /**
     * Always throws IllegalAccessError; referrer lists are not saved through this client.
     */
    override fun saveReferrerList(referrerList: String) {
        throw IllegalAccessError()
    }

    /**
     * Logs in through two chained steps. AccountStore.login runs first, and only its onSuccess
     * sends the device request whose answer builds the UserInfo handed to the caller. Store
     * failures are passed on unchanged, while store errors are replaced by a fixed -40 code.
     */
    override fun login(callback: UserInfoCallback) {
        val userInfoCallback = object : UserInfoCallback {
            // The retUserInfo and dialogInfo given by the store step are not read; the values
            // delivered to the caller come entirely from the device response parsed below.
            override fun onSuccess(retUserInfo: UserInfo, dialogInfo: DialogInfo?) {
                try {
                    // The uri is the device path plus the prebuilt query, e.g.
                    // "android30/device?brand=B&&type=Pixel+7", sent as a GET in the general
                    // classify.
                    val uri = "android30/device?$deviceInfo"
                    val apiParamData = JSONObject()
                    apiParamData.put("method", "GET")
                    apiParamData.put("classify", "general")
                    apiParamData.put("uri", uri)
                    // Without an api agent nothing can be sent, so the failure is written to the
                    // file log and reported as -10 with no message.
                    if (LetsApplication.apiAgent == null) {
                        FileLogger.enqueue("api agent is null")
                        callback.onError(-10, null, null)
                        return
                    }
                    // callApi takes the descriptor as a JSON string and answers later through the
                    // AsyncCallback; its own return value is only checked for null once the call
                    // has been made.
                    val callResult: ApiResult? = LetsApplication.apiAgent!!
                        .callApi(apiParamData.toString(), object : AsyncCallback {
                            override fun callback(result: ApiResult?) {
                                // run on the nullable result means a null ApiResult skips all
                                // handling and falls to the elvis branch, which reports -10.
                                result?.run {
                                    // Code, error type and body are pulled out once and logged
                                    // together, so every response, successful or not, leaves one
                                    // file log entry with its full body.
                                    val resultCode = code.toInt()
                                    val resultMsg = body
                                    val errorMsg = error
                                    FileLogger.enqueue("info: $errorMsg $resultCode body: $resultMsg")
                                    // isSuccessful splits HTTP-level success from failure; even a
                                    // successful result can still carry a nonzero JSON status
                                    // handled below.
                                    if (isSuccessful) {
                                        // The inner run gives the parsing steps a label to leave
                                        // early: return@run exits only this block, so
                                        // result.destroy() after it still runs on every path.
                                        run {
                                            lateinit var resJson: JSONObject
                                            try {
                                                // A body that is not valid JSON ends parsing here
                                                // with -10 and no message; lateinit lets resJson be
                                                // declared before the try and used after it.
                                                resJson = JSONObject(resultMsg)
                                            } catch (e: Exception) {
                                                callback.onError(-10, null, null)
                                                return@run
                                            }
                                            try {
                                                val errcode = resJson.optInt("status")
                                                val errmsg = resJson.optString("error")
                                                // A nonzero status is passed through with the
                                                // server's "error" text and the whole JSON object,
                                                // so the caller sees the server's own code rather
                                                // than -10.
                                                if (errcode != 0) {
                                                    callback.onError(errcode, errmsg, resJson)
                                                    return@run
                                                }
                                                // The "domain" object is optional; without it, or
                                                // without its "help" key, externalLink becomes an
                                                // empty string, since optString also yields "" for a
                                                // missing key.
                                                val domainJson = resJson.optJSONObject("domain")
                                                val userInfo = UserInfo().apply {
                                                    gearId = resJson.optString("gid")
                                                    regId = resJson.optString("rid")
                                                    name = resJson.optString("name")
                                                    expiresAt = resJson.optLong("edate")
                                                    externalLink = domainJson?.optString("help") ?: ""
                                                    val levelName = resJson.optString("level")
                                                    // Level names are matched ignoring case: "Platinum"
                                                    // gives 3 and "standard" gives 2, and any other
                                                    // value, including a missing one, gives
                                                    // AppConfig.ZERO, converted to Long for the UserInfo
                                                    // field.
                                                    level = when {
                                                        levelName.equals("platinum", true) -> 3
                                                        levelName.equals("standard", true) -> 2
                                                        else -> AppConfig.ZERO
                                                    }.toLong()
                                                }

                                                // previous_level defaults to 0 when absent and is
                                                // written asynchronously with apply() into the
                                                // "Lets_events" preferences under
                                                // user_previous_level, overwriting any earlier
                                                // value.
                                                val previousLevel = resJson.optInt("previous_level")
                                                LetsApplication.instance!!
                                                    .getSharedPreferences(
                                                        "Lets_events",
                                                        Context.MODE_PRIVATE
                                                    )
                                                    .edit()
                                                    .putInt("user_previous_level", previousLevel)
                                                    .apply()

                                                // The analytics "Purchase" property is only ever set
                                                // to "clientpay" here, never cleared, so a later
                                                // false value leaves an earlier property in place;
                                                // the had_purchased preference below is written on
                                                // every login, true or false.
                                                val hadPurchased = resJson.optBoolean("purchased")
                                                if (hadPurchased) {
                                                    FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                                        .setUserProperty("Purchase", "clientpay")
                                                }

                                                var dialogInfo: DialogInfo? = null
                                                // LetsApplication.instance is dereferenced with !!;
                                                // if it is null the exception reaches the outer
                                                // catch and the login reports -10.
                                                LetsApplication.instance!!.let {
                                                    it.getSharedPreferences(
                                                        "Lets_events",
                                                        Context.MODE_PRIVATE
                                                    )
                                                        .edit()
                                                        .putBoolean("had_purchased", hadPurchased)
                                                        .apply()
                                                    try {
                                                        // A "dialog" object becomes a DialogInfo made of its
                                                        // icon number, its description and a list of (text,
                                                        // url) pairs, one per button. For example, buttons
                                                        // [{"text":"OK","url":"u"}] yield the single pair
                                                        // ("OK", "u"), and a missing buttons array yields an
                                                        // empty list.
                                                        if (resJson.has("dialog")) {
                                                            val dialogJson = resJson.getJSONObject("dialog")
                                                            val dialogDesc = dialogJson.optString("desc")
                                                            val dialogIcon = dialogJson.optInt("icon")
                                                            val dialogBtns = dialogJson.optJSONArray("buttons")
                                                            val dialogList = arrayListOf<Pair<String, String>>()
                                                            dialogBtns?.let {
                                                                for (i in 0 until dialogBtns.length()) {
                                                                    val btn = dialogBtns.getJSONObject(i)
                                                                    dialogList.add(Pair(btn.optString("text"), btn.optString("url")))
                                                                }
                                                            }
                                                            dialogInfo = DialogInfo(dialogIcon, dialogDesc, dialogList)
                                                        }
                                                    } catch (e: JSONException) {
                                                        // getJSONObject throws JSONException when "dialog"
                                                        // or a button entry is not an object; in that case
                                                        // the login still succeeds, just without a dialog.
                                                        dialogInfo = null
                                                    }
                                                }
                                                // The caller receives the user and dialog before the
                                                // analytics properties and the host cache are
                                                // updated, so code reacting to onSuccess cannot
                                                // count on those being set yet.
                                                callback.onSuccess(userInfo, dialogInfo)
                                                LetsApplication.instance!!.let {
                                                    // Reverse of the level mapping, used only for the
                                                    // analytics "Services" property: AppConfig.ZERO
                                                    // reports "expired", 2 "standard", 3 "platinum", and
                                                    // any other level sends a null value.
                                                    val levelStr = when (userInfo.level.toInt()) {
                                                        AppConfig.ZERO -> "expired"
                                                        2 -> "standard"
                                                        3 -> "platinum"
                                                        else -> null
                                                    }
                                                    FirebaseAnalytics.getInstance(it).setUserProperty("Services", levelStr)
                                                    // Analytics for the "Invitee" property run only when
                                                    // the response has an "inviter" object; missing
                                                    // booleans count as false and a missing inviter id
                                                    // as 0.
                                                    resJson.optJSONObject("inviter")?.let { inviter ->
                                                        val official = inviter.optBoolean("official")
                                                        val extended = inviter.optBoolean("extended")
                                                        val earning = inviter.optBoolean("earning")
                                                        val inviterId = inviter.optInt("inviter")
                                                        // These checks are independent ifs, not a chain, so
                                                        // when several hold, the last write wins. For
                                                        // example, official true, extended false and earning
                                                        // true first writes "official" and then
                                                        // "official_earning". Not official, inviter 57,
                                                        // extended true and earning false matches only the
                                                        // check that writes "invited_extend".
                                                        if (!official && inviterId == 0 && !extended) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "none"
                                                            )
                                                        }
                                                        if (official && !extended) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "official"
                                                            )
                                                        }
                                                        if (!official && inviterId > 0 && !extended) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "invited"
                                                            )
                                                        }
                                                        if (!official && inviterId == 0 && extended && !earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "extend"
                                                            )
                                                        }
                                                        if (official && extended && !earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "official_extend"
                                                            )
                                                        }
                                                        // Any official inviter with earning set ends as
                                                        // "official_earning", whatever the extended flag,
                                                        // because this check comes after both earlier
                                                        // official checks.
                                                        if (official && earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "official_earning"
                                                            )
                                                        }
                                                        if (!official && inviterId > 0 && extended && !earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "invited_extend"
                                                            )
                                                        }
                                                        if (!official && inviterId > 0 && earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "invited_earning"
                                                            )
                                                        }
                                                        // With no official inviter and inviter id 0, earning
                                                        // wins over "none" and "extend", since this is the
                                                        // last check to run for that case.
                                                        if (!official && inviterId == 0 && earning) {
                                                            FirebaseAnalytics.getInstance(it).setUserProperty(
                                                                "Invitee",
                                                                "extend_earning"
                                                            )
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                // Any exception during parsing, preferences or
                                                // analytics reaches this catch and ends handling
                                                // with -10; the host step that follows is then
                                                // skipped because return@run leaves the block.
                                                callback.onError(-10, null, null)
                                                return@run
                                            }
                                            // Host data is cached last and on its own: a missing
                                            // "host" object leaves the cache untouched, and any
                                            // failure while storing is swallowed so it cannot
                                            // change the outcome already reported.
                                            try {
                                                val hostJson = resJson.optJSONObject("host")
                                                hostJson ?: return@run
                                                hostJson.optString("social_hosts")
                                                // The whole host object is stored as a JSON string,
                                                // replacing whatever HostApiCache held before.
                                                hostApiCache!!.put(hostJson.toString())
                                            } catch (e: Exception) {
                                            }
                                        }
                                    } else {
                                        // Failed results are sorted by the error type string,
                                        // compared ignoring case; any exception while doing so,
                                        // such as a body that is not JSON, becomes -10 with no
                                        // message.
                                        try {
                                            // The default message fills the toast_error_api
                                            // resource with the HTTP code, and it is used for
                                            // "server" errors without a body and for unknown error
                                            // types.
                                            var codeMsg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                            // A server error reports -13. With a body
                                            // {"error":"busy"} the message is "busy"; with a body
                                            // lacking "error" it is the empty string; with an
                                            // empty body the formatted default stays.
                                            if ("server".equals(errorMsg, true)) {
                                                if (!TextUtils.isEmpty(resultMsg)) {
                                                    val resultJson = JSONObject(resultMsg)
                                                    codeMsg = resultJson.optString("error")
                                                }
                                                callback.onError(-13, codeMsg, null)
                                            } else if ("network".equals(errorMsg, true)) {
                                                callback.onError(
                                                    -12,
                                                    LetsApplication.instance!!
                                                        .getString(R.string.toast_net_error),
                                                    null
                                                )
                                            } else if ("changed".equals(errorMsg, true)) {
                                                // A "changed" error carries fresh gid and rid
                                                // values, which are saved as the account ids before
                                                // onFailure reports the body's status; with no
                                                // status in the body that is 0.
                                                val chengedJson = JSONObject(resultMsg)
                                                val cErrCode = chengedJson.optInt("status")
                                                val cUserInfo = UserInfo()
                                                cUserInfo.gearId = chengedJson.optString("gid")
                                                cUserInfo.regId = chengedJson.optString("rid")
                                                accountCache!!.saveAccountIds(cUserInfo)
                                                callback.onFailure(cErrCode)
                                            } else if ("params".equals(errorMsg, true)) {
                                                // A "params" error passes the body's own status and
                                                // "error" text straight through; the inner names
                                                // shadow the outer resultCode and resultMsg only
                                                // inside this branch.
                                                val changedJson = JSONObject(resultMsg)
                                                val resultCode = changedJson.optInt("status")
                                                val resultMsg = changedJson.optString("error")
                                                callback.onError(resultCode, resultMsg, null)
                                            } else {
                                                // Any other error type, including a null one,
                                                // reports -10 with the formatted default message.
                                                callback.onError(-10, codeMsg, null)
                                            }
                                        } catch (e: Exception) {
                                            callback.onError(-10, null, null)
                                        }
                                    }
                                    // The result is destroyed once every branch has reported, so
                                    // nothing may read it after this point.
                                    result.destroy()
                                } ?: callback.onError(-10, null, null)
                            }
                        })
                    // A null return from callApi is logged and reported as -10 in addition to
                    // whatever the async callback may deliver.
                    if (callResult == null) {
                        FileLogger.enqueue("infoReq: $callResult")
                        callback.onError(-10, null, null)
                    }
                } catch (e: Exception) {
                    // Exceptions while building the descriptor or inside callApi itself are
                    // reported as -10 with no message.
                    callback.onError(-10, null, null)
                }
            }

            // Failures from the store login are passed on with their code unchanged.
            override fun onFailure(errCode: Int) {
                callback.onFailure(errCode)
            }

            // Every store-login error is replaced by -40 with the text "Not Found"; the original
            // code, message and JSON are dropped.
            override fun onError(errCode: Int, errMsg: String?, errInfo: JSONObject?) {
                callback.onError(-40, "Not Found", null)
            }
        }
        // Starts the chain; nothing is sent to the device endpoint until the store calls
        // userInfoCallback.onSuccess.
        accountCache!!.login(userInfoCallback)
    }

    /**
     * Fetches the account's device list with a GET on android30/user/devices. A zero status hands
     * the whole parsed JSON object to onSuccess, leaving it to the caller to read the list.
     */
    override fun queryAccountDevices(userName: String, callback: DeviceQueryCallback) {
        try {
            val jsonParamData = JSONObject()
            jsonParamData.put("method", "GET")
            jsonParamData.put("classify", "general")
            jsonParamData.put("uri", "android30/user/devices")
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(jsonParamData.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.let {
                            val resultCode = it.code.toInt()
                            val resultMsg = it.body
                            val error = it.error
                            FileLogger.enqueue("query devices: $error; $resultCode $resultMsg")
                            if (it.isSuccessful) {
                                try {
                                    val jsonObject = JSONObject(resultMsg)
                                    val errcode = jsonObject.optInt("status")
                                    val errmsg = jsonObject.optString("error")
                                    if (errcode == 0) {
                                        callback.onSuccess(jsonObject)
                                    } else {
                                        callback.onError(errcode, errmsg, jsonObject)
                                    }
                                } catch (e: Exception) {
                                    // A successful result whose body is not JSON reports the HTTP
                                    // code with the parser's exception message.
                                    callback.onError(resultCode, e.message, null)
                                }
                            } else {
                                try {
                                    var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(error, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onError(-13, msg, null)
                                    } else if ("network".equals(error, true)) {
                                        callback.onError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if ("changed".equals(error, true)) {
                                        val chengedJson = JSONObject(resultMsg)
                                        val cErrCode = chengedJson.optInt("status")
                                        val cUserInfo = UserInfo()
                                        cUserInfo.gearId = chengedJson.optString("gid")
                                        cUserInfo.regId = chengedJson.optString("rid")
                                        accountCache!!.saveAccountIds(cUserInfo)
                                        callback.onFailure(cErrCode)
                                    } else if ("params".equals(error, true)) {
                                        val changedJson = JSONObject(resultMsg)
                                        val resultCode = changedJson.optInt("status")
                                        val resultMsg = changedJson.optString("error")
                                        callback.onError(resultCode, resultMsg, null)
                                    } else {
                                        callback.onError(-10, msg, null)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(-10, null, null)
                                }
                            }
                            // The result is destroyed after every branch, including the error
                            // paths, once the callback has been told.
                            it.destroy()
                        } ?: callback.onError(-10, null, null)
                    }
                })
            if (callResult == null) {
                FileLogger.enqueue("queryDevices is $callResult")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            // Unlike login, the outer catch here forwards the exception message.
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Posts the username and password to android30/user/devices. On a zero status it saves the
     * returned gid and rid as the account ids and reports the login name it was given.
     */
    override fun bindAccount(loginName: String, loginPassword: String, callback: AccountBindingCallback) {
        try {
            val apiParam = JSONObject()
            apiParam.put("username", loginName)
            apiParam.put("password", loginPassword)
            val jsonData = JSONObject()
            jsonData.put("method", "POST")
            jsonData.put("classify", "general")
            jsonData.put("uri", "android30/user/devices")
            // The credentials go in as a string of JSON nested inside the descriptor, e.g.
            // "body":"{\"username\":\"a\",\"password\":\"b\"}", not as a nested object.
            jsonData.put("body", apiParam.toString())
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("apiagent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!.callApi(jsonData.toString(), object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.run {
                        val resultCode = code.toInt()
                        val resultMsg = body
                        val error = error
                        FileLogger.enqueue("Login Account: $error; $resultCode body：$resultMsg")
                        if (isSuccessful) {
                            try {
                                val annonyObj = JSONObject(resultMsg)
                                val errCode = annonyObj.optInt("status")
                                val errMsg = annonyObj.optString("error")
                                if (errCode != 0) {
                                    callback.onError(errCode, errMsg, null)
                                } else {
                                    val annonyUserInfo = UserInfo().apply {
                                        gearId = annonyObj.optString("gid")
                                        regId = annonyObj.optString("rid")
                                    }
                                    // Ids are saved before onSuccess so listeners reacting to the
                                    // success already find the new ids in AccountStore; missing
                                    // keys are saved as empty strings.
                                    accountCache!!.saveAccountIds(annonyUserInfo)
                                    callback.onSuccess(loginName)
                                }
                            } catch (e: Exception) {
                                // Parse failures on a successful result report the HTTP code and
                                // the exception message.
                                callback.onError(resultCode, e.message, null)
                            }
                        } else {
                            try {
                                var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                if ("server".equals(error, true)) {
                                    if (!TextUtils.isEmpty(resultMsg)) {
                                        val resultJson = JSONObject(resultMsg)
                                        msg = resultJson.optString("error")
                                    }
                                    callback.onError(-13, msg, null)
                                } else if ("network".equals(error, true)) {
                                    callback.onError(
                                        -12,
                                        LetsApplication.instance!!
                                            .getString(R.string.toast_net_error),
                                        null
                                    )
                                } else if ("changed".equals(error, true)) {
                                    val chengedJson = JSONObject(resultMsg)
                                    val cErrCode = chengedJson.optInt("status")
                                    val cUserInfo = UserInfo()
                                    cUserInfo.gearId = chengedJson.optString("gid")
                                    cUserInfo.regId = chengedJson.optString("rid")
                                    accountCache!!.saveAccountIds(cUserInfo)
                                    callback.onFailure(cErrCode)
                                } else if ("params".equals(error, true)) {
                                    val changedJson = JSONObject(resultMsg)
                                    val resultCode = changedJson.optInt("status")
                                    val resultMsg = changedJson.optString("error")
                                    callback.onError(resultCode, resultMsg, null)
                                } else {
                                    callback.onError(-10, msg, null)
                                }
                            } catch (e: Exception) {
                                callback.onError(-10, null, null)
                            }
                        }
                        result.destroy()
                    } ?: callback.onError(-10, null, null)
                }
            })
            // The callApi return value is logged on every call, null or not, before the null
            // check.
            FileLogger.enqueue("accountLoginResult: $callResult")
            if (callResult == null) {
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Creates an account with a POST to android30/user in the init classify. A zero status stores
     * the returned gid and rid and reports the chosen user name back.
     */
    override fun register(userName: String, password: String, callback: AccountRegisterCallback) {
        try {
            val apiParam = JSONObject()
            apiParam.put("username", userName)
            apiParam.put("password", password)
            val jsonData = JSONObject()
            jsonData.put("method", "POST")
            jsonData.put("classify", "init")
            jsonData.put("uri", "android30/user")
            // As with bindAccount, the credentials travel as a JSON string nested in the
            // descriptor's body field.
            jsonData.put("body", apiParam.toString())
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("ApiAgent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!.callApi(jsonData.toString(), object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.run {
                        val resultCode = code.toInt()
                        val resultMsg = body
                        val error = error
                        FileLogger.enqueue("type: $error; code: $resultCode; body: $resultMsg")
                        if (isSuccessful) {
                            try {
                                val resultJson = JSONObject(resultMsg)
                                val errCode = resultJson.optInt("status")
                                val errMsg = resultJson.optString("error")
                                if (errCode != 0) {
                                    callback.onError(errCode, errMsg, null)
                                } else {
                                    val userInfo = UserInfo().apply {
                                        gearId = resultJson.optString("gid")
                                        regId = resultJson.optString("rid")
                                    }
                                    // Saving happens before onSuccess, so the new ids are in place
                                    // when the caller continues.
                                    accountCache!!.saveAccountIds(userInfo)
                                    callback.onSuccess(userName)
                                }
                            } catch (e: Exception) {
                                callback.onError(resultCode, e.message, null)
                            }
                        } else {
                            try {
                                var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                if ("server".equals(error, true)) {
                                    if (!TextUtils.isEmpty(resultMsg)) {
                                        val resultJson = JSONObject(resultMsg)
                                        msg = resultJson.optString("error")
                                    }
                                    callback.onError(-13, msg, null)
                                } else if ("network".equals(error, true)) {
                                    callback.onError(-12, LetsApplication.instance!!.getString(R.string.toast_net_error), null)
                                } else if ("changed".equals(error, true)) {
                                    val chengedJson = JSONObject(resultMsg)
                                    val cErrCode = chengedJson.optInt("status")
                                    val userInfo = UserInfo().apply {
                                        gearId = chengedJson.optString("gid")
                                        regId = chengedJson.optString("rid")
                                    }
                                    accountCache!!.saveAccountIds(userInfo)
                                    callback.onFailure(cErrCode)
                                } else if ("params".equals(error, true)) {
                                    val changedJson = JSONObject(resultMsg)
                                    val resultCode = changedJson.optInt("status")
                                    val resultMsg = changedJson.optString("error")
                                    callback.onError(resultCode, resultMsg, null)
                                } else {
                                    callback.onError(-10, msg, null)
                                }
                            } catch (e: Exception) {
                                callback.onError(-10, null, null)
                            }
                        }
                        result.destroy()
                    } ?: callback.onError(-10, null, null)
                }
            })
            FileLogger.enqueue("account register $callResult")
            if (callResult == null) {
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Changes the password with a PUT to android30/user whose body is a JSON string holding only
     * the new password; the user name argument is not part of the request.
     */
    override fun updatePassword(userName: String, newPassword: String, callback: UpdatePasswordCallback) {
        try {
            val reqJson = JSONObject()
            reqJson.put("method", "PUT")
            reqJson.put("classify", "general")
            reqJson.put("uri", "android30/user")
            val bodyJson = JSONObject()
            bodyJson.put("password", newPassword)
            reqJson.put("body", bodyJson.toString())
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("ApiAgent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!.callApi(reqJson.toString(), object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.run {
                        val resultCode = code.toInt()
                        val resultMsg = body
                        val error = error
                        FileLogger.enqueue("update Pass $error; $resultCode body:$resultMsg")
                        if (isSuccessful) {
                            try {
                                val resultJson = JSONObject(resultMsg)
                                val errCode = resultJson.optInt("status")
                                val errMsg = resultJson.optString("error")
                                if (errCode == 0) {
                                    callback.onSuccess()
                                } else {
                                    // A nonzero status passes the status, the server text and the
                                    // parsed JSON to onError.
                                    callback.onError(errCode, errMsg, resultJson)
                                }
                            } catch (e: Exception) {
                                // A successful result whose body cannot be parsed as JSON is still
                                // reported as success.
                                callback.onSuccess()
                            }
                        } else {
                            try {
                                var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                if ("server".equals(error, true)) {
                                    if (!TextUtils.isEmpty(resultMsg)) {
                                        val resultJson = JSONObject(resultMsg)
                                        msg = resultJson.optString("error")
                                    }
                                    callback.onError(-13, msg, null)
                                } else if ("network".equals(error, true)) {
                                    callback.onError(-12, LetsApplication.instance!!.getString(R.string.toast_net_error), null)
                                } else if ("changed".equals(error, true)) {
                                    val chengedJson = JSONObject(resultMsg)
                                    val cErrCode = chengedJson.optInt("status")
                                    val userInfo = UserInfo().apply {
                                        gearId = chengedJson.optString("gid")
                                        regId = chengedJson.optString("rid")
                                    }
                                    accountCache!!.saveAccountIds(userInfo)
                                    callback.onFailure(cErrCode)
                                } else if ("params".equals(error, true)) {
                                    val changedJson = JSONObject(resultMsg)
                                    val resultCode = changedJson.optInt("status")
                                    val resultMsg = changedJson.optString("error")
                                    callback.onError(resultCode, resultMsg, null)
                                } else {
                                    callback.onError(-10, msg, null)
                                }
                            } catch (e: Exception) {
                                callback.onError(-10, null, null)
                            }
                        }
                        result.destroy()
                        // The explicit return leaves the whole callback after destroy, so the
                        // fallback after the elvis fires only when result itself is null.
                        return
                    } ?: let {
                        callback.onError(-10, null, null)
                    }
                }
            })
            if (callResult == null) {
                FileLogger.enqueue("updatePassResult: $callResult")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Reads the stored password with a GET on android30/user; the user name argument is not sent.
     */
    override fun getPassword(userName: String, callback: GetPasswordCallback) {
        try {
            val reqJson = JSONObject()
            reqJson.put("method", "GET")
            reqJson.put("classify", "general")
            reqJson.put("uri", "android30/user")
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(reqJson.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.let {
                            val resultCode = it.code.toInt()
                            val resultMsg = it.body
                            val error = it.error
                            // The response body carries the password, so it is left out of the log
                            FileLogger.enqueue("query password: $error; $resultCode")
                            if (it.isSuccessful) {
                                try {
                                    val resultJson = JSONObject(resultMsg)
                                    val errCode = resultJson.optInt("status")
                                    val errMsg = resultJson.optString("error")
                                    if (errCode == 0) {
                                        // A missing "password" key yields the empty string, which
                                        // is passed to onSuccess like any other value.
                                        val password = resultJson.optString("password")
                                        callback.onSuccess(password)
                                    } else {
                                        callback.onError(errCode, errMsg, resultJson)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(resultCode, e.message, null)
                                }
                            } else {
                                try {
                                    var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(error, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onError(-13, msg, null)
                                    } else if ("network".equals(error, true)) {
                                        callback.onError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if ("changed".equals(error, true)) {
                                        val chengedJson = JSONObject(resultMsg)
                                        val cErrCode = chengedJson.optInt("status")
                                        val cUserInfo = UserInfo()
                                        cUserInfo.gearId = chengedJson.optString("gid")
                                        cUserInfo.regId = chengedJson.optString("rid")
                                        accountCache!!.saveAccountIds(cUserInfo)
                                        callback.onFailure(cErrCode)
                                    } else if ("params".equals(error, true)) {
                                        val changedJson = JSONObject(resultMsg)
                                        val resultCode = changedJson.optInt("status")
                                        val resultMsg = changedJson.optString("error")
                                        callback.onError(resultCode, resultMsg, null)
                                    } else {
                                        callback.onError(-10, msg, null)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(-10, null, null)
                                }
                            }
                            it.destroy()
                        } ?: callback.onError(-10, null, null)
                    }
                })
            // A null return from callApi is reported as -10 after being logged.
            if (callResult == null) {
                FileLogger.enqueue("queryDevices is $callResult")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Deletes one device with a DELETE on android30/user/devices/<deviceId> and hands the parsed
     * JSON to onSuccess.
     */
    override fun removeDevice(userName: String, deviceId: String, callback: RemoveDeviceCallback) {
        try {
            val jsonParamData = JSONObject()
            jsonParamData.put("method", "DELETE")
            jsonParamData.put("classify", "general")
            // deviceId is placed into the path as given, so "abc" targets
            // "android30/user/devices/abc"; the user name is not sent.
            jsonParamData.put("uri", "android30/user/devices/$deviceId")
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(jsonParamData.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.let {
                            val resultCode = it.code.toInt()
                            val resultMsg = it.body
                            val error = it.error
                            FileLogger.enqueue("remove device: $error; $resultCode $resultMsg")
                            if (it.isSuccessful) {
                                try {
                                    val jsonObject = JSONObject(resultMsg)
                                    val errcode = jsonObject.optInt("status")
                                    val errmsg = jsonObject.optString("error")
                                    // Statuses 0 and 1 both count as success; any other status
                                    // goes to onError with the server text and JSON.
                                    if (errcode == 0 || errcode == 1) {
                                        callback.onSuccess(jsonObject)
                                    } else {
                                        callback.onError(errcode, errmsg, jsonObject)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(resultCode, e.message, null)
                                }
                            } else {
                                try {
                                    var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(error, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onError(-13, msg, null)
                                    } else if ("network".equals(error, true)) {
                                        callback.onError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if ("changed".equals(error, true)) {
                                        val chengedJson = JSONObject(resultMsg)
                                        val cErrCode = chengedJson.optInt("status")
                                        val cUserInfo = UserInfo()
                                        cUserInfo.gearId = chengedJson.optString("gid")
                                        cUserInfo.regId = chengedJson.optString("rid")
                                        accountCache!!.saveAccountIds(cUserInfo)
                                        callback.onFailure(cErrCode)
                                    } else if ("params".equals(error, true)) {
                                        val changedJson = JSONObject(resultMsg)
                                        val resultCode = changedJson.optInt("status")
                                        val resultMsg = changedJson.optString("error")
                                        callback.onError(resultCode, resultMsg, null)
                                    } else {
                                        callback.onError(-10, msg, null)
                                    }
                                } catch (e: Exception) {
                                    // Unlike the other handlers, a failure while sorting the error
                                    // here reports the HTTP code instead of -10.
                                    callback.onError(resultCode, null, null)
                                }
                            }
                            it.destroy()
                        } ?: callback.onError(-10, null, null)
                    }
                })
            if (callResult == null) {
                FileLogger.enqueue("removeDeviceResult: $callResult")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            callback.onError(-10, e.message, null)
        }
    }

    /**
     * Fetches promotion data with a GET on android30/device/promotion and passes the whole parsed
     * JSON to onSuccess when the status is 0.
     */
    override fun getReferrer(refresh: Boolean, callback: GetReferrerCallback) {
        try {
            val jsonParamData = JSONObject()
            jsonParamData.put("method", "GET")
            jsonParamData.put("classify", "general")
            jsonParamData.put("uri", "android30/device/promotion")
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("api agent is null")
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(jsonParamData.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.let {
                            val resultCode = it.code.toInt()
                            val resultMsg = it.body
                            val error = it.error
                            FileLogger.enqueue("referrer list: $error $resultCode $resultMsg")
                            if (it.isSuccessful) {
                                try {
                                    val jsonObject = JSONObject(resultMsg)
                                    val errcode = jsonObject.optInt("status")
                                    val errmsg = jsonObject.optString("error")
                                    if (errcode == 0) {
                                        callback.onSuccess(jsonObject)
                                    } else {
                                        callback.onError(errcode, errmsg, jsonObject)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(resultCode, e.message, null)
                                }
                            } else {
                                try {
                                    var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(error, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onError(-13, msg, null)
                                    } else if ("network".equals(error, true)) {
                                        callback.onError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if ("changed".equals(error, true)) {
                                        val chengedJson = JSONObject(resultMsg)
                                        val cErrCode = chengedJson.optInt("status")
                                        val cUserInfo = UserInfo()
                                        cUserInfo.gearId = chengedJson.optString("gid")
                                        cUserInfo.regId = chengedJson.optString("rid")
                                        accountCache!!.saveAccountIds(cUserInfo)
                                        callback.onFailure(cErrCode)
                                    } else if ("params".equals(error, true)) {
                                        val changedJson = JSONObject(resultMsg)
                                        val resultCode = changedJson.optInt("status")
                                        val resultMsg = changedJson.optString("error")
                                        callback.onError(resultCode, resultMsg, null)
                                    } else {
                                        callback.onError(-10, msg, null)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(-10, null, null)
                                }
                            }
                            it.destroy()
                        } ?: callback.onError(-10, null, null)
                    }
                })
            if (callResult == null) {
                FileLogger.enqueue("referrerReq is null")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            // Any exception before or during callApi reports -10 without the exception message.
            callback.onError(-10, null, null)
        }
    }

    /**
     * Registers an inviter for this device with a POST to android30/device/inviter/<referrerId> in
     * the init classify. Errors are reported through onTip with a code and message, and a
     * "changed" error goes through onFailure.
     */
    override fun checkReferrer(referrerId: String, callback: ReferrerCallback) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("method", "POST")
            jsonObject.put("classify", "init")
            jsonObject.put("uri", "android30/device/inviter/$referrerId")
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("api agent is null")
                // A missing api agent is reported through onTip(-10) since this callback has no
                // onError.
                callback.onTip(-10, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(jsonObject.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.let {
                            val resultCode = it.code.toInt()
                            val resultMsg = it.body
                            val type = it.error
                            FileLogger.enqueue("inviter $type $resultCode body:$resultMsg")
                            if (it.isSuccessful) {
                                try {
                                    val resultJson = JSONObject(resultMsg)
                                    val errCode = resultJson.optInt("status")
                                    val errMsg = resultJson.optString("error")
                                    // Statuses 0, 1 and 2 all reach onSuccess together with the
                                    // server's status and text, so the callback must tell them
                                    // apart; any other status goes to onTip.
                                    if (errCode == 0 || errCode == 1
                                        || errCode == 2
                                    ) {
                                        // Only status 0 stores a new expiry (0 when edate is
                                        // missing); the stored level is kept.
                                        if (errCode == 0) {
                                            val edate = resultJson.optLong("edate")
                                            val annonyAcc = UserInfo().apply {
                                                expiresAt = edate
                                                // With no stored account the level falls back to 0.
                                                level = accountCache!!.loadAccount()?.level ?: 0
                                            }

                                            // The UserInfo carries only the new expiry and level;
                                            // its ids stay at the UserInfo defaults.
                                            accountCache!!.saveAccountStats(annonyAcc)
                                        }
                                        callback.onSuccess(errCode, errMsg)

                                    } else {
                                        callback.onTip(errCode, errMsg)
                                    }
                                } catch (e: Exception) {
                                    // A body that is not JSON is reported as a tip with code -10
                                    // and the parser's message.
                                    callback.onTip(-10, e.message)
                                }
                            } else {
                                try {
                                    var msg = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(type, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onTip(-13, msg)
                                    } else if ("network".equals(type, true)) {
                                        callback.onTip(-12, LetsApplication.instance!!.getString(R.string.toast_net_error))
                                    } else if ("changed".equals(type, true)) {
                                        // A "changed" error saves the returned ids and calls
                                        // onFailure with the body's status, as in the other
                                        // methods.
                                        val changedJson = JSONObject(resultMsg)
                                        val errCode = changedJson.optInt("status")
                                        val userInfo = UserInfo().apply {
                                            gearId = changedJson.optString("gid")
                                            regId = changedJson.optString("rid")
                                        }
                                        accountCache!!.saveAccountIds(userInfo)
                                        callback.onFailure(errCode)
                                    } else if ("params".equals(type, true)) {
                                        val errorJson = JSONObject(resultMsg)
                                        val errCode = errorJson.optInt("status")
                                        val errMsg = errorJson.optString("error")
                                        callback.onTip(errCode, errMsg)
                                    } else {
                                        callback.onTip(-10, msg)
                                    }
                                } catch (e: Exception) {
                                    callback.onTip(-10, null)
                                }
                            }
                            it.destroy()
                        } ?: callback.onTip(-10, null)
                    }
                })
            if (callResult == null) {
                FileLogger.enqueue("referApi: $callResult")
                callback.onTip(-10, null)
            }
        } catch (e: Exception) {
            callback.onTip(-10, null)
        }
    }

    /**
     * Uploads a log text with a POST to android30/app/log. The callback is cast to
     * ToastErrorCallback, so success and "changed" go to that use case's own callback, while
     * errors go to LogCallback.onError.
     */
    override fun log(logText: String, callback: LogCallback) {
        try {
            val bodyJson = JSONObject()
            bodyJson.put("log", logText)
            val jsonData = JSONObject()
            jsonData.put("method", "POST")
            jsonData.put("classify", "general")
            jsonData.put("uri", "android30/app/log")
            jsonData.put("body", bodyJson.toString())
            if (LetsApplication.apiAgent == null) {
                callback.onError(-10, null, null)
                return
            }
            val callResult = LetsApplication.apiAgent!!
                .callApi(jsonData.toString(), object : AsyncCallback {
                    override fun callback(result: ApiResult?) {
                        result?.run {
                            val resultCode = code.toInt()
                            val resultMsg = body
                            val type = error
                            FileLogger.enqueue("uplog: $type $resultCode body: $resultMsg")
                            if (isSuccessful) {
                                try {
                                    val resultJson = JSONObject(resultMsg)
                                    val errCode = resultJson.optInt("status")
                                    val errMsg = resultJson.optString("error")
                                    if (errCode == 0) {
                                        var dialogInfo: DialogInfo? = null
                                        try {
                                            // The dialog parsing matches login's, turning "dialog"
                                            // into an icon, description and (text, url) button
                                            // pairs.
                                            if (resultJson.has("dialog")) {
                                                val dialogJson = resultJson.getJSONObject("dialog")
                                                val dialogDesc = dialogJson.optString("desc")
                                                val dialogIcon = dialogJson.optInt("icon")
                                                val dialogBtns = dialogJson.optJSONArray("buttons")
                                                val dialogList = arrayListOf<Pair<String, String>>()
                                                dialogBtns?.let {
                                                    for (i in 0 until dialogBtns.length()) {
                                                        // optJSONObject returns null for a non-object entry,
                                                        // which makes the following optString call throw;
                                                        // that exception is not a JSONException and so
                                                        // reaches the outer catch.
                                                        val btn = dialogBtns.optJSONObject(i)
                                                        dialogList.add(Pair(btn.optString("text"), btn.optString("url")))
                                                    }
                                                }
                                                dialogInfo = DialogInfo(dialogIcon, dialogDesc, dialogList)
                                            }
                                        } catch (e: JSONException) {
                                            dialogInfo = null
                                        }
                                        // A zero status is delivered as a DeviceInfoResponse
                                        // wrapping the dialog, or null, through the use case
                                        // callback rather than through LogCallback.
                                        val deviceInfo = DeviceInfoUseCase.DeviceInfoResponse(dialogInfo)
                                        (callback as ToastErrorCallback).useCase.callback.onSuccess(deviceInfo)
                                    } else {
                                        // A nonzero status goes to onError with the server's text
                                        // and the full JSON.
                                        callback.onError(errCode, errMsg, resultJson)
                                    }
                                } catch (e: Exception) {
                                    // Any exception while handling a successful result, including
                                    // a body that is not JSON, still counts as success, with no
                                    // dialog.
                                    val deviceInfo = DeviceInfoUseCase.DeviceInfoResponse(null)
                                    (callback as ToastErrorCallback).useCase.callback.onSuccess(deviceInfo)
                                }
                            } else {
                                try {
                                    var msg: String = String.format(LetsApplication.instance!!.getString(R.string.toast_error_api), resultCode)
                                    if ("server".equals(type, true)) {
                                        if (!TextUtils.isEmpty(resultMsg)) {
                                            val resultJson = JSONObject(resultMsg)
                                            msg = resultJson.optString("error")
                                        }
                                        callback.onError(-13, msg, null)
                                    } else if ("network".equals(type, true)) {
                                        callback.onError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if ("changed".equals(type, true)) {
                                        // A "changed" error saves the returned gid and rid, then
                                        // calls onStart on the use case callback instead of
                                        // reporting a failure.
                                        val changedJson = JSONObject(resultMsg)
                                        changedJson.optInt("status")
                                        val userInfo = UserInfo().apply {
                                            gearId = changedJson.optString("gid")
                                            regId = changedJson.optString("rid")
                                        }
                                        accountCache!!.saveAccountIds(userInfo)
                                        (callback as ToastErrorCallback).useCase.callback.onStart()
                                    } else if ("params".equals(type, true)) {
                                        val errorJson = JSONObject(resultMsg)
                                        val errCode = errorJson.optInt("status")
                                        val errMsg = errorJson.optString("error")
                                        callback.onError(errCode, errMsg, null)
                                    } else {
                                        callback.onError(-10, msg, null)
                                    }
                                } catch (e: Exception) {
                                    callback.onError(-10, null, null)
                                }
                            }
                            // destroy() runs on the result itself inside run, after every branch
                            // has reported.
                            destroy()
                        } ?: callback.onError(-10, null, null)
                    }
                })
            // The callApi return value is logged before the null check, whatever it is.
            FileLogger.enqueue("upLog result $callResult")
            if (callResult == null) {
                callback.onError(-10, null, null)
            }
        } catch (e2: Exception) {
            callback.onError(-10, e2.message, null)
        }
    }

    /**
     * Registers this device with a POST to android30/device in the init classify. The body carries
     * the alias, root flag, Android id, brand and model type, and the response is handled by
     * LoginRequestCallback.
     */
    override fun bindDevice(alias: String, root: Int, androidId: String, callback: BindDeviceCallback) {
        try {
            val bindJson = JSONObject()
            bindJson.put("alias", alias)
            bindJson.put("root", root)
            bindJson.put("android_id", androidId)
            bindJson.put("brand", DeviceInfo().brand)
            // The model type follows the same rules as the deviceInfo query field but is computed
            // again on each call, e.g. "Pixel 7" becomes "Pixel+7", and it goes into the JSON body
            // rather than a query string.
            bindJson.put(
                "type",
                try {
                    val model = Build.MODEL
                    if (model != null) {
                        var type = model.replace("\n", "")
                        for (i in type.indices) {
                            val chat = type[i]
                            if (chat <= ' ' || chat >= '\u007F') {
                                type = URLEncoder.encode(model, "UTF-8")
                                break
                            }
                        }
                        type
                    } else {
                        "null"
                    }
                } catch (e: Exception) {
                    "UnknownModel"
                }
            )
            val loginJson = JSONObject()
            loginJson.put("method", "POST")
            loginJson.put("classify", "init")
            loginJson.put("uri", "android30/device")
            // The device fields travel as a JSON string nested in the descriptor, like the bodies
            // of the other POST requests.
            loginJson.put("body", bindJson.toString())
            if (LetsApplication.apiAgent == null) {
                FileLogger.enqueue("api agent is null")
                callback.onError(-10, null, null)
                return
            }
            // LoginRequestCallback wraps the caller's callback and handles the whole response;
            // only a null return is checked here.
            val callResult: ApiResult? = LetsApplication.apiAgent!!.callApi(loginJson.toString(), LoginRequestCallback(callback))
            if (callResult == null) {
                FileLogger.enqueue("LoginApi: $callResult")
                callback.onError(-10, null, null)
            }
        } catch (e: Exception) {
            // Any exception while building the request or calling the agent is reported as -10
            // without a message.
            callback.onError(-10, null, null)
        }
    }

    /**
     * Holds the single shared instance, created lazily on first request.
     */
    companion object {
        private var instance: AccountApiClient? = null

        /**
         * A double check around a lock on the class object creates the instance at most once per
         * check. The return type stays nullable even though the instance is always set once this
         * method returns, so callers apply !! or ?. to it.
         */
        fun getInstance(): AccountApiClient? {
            if (null == instance) {
                synchronized(AccountApiClient::class.java) {
                    if (null == instance) {
                        instance = AccountApiClient()
                    }
                }
            }
            return instance
        }
    }

}

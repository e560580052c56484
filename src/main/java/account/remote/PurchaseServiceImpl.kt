/*
 * Runs the account's purchase requests: listing services, creating and confirming bills,
 * confirming a store purchase, and adding, charging with and deleting saved cards, each as one
 * call through LetsApplication.apiAgent. Every method builds a JSON envelope with method,
 * classify, uri and a body string, passes it to callApi with an AsyncCallback, and turns the
 * returned ApiResult into calls on the PayCallbacks listener it was given. A successful HTTP
 * result is split again on the body's "status" field, where 0 means success, and an optional
 * "dialog" object is parsed into DialogInfo. Failed results are sorted by the ApiResult error
 * string into server, network, changed, params or other, and the changed case writes new account
 * ids to AccountStore. getInstance hands out one shared object whose cache and store fields are
 * written by fetchServices and by the two bill-confirming methods.
 */
package account.remote

import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.account.service.PayCallbacks
import app.account.service.PayCallbacks.BillCallback
import app.account.service.PayCallbacks.OrderCallback
import app.account.service.PayCallbacks.PayResultCallback
import app.account.service.PayCallbacks.ProductCallback
import app.account.service.PayCallbacks.ResultCallback
import app.account.service.PayCallbacks.ResultJsonCallback
import app.account.storage.AccountStore
import app.account.storage.ServiceDataCache
import app.config.AppConfig
import app.core.util.FileLogger
import app.purchase.model.PaymentCard
import app.user.info.UserInfo
import com.google.firebase.analytics.FirebaseAnalytics
import falconapi.ApiResult
import falconapi.AsyncCallback
import org.json.JSONException
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication
import world.prima.vpn.android.pro.R

/**
 * Every request method handles replies the same way: the AsyncCallback reads code, body and error
 * from ApiResult, logs them through FileLogger, branches on isSuccessful, and calls destroy on the
 * result after its handling. The codes -10, -12 and -13 given to onServerError are set in this
 * class, while every other code is copied from the server's JSON.
 */
class PurchaseServiceImpl : PayCallbacks {

    /**
     * Taken from ServiceDataCache.getInstance once, when the object is built, and written only by
     * fetchServices. The use there is through !!, so a null cache throws, and that
     * NullPointerException is caught and reported as -10.
     */
    @JvmField
    val serviceCache: ServiceDataCache? = ServiceDataCache.getInstance()
    /**
     * Account store taken once at construction. The "changed" branch of every method saves account
     * ids here, and confirmPay and confirmGooglePurchase also save the plan level and expiry
     * through saveAccountStats.
     */
    @JvmField
    val loginStore: AccountStore? = AccountStore.getInstance()

    companion object {
        // Holds the object that getInstance returns; it stays null until the first getInstance
        // call, unless code elsewhere assigns it, since the field is a public var exposed to Java
        // through @JvmField.
        @JvmField
        var instance: PurchaseServiceImpl? = null

        // Creates the instance lazily. The outer null check skips the lock once an instance
        // exists, and the second check inside the synchronized block keeps a caller that waited on
        // the lock from building a second object after the first caller has set the field. The
        // closing !! holds because the field was either already non-null or was assigned inside
        // the block just above.
        fun getInstance(): PurchaseServiceImpl {
            if (instance == null) synchronized(PurchaseServiceImpl::class.java) {
                if (instance == null) {
                    instance = PurchaseServiceImpl()
                }
            }
            return instance!!
        }
    }

    /**
     * Loads the service list with a GET on android30/services in the general classify, sending
     * version "0". On status 0 the whole response is put into serviceCache before onSuccess
     * receives that same JSONObject with any parsed dialog. Unlike the other methods, reply
     * handling here sits in try/finally, so destroy runs on every path, including the early
     * returns.
     */
    override fun fetchServices(callBack: PayResultCallback) {
        try {
            val jsonBody = JSONObject()
            jsonBody.put("version", "0")

            val jsonObj = JSONObject()
            jsonObj.put("method", "GET")
            jsonObj.put("classify", "general")
            jsonObj.put("uri", "android30/services")
            // The body goes in as a string field rather than a nested object, so the outer JSON
            // holds it as escaped text, here the string {"version":"0"}; the other methods carry
            // their bodies the same way.
            jsonObj.put("body", jsonBody.toString())

            // Without an agent no request can be sent, so the method logs the fact, reports -10
            // with no message and no JSON, and returns before serializing the envelope.
            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }

            val request = jsonObj.toString()
            // callApi takes the serialized envelope and the reply handler; its own return value is
            // checked for null after the call, apart from anything the handler later reports.
            val result = apiAgent.callApi(request, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    // also returns its receiver, so the trailing elvis runs only when result is
                    // null. A return inside this block is a non-local return from callback,
                    // because also is inline, so it leaves the whole callback and never reaches
                    // the elvis either.
                    result?.also { res ->
                        val code = res.code.toInt()
                        val body = res.body
                        val error = res.error
                        FileLogger.enqueue("service: $error $code $body")

                        // The finally makes destroy run even when the status check below returns
                        // early or one of the inner catch blocks has already reported an error.
                        try {
                            when (res.isSuccessful) {
                                true -> {
                                    try {
                                        val jsonObject = JSONObject(body)
                                        // optInt gives 0 when status is missing or not a number,
                                        // so a body such as {"name":"x"} counts as success. Only a
                                        // non-zero status goes to onServerError, together with the
                                        // body's error text and the full JSONObject.
                                        val status = jsonObject.optInt("status")
                                        val errorMsg = jsonObject.optString("error")
                                        if (status != 0) {
                                            callBack.onServerError(status, errorMsg, jsonObject)
                                            return
                                        }

                                        // The cache receives the response before the listener
                                        // hears of success, so it already holds the data when
                                        // onSuccess runs; if put throws, onSuccess is skipped and
                                        // the catch below reports -10.
                                        serviceCache!!.put(jsonObject)

                                        var dialogInfo: DialogInfo? = null
                                        // The dialog is optional. For example
                                        // {"icon":2,"desc":"d","buttons":[{"text":"OK","url":"u"}]}
                                        // becomes DialogInfo(2, "d", [("OK","u")]). A missing
                                        // buttons array gives an empty list, and a dialog value
                                        // that is not an object makes getJSONObject throw
                                        // JSONException, which leaves dialogInfo null without
                                        // failing the request.
                                        if (jsonObject.has("dialog")) {
                                            try {
                                                val dialog = jsonObject.getJSONObject("dialog")
                                                val desc = dialog.optString("desc")
                                                val icon = dialog.optInt("icon")
                                                val dialogBtns = dialog.optJSONArray("buttons")
                                                val dialogBtnArray: MutableList<Pair<String, String>> =
                                                    java.util.ArrayList()
                                                if (dialogBtns != null) {
                                                    var i = 0
                                                    val itemCount = dialogBtns.length()
                                                    // Buttons keep their array order; text and url each
                                                    // default to an empty string when a button lacks
                                                    // them.
                                                    while (i < itemCount) {
                                                        val btnJson = dialogBtns.optJSONObject(i)
                                                        val btnText = btnJson.optString("text")
                                                        val btnUrl = btnJson.optString("url")
                                                        val pair: Pair<String, String> =
                                                            Pair(btnText, btnUrl)
                                                        dialogBtnArray.add(pair)
                                                        i++
                                                    }
                                                }
                                                dialogInfo =
                                                    DialogInfo(icon, desc, dialogBtnArray)
                                            } catch (e: JSONException) {
                                                dialogInfo = null
                                            }
                                        }

                                        callBack.onSuccess(jsonObject, dialogInfo)

                                    } catch (e: Exception) {
                                        // Parse failures of the body and exceptions from the cache
                                        // step end here as -10 with res.errorMsg, the message held
                                        // by the ApiResult, rather than the body's error field,
                                        // which may not have been read.
                                        callBack.onServerError(
                                            -10,
                                            res.errorMsg,
                                            null
                                        )
                                    }
                                }

                                else -> {
                                    // The failure branch needs the application context for its
                                    // localized messages; without it the method reports -10 and
                                    // returns, and the finally still destroys the result.
                                    try {
                                        val context = LetsApplication.instance
                                        if (context == null) {
                                            callBack.onServerError(-10, null, null)
                                            return
                                        }
                                        // The default message uses the toast_error_api resource as
                                        // a format with the HTTP code as its only argument. It is
                                        // kept for the final else branch and for server errors
                                        // that come with an empty body.
                                        var toastMsg =
                                            String.format(
                                                context.getString(R.string.toast_error_api),
                                                code
                                            )
                                        // A server error with a non-empty body takes its message
                                        // from the body's error field and is sent with -13. If
                                        // that body is not valid JSON, the constructor throws and
                                        // the catch below reports -10 with no message instead; an
                                        // empty body keeps the formatted default.
                                        if (error.equals("server", true)) {
                                            if (!TextUtils.isEmpty(body)) {
                                                val errJson = JSONObject(body)
                                                toastMsg = errJson.optString("error")
                                            }
                                            callBack.onServerError(
                                                -13,
                                                toastMsg,
                                                null
                                            )
                                        } else if (error.equals("network", true)) {
                                            // A network error does not read the body; -12 is
                                            // paired with the localized toast_net_error string.
                                            callBack.onServerError(
                                                -12,
                                                LetsApplication.instance!!
                                                    .getString(R.string.toast_net_error), null
                                            )
                                        } else if (error.equals(
                                                "changed",
                                                true
                                            )
                                        ) {
                                            // the server reports new account ids: store them
                                            val errJson = JSONObject(body)
                                            // Only gid and rid are copied into a fresh UserInfo,
                                            // each defaulting to an empty string when absent. The
                                            // body's status then goes to onError rather than
                                            // onServerError, so this case reaches the listener
                                            // through a separate method.
                                            val status =
                                                errJson.optInt("status")
                                            val billUser = UserInfo()
                                            billUser.gearId = errJson.optString("gid")
                                            billUser.regId = errJson.optString("rid")
                                            loginStore!!.saveAccountIds(billUser)
                                            callBack.onError(status)

                                        } else if (error.equals(
                                                "params",
                                                true
                                            )
                                        ) {
                                            // Parameter errors pass the server's own status and
                                            // text through unchanged: a body of
                                            // {"status":7,"error":"bad sid"} becomes
                                            // onServerError(7, "bad sid", null).
                                            val errJson = JSONObject(body)
                                            val status =
                                                errJson.optInt("status")
                                            val errorMsg =
                                                errJson.optString("error")
                                            callBack.onServerError(status, errorMsg, null)
                                        } else {
                                            // Any other error string lands here with -10 and the
                                            // formatted default. Kotlin's equals with ignoreCase
                                            // returns false for a null receiver, so a null error
                                            // also reaches this branch.
                                            callBack.onServerError(
                                                -10,
                                                toastMsg, null
                                            )
                                        }
                                    } catch (e: Exception) {
                                        // Catches bad JSON in the changed and params bodies and a
                                        // null application instance at the !! in the network
                                        // branch, reporting -10 with no message.
                                        callBack.onServerError(-10, null, null)
                                    }
                                }
                            }
                        } finally {
                            // Runs after every branch above, including the early returns, so each
                            // non-null ApiResult received here is destroyed.
                            res.destroy()
                        }
                    } ?: callBack.onServerError(-10, null, null)
                }
            })
            // A null return from callApi is logged and reported as -10, independently of the reply
            // handler.
            if (result == null) {
                FileLogger.enqueue("purchaseServiceResult is $result")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            // Covers failures while building the envelope or calling callApi; all of them are
            // reported as -10 with no message.
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Requests a bill for a service. On status 0 the bill fields are packed into
     * BillInfo and passed on with the "extension" object and any dialog. Failures also
     * log an "API_Error_Buy" analytics event with the delay since the request started.
     */
    override fun fetchBill(cid: String, sid: String, callBack: OrderCallback) {
        try {
            val jsonBody = JSONObject()
            // cid and sid form the body, which the GET envelope carries as a string like every
            // other request here; payWithCard sends to the same uri with a card extension added.
            jsonBody.put("cid", cid)
            jsonBody.put("sid", sid)

            val jsonObj = JSONObject()
            jsonObj.put("method", "GET")
            jsonObj.put("classify", "purchase")
            jsonObj.put("uri", "android30/services/bill")
            jsonObj.put("body", jsonBody.toString())

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }

            // Taken just before callApi so every API_Error_Buy event reports the time from sending
            // to the failed reply; a start at 1000 ms and a reply at 1450 ms log Time 450.
            val reqStartTime = System.currentTimeMillis()
            val request = jsonObj.toString()
            val result = apiAgent.callApi(request, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.also { res ->
                        val code = res.code.toInt()
                        val body = res.body
                        val error = res.error
                        FileLogger.enqueue("get Bill: $error $code $body")

                        when (res.isSuccessful) {
                            true -> {
                                val jsonObject = JSONObject(body)
                                // As elsewhere, a missing status reads as 0; status 0 builds the
                                // bill, and any other value is logged to analytics and sent to
                                // onServerError with the full response.
                                val status = jsonObject.optInt("status")
                                val errorMsg = jsonObject.optString("error")
                                when (status == 0) {
                                    true -> {
                                        // BillInfo receives billid as billId, callback as
                                        // callbackUrl and appid as appId; each is an empty string
                                        // when the field is absent, and the BillInfo is still
                                        // passed on.
                                        val billInfo = BillInfo()
                                        val planName =
                                            jsonObject.optString("name")
                                        val billId =
                                            jsonObject.optString("billid")
                                        val noticeUrl =
                                            jsonObject.optString("callback")
                                        val appId = jsonObject.optString("appid")
                                        val expiresTime =
                                            jsonObject.optLong("edate")
                                        val planLevel =
                                            jsonObject.optString("level")
                                        // the level is parsed but not passed on with the bill
                                        var level: Int
                                        when {
                                            "platinum".equals(planLevel, true) -> {
                                                level = 3
                                            }

                                            "standard".equals(planLevel, true) -> {
                                                level = 2
                                            }

                                            else -> level = AppConfig.ZERO
                                        }

                                        billInfo.billId = billId
                                        billInfo.callbackUrl = noticeUrl
                                        billInfo.appId = appId

                                        // optJSONObject gives null when extension is missing or
                                        // not an object, and that null is passed to onSuccess as
                                        // is.
                                        val extension = jsonObject.optJSONObject("extension")
                                        var dialogInfo: DialogInfo? = null
                                        // A dialog that fails to parse only drops the dialog; the
                                        // bill is still delivered to onSuccess.
                                        if (jsonObject.has("dialog")) {
                                            try {
                                                val dialog = jsonObject.getJSONObject("dialog")
                                                val desc = dialog.optString("desc")
                                                val icon = dialog.optInt("icon")
                                                val dialogBtns = dialog.optJSONArray("buttons")
                                                val dialogBtnArray: MutableList<Pair<String, String>> =
                                                    java.util.ArrayList()
                                                if (dialogBtns != null) {
                                                    var i = 0
                                                    val itemCount = dialogBtns.length()
                                                    while (i < itemCount) {
                                                        val btnJson =
                                                            dialogBtns.optJSONObject(i)
                                                        val btnText =
                                                            btnJson.optString("text")
                                                        val btnUrl =
                                                            btnJson.optString("url")
                                                        val pair: Pair<String, String> =
                                                            Pair(btnText, btnUrl)
                                                        dialogBtnArray.add(pair)
                                                        i++
                                                    }
                                                }
                                                dialogInfo =
                                                    DialogInfo(icon, desc, dialogBtnArray)
                                            } catch (e: JSONException) {
                                                dialogInfo = null
                                            }
                                        }
                                        callBack.onSuccess(billInfo, extension, dialogInfo)
                                    }

                                    else -> {
                                        // Result carries the body's status, for example "status
                                        // 5", which separates rejected requests from HTTP failures
                                        // logged as, for example, "http 500".
                                        val delayTime =
                                            System.currentTimeMillis() - reqStartTime
                                        val params = Bundle()
                                        params.putLong("Time", delayTime)
                                        params.putString("Result", "status $status")
                                        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                            .logEvent(
                                                "API_Error_Buy",
                                                params
                                            )

                                        // The full response object is the third argument here,
                                        // while every branch of the HTTP-failure path below passes
                                        // null.
                                        callBack.onServerError(status, errorMsg, jsonObject)
                                    }
                                }
                            }

                            else -> {
                                // HTTP failures are logged to analytics before the error is
                                // classified, so the event is recorded even when the handling
                                // below throws and falls into the catch.
                                val delayTime =
                                    System.currentTimeMillis() - reqStartTime
                                val params = Bundle()
                                params.putLong("Time", delayTime)
                                params.putString("Result", "http $code")
                                FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                    .logEvent("API_Error_Buy", params)

                                try {
                                    // The context is taken with !!, so a null application instance
                                    // throws NullPointerException inside the try and the catch
                                    // reports -10.
                                    val context = LetsApplication.instance!!
                                    var toastMsg = String.format(
                                        context.getString(R.string.toast_error_api),
                                        code
                                    )
                                    if (error.equals(
                                            "server",
                                            true
                                        )
                                    ) {
                                        // A non-empty server error body supplies the message sent
                                        // with -13; an empty one keeps the formatted
                                        // toast_error_api text.
                                        if (!TextUtils.isEmpty(body)) {
                                            val errJson = JSONObject(body)
                                            toastMsg = errJson.optString("error")
                                        }
                                        callBack.onServerError(
                                            -13,
                                            toastMsg,
                                            null
                                        )
                                    } else if (error.equals(
                                            "network",
                                            true
                                        )
                                    ) {
                                        callBack.onServerError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if (error.equals(
                                            "changed",
                                            true
                                        )
                                    ) {
                                        // Besides storing the ids and calling onError with the
                                        // body's status, this case logs an API_Error_Buy event
                                        // with that status, reusing the delay measured above.
                                        val errJson = JSONObject(body)
                                        val status =
                                            errJson.optInt("status")
                                        val billUser = UserInfo()
                                        billUser.gearId = errJson.optString("gid")
                                        billUser.regId = errJson.optString("rid")
                                        loginStore!!.saveAccountIds(billUser)
                                        callBack.onError(status)
                                        val params = Bundle()
                                        params.putLong("Time", delayTime)
                                        params.putString("Result", "status $status")
                                        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                            .logEvent(
                                                "API_Error_Buy",
                                                params
                                            )
                                    } else if (error.equals(
                                            "params",
                                            true
                                        )
                                    ) {
                                        // The server's status and error text go to onServerError
                                        // unchanged, with null as the JSON argument.
                                        val errJson = JSONObject(body)
                                        val status =
                                            errJson.optInt("status")
                                        val errorMsg =
                                            errJson.optString("error")
                                        callBack.onServerError(status, errorMsg, null)
                                    } else {
                                        // Unrecognized or null error strings are reported as -10
                                        // with the formatted default message.
                                        callBack.onServerError(
                                            -10,
                                            toastMsg,
                                            null
                                        )
                                    }
                                } catch (e: Exception) {
                                    callBack.onServerError(-10, null, null)
                                }
                            }
                        }
                        // destroy is called once the when has finished.
                        res.destroy()
                    } ?: let {
                        val delayTime =
                            System.currentTimeMillis() - reqStartTime
                        val params = Bundle()
                        params.putLong("Time", delayTime)
                        params.putString("Result", "client -10")
                        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                            .logEvent("API_Error_Buy", params)
                        callBack.onServerError(-10, null, null)
                    }
                }
            })

            // A null return from callApi is logged and reported as -10.
            if (result == null) {
                FileLogger.enqueue("billResult: $result")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Confirms a bill with a PUT to android30/services/bill/ followed by billId as given. On
     * status 0 the response's level and edate are stored as the account's plan through
     * saveAccountStats, and onSuccess receives the expiry value with any dialog. Rejected statuses
     * and HTTP failures log API_Error_Confirm_Pay events with the delay since the request was
     * sent.
     */
    override fun confirmPay(
        billId: String,
        transactionId: String?,
        callBack: BillCallback
    ) {
        try {
            val jsonBody = JSONObject()
            // A null or empty transactionId sends the body {} with no extension; a transactionId
            // of "abc" sends {"extension":{"transaction_id":"abc"}}.
            if (!TextUtils.isEmpty(transactionId)) {
                val jsonBill = JSONObject()
                jsonBill.put("transaction_id", transactionId)
                jsonBody.put("extension", jsonBill)
            }

            // billId is appended without any escaping, so a billId of 42 gives
            // android30/services/bill/42.
            val request = "android30/services/bill/$billId"
            val jsonObj = JSONObject()
            jsonObj.put("method", "PUT")
            jsonObj.put("classify", "purchase")
            jsonObj.put("uri", request)
            jsonObj.put("body", jsonBody.toString())

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }

            // Start time for the delays reported in the API_Error_Confirm_Pay events below.
            val reqStartTime = System.currentTimeMillis()
            val requestJson = jsonObj.toString()
            val result = apiAgent.callApi(requestJson, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.also { res ->
                        val code = res.code.toInt()
                        val error = res.error
                        val body = res.body
                        FileLogger.enqueue("confirmPay $error; $code body: $body")

                        when (res.isSuccessful) {
                            true -> {
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optInt("status")
                                val errorMsg = jsonObject.optString("error")
                                when (status == 0) {
                                    true -> {
                                        // A fresh UserInfo carries only level and expiresAt into
                                        // saveAccountStats, and the stats are stored before
                                        // onSuccess runs.
                                        val planInfo = UserInfo()
                                        val planLevel =
                                            jsonObject.optString("level")
                                        // Matching ignores case: "Platinum" maps to level 3 and
                                        // "STANDARD" to 2, while any other text, including the
                                        // empty string from a missing field, maps to
                                        // AppConfig.ZERO as a Long.
                                        when {
                                            "platinum".equals(planLevel, true) -> {
                                                planInfo.level = 3
                                            }

                                            "standard".equals(planLevel, true) -> {
                                                planInfo.level = 2
                                            }

                                            else -> planInfo.level = AppConfig.ZERO.toLong()
                                        }
                                        // optLong gives 0 when edate is missing, and that 0 is
                                        // both stored as expiresAt and passed to onSuccess.
                                        val edate =
                                            jsonObject.optLong("edate")
                                        planInfo.expiresAt = edate

                                        loginStore!!.saveAccountStats(planInfo)

                                        var dialogInfo: DialogInfo? = null
                                        if (jsonObject.has("dialog")) {
                                            try {
                                                val dialog = jsonObject.getJSONObject("dialog")
                                                val desc = dialog.optString("desc")
                                                val icon = dialog.optInt("icon")
                                                val dialogBtns = dialog.optJSONArray("buttons")
                                                val dialogBtnArray: MutableList<Pair<String, String>> =
                                                    java.util.ArrayList()
                                                if (dialogBtns != null) {
                                                    var i = 0
                                                    val itemCount = dialogBtns.length()
                                                    while (i < itemCount) {
                                                        val btnJson = dialogBtns.optJSONObject(i)
                                                        val btnText = btnJson.optString("text")
                                                        val btnUrl = btnJson.optString("url")
                                                        val pair: Pair<String, String> =
                                                            Pair(btnText, btnUrl)
                                                        dialogBtnArray.add(pair)
                                                        i++
                                                    }
                                                }
                                                dialogInfo =
                                                    DialogInfo(icon, desc, dialogBtnArray)
                                            } catch (e: JSONException) {
                                                dialogInfo = null
                                            }
                                        }

                                        callBack.onSuccess(edate, dialogInfo)
                                    }

                                    else -> {
                                        // For a rejected status the listener is told first and the
                                        // analytics event, carrying "status" and the code, is
                                        // logged afterwards.
                                        callBack.onServerError(status, errorMsg, null)

                                        val delayTime =
                                            System.currentTimeMillis() - reqStartTime
                                        val params = Bundle()
                                        params.putLong("Time", delayTime)
                                        params.putString("Result", "status $status")
                                        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                            .logEvent(
                                                "API_Error_Confirm_Pay", params
                                            )
                                    }
                                }
                            }

                            else -> {
                                try {
                                    // A null application instance throws at this !! and the catch
                                    // reports -10; the HTTP event after the catch is still logged.
                                    val context = LetsApplication.instance!!
                                    var toastMsg =
                                        String.format(
                                            context.getString(R.string.toast_error_api),
                                            code
                                        )
                                    // Server errors take the body's error field as the message
                                    // when the body is not empty and report -13; the other
                                    // branches follow the same rules as in fetchServices.
                                    if (error.equals("server", true)) {
                                        if (!TextUtils.isEmpty(body)) {
                                            val errJson = JSONObject(body)
                                            toastMsg = errJson.optString("error")
                                        }
                                        callBack.onServerError(
                                            -13,
                                            toastMsg,
                                            null
                                        )
                                    } else if (error.equals("network", true)) {
                                        callBack.onServerError(
                                            -12,
                                            LetsApplication.instance!!.getString(
                                                R.string.toast_net_error
                                            ), null
                                        )
                                    } else if (error.equals("changed", true)) {
                                        // New gid and rid are saved before onError receives the
                                        // body's status, and the case also logs an
                                        // API_Error_Confirm_Pay event with that status.
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val billUser = UserInfo()
                                        billUser.gearId = errJson.optString("gid")
                                        billUser.regId = errJson.optString("rid")
                                        loginStore!!.saveAccountIds(billUser)
                                        callBack.onError(status)
                                        val delayTime =
                                            System.currentTimeMillis() - reqStartTime
                                        val params = Bundle()
                                        params.putLong("Time", delayTime)
                                        params.putString("Result", "status $status")
                                        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
                                            .logEvent(
                                                "API_Error_Confirm_Pay", params
                                            )
                                    } else if (error.equals("params", true)) {
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val errorMsg = errJson.optString("error")
                                        callBack.onServerError(status, errorMsg, null)
                                    } else {
                                        callBack.onServerError(
                                            -10,
                                            toastMsg, null
                                        )
                                    }
                                } catch (e: Exception) {
                                    callBack.onServerError(-10, null, null)
                                }
                                // This event is logged after the classification and its catch, so
                                // it is recorded whichever branch ran; Result holds the HTTP code,
                                // for example "http 502".
                                val delayTime = System.currentTimeMillis() - reqStartTime
                                val params = Bundle()
                                params.putLong("Time", delayTime)
                                params.putString("Result", "http $code")
                                FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent(
                                    "API_Error_Confirm_Pay", params
                                )
                            }
                        }
                        // destroy runs once the when has finished.
                        res.destroy()
                    } ?: callBack.onServerError(-10, null, null)
                }
            })

            // A null return from callApi is logged and reported as -10.
            if (result == null) {
                FileLogger.enqueue("confirmPay $result")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            // Failures while building the body or envelope, or inside callApi, end here as -10.
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Sends purchase data with a PUT to android30/services/bill/google. purchaseDate must be the
     * text of a JSON object; it is parsed and nested as purchase_data, so invalid text throws
     * JSONException before any request and the outer catch reports -10. On status 0 the plan level
     * and edate are stored as in confirmPay, but this method logs no analytics events.
     */
    override fun confirmGooglePurchase(purchaseDate: String, callBack: BillCallback) {
        try {
            val jsonBody = JSONObject()
            val json = JSONObject(purchaseDate)
            jsonBody.put("purchase_data", json)
            val uri = "android30/services/bill/google"
            // Unlike the body, whose purchase_data is a nested object, the envelope still carries
            // the body as a string.
            val jsonObj = JSONObject().apply {
                put("method", "PUT")
                put("classify", "purchase")
                put("uri", uri)
                put("body", jsonBody.toString())
            }
            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }
            val request = jsonObj.toString()
            val purchaseServiceResult = apiAgent.callApi(request, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.also { res ->
                        val code = res.code.toInt()
                        val error = res.error
                        val body = res.body
                        FileLogger.enqueue("google confirm $error; $code; $body")

                        when (res.isSuccessful) {
                            true -> {
                                val jsonObject =
                                    JSONObject(body)
                                val status =
                                    jsonObject.optInt("status")
                                val errorMsg =
                                    jsonObject.optString("error")
                                // A non-zero status passes the full response object to
                                // onServerError along with the body's error text.
                                if (status == 0) {
                                    val planInfo = UserInfo()
                                    val level =
                                        jsonObject.optString("level")
                                    // Same case-insensitive mapping as confirmPay: "platinum" to
                                    // 3, "standard" to 2, anything else to AppConfig.ZERO.
                                    when {
                                        "platinum".equals(level, true) -> {
                                            planInfo.level = 3
                                        }

                                        "standard".equals(level, true) -> {
                                            planInfo.level = 2
                                        }

                                        else -> {
                                            planInfo.level = AppConfig.ZERO.toLong()
                                        }
                                    }
                                    // optLong yields 0 for a missing edate; the value is stored
                                    // before onSuccess receives it.
                                    val number = jsonObject.optLong("edate")
                                    planInfo.expiresAt = number

                                    // The plan is saved before the dialog is parsed, so a
                                    // malformed dialog never keeps the stats from being stored.
                                    loginStore!!.saveAccountStats(planInfo)

                                    var dialogInfo: DialogInfo? = null
                                    if (jsonObject.has("dialog")) {
                                        try {
                                            val dialog = jsonObject.getJSONObject("dialog")
                                            val desc = dialog.optString("desc")
                                            val icon = dialog.optInt("icon")
                                            val dialogBtns = dialog.optJSONArray("buttons")
                                            val dialogBtnArray: MutableList<Pair<String, String>> =
                                                java.util.ArrayList()
                                            if (dialogBtns != null) {
                                                var i = 0
                                                val itemCount = dialogBtns.length()
                                                while (i < itemCount) {
                                                    val btnJson =
                                                        dialogBtns.optJSONObject(i)
                                                    val btnText = btnJson.optString("text")
                                                    val btnUrl = btnJson.optString("url")
                                                    val pair: Pair<String, String> =
                                                        Pair(btnText, btnUrl)
                                                    dialogBtnArray.add(pair)
                                                    i++
                                                }
                                            }
                                            dialogInfo =
                                                DialogInfo(icon, desc, dialogBtnArray)
                                        } catch (e: JSONException) {
                                            dialogInfo = null
                                        }
                                    }

                                    callBack.onSuccess(number, dialogInfo)

                                } else callBack.onServerError(status, errorMsg, jsonObject)
                            }

                            else -> {
                                // Failure handling mirrors the other methods: server errors report
                                // -13, network errors -12, and a changed error stores ids and
                                // calls onError; any exception in this block becomes -10.
                                try {
                                    val context = LetsApplication.instance!!
                                    var toastMsg =
                                        String.format(
                                            context.getString(R.string.toast_error_api),
                                            code
                                        )
                                    if (error.equals(
                                            "server",
                                            true
                                        )
                                    ) {
                                        if (!TextUtils.isEmpty(body)) {
                                            val errJson = JSONObject(body)
                                            toastMsg = errJson.optString("error")
                                        }
                                        callBack.onServerError(
                                            -13,
                                            toastMsg,
                                            null
                                        )
                                    } else if (error.equals(
                                            "network",
                                            true
                                        )
                                    ) {
                                        callBack.onServerError(
                                            -12,
                                            LetsApplication.instance!!
                                                .getString(R.string.toast_net_error), null
                                        )
                                    } else if (error.equals(
                                            "changed",
                                            true
                                        )
                                    ) {
                                        // gid and rid from the body are saved as the account ids,
                                        // then onError receives the body's status.
                                        val errJson = JSONObject(body)
                                        val status =
                                            errJson.optInt("status")
                                        val billUser = UserInfo()
                                        billUser.gearId = errJson.optString("gid")
                                        billUser.regId = errJson.optString("rid")
                                        loginStore!!.saveAccountIds(billUser)
                                        callBack.onError(status)
                                    } else if (error.equals(
                                            "params",
                                            true
                                        )
                                    ) {
                                        // The server's own status and error text are passed
                                        // through with null as the JSON argument.
                                        val errJson = JSONObject(body)
                                        val status =
                                            errJson.optInt("status")
                                        val errorMsg =
                                            errJson.optString("error")
                                        callBack.onServerError(status, errorMsg, null)
                                    } else {
                                        callBack.onServerError(-10, toastMsg, null)
                                    }
                                } catch (e: Exception) {
                                    callBack.onServerError(-10, null, null)
                                }
                            }
                        }
                        // destroy runs once the when has finished.
                        res.destroy()
                    } ?: callBack.onServerError(-10, null, null)
                }
            })
            // A null return from callApi is logged and reported as -10.
            if (purchaseServiceResult == null) {
                FileLogger.enqueue("googlePlay is $purchaseServiceResult")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Registers a card by token and source with POST. On status 0 the response's card_id, brand,
     * last4 and card_status become a PaymentCard.
     */
    override fun addCard(cardToken: String, sourceId: String, callBack: ProductCallback) {
        try {
            // The token and source form the body; like the others, the POST carries it as a string
            // field of the envelope.
            val jsonCard = JSONObject()
            jsonCard.put("source", sourceId)
            jsonCard.put("token", cardToken)

            val jsonObj = JSONObject()
            jsonObj.put("method", "POST")
            jsonObj.put("classify", "purchase")
            jsonObj.put("uri", "android30/services/cards")
            jsonObj.put("body", jsonCard.toString())

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }

            val request = jsonObj.toString()
            val result = apiAgent.callApi(request, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.also { res ->
                        val code = res.code.toInt()
                        val body = res.body
                        val error = res.error
                        FileLogger.enqueue("addCard: $error; $code body: $body")

                        when (res.isSuccessful) {
                            true -> {
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optInt("status")
                                val errorMsg = jsonObject.optString("error")
                                // On status 0 the dialog is parsed first and the card fields are
                                // read after, so a dialog that fails to parse still yields a card.
                                if (status == 0) {
                                    var dialogInfo: DialogInfo? = null
                                    if (jsonObject.has("dialog")) {
                                        try {
                                            val dialog = jsonObject.getJSONObject("dialog")
                                            val desc = dialog.optString("desc")
                                            val icon = dialog.optInt("icon")
                                            val dialogBtns = dialog.optJSONArray("buttons")
                                            val dialogBtnArray: MutableList<Pair<String, String>> =
                                                java.util.ArrayList()
                                            if (dialogBtns != null) {
                                                var i = 0
                                                val itemCount = dialogBtns.length()
                                                while (i < itemCount) {
                                                    val btnJson = dialogBtns.optJSONObject(i)
                                                    val btnText = btnJson.optString("text")
                                                    val btnUrl = btnJson.optString("url")
                                                    val pair: Pair<String, String> =
                                                        Pair(btnText, btnUrl)
                                                    dialogBtnArray.add(pair)
                                                    i++
                                                }
                                            }
                                            dialogInfo =
                                                DialogInfo(icon, desc, dialogBtnArray)
                                        } catch (e: JSONException) {
                                            dialogInfo = null
                                        }
                                    }

                                    // Each card field defaults to an empty string when absent, so
                                    // a PaymentCard is built even from a response that lacks them.
                                    val cardId = jsonObject.optString("card_id")
                                    val brand = jsonObject.optString("brand")
                                    val last4 = jsonObject.optString("last4")
                                    val cardStatus = jsonObject.optString("card_status")
                                    val payInfo = PaymentCard(cardId, brand, last4, cardStatus)
                                    // A non-zero status passes null as the JSON argument to
                                    // onServerError, unlike the bill methods, which pass the
                                    // response object.
                                    callBack.onSuccess(payInfo, dialogInfo)
                                } else callBack.onServerError(status, errorMsg, null)
                            }

                            else -> {
                                // The application context is required for both toast messages; a
                                // null instance throws at the !! and the catch reports -10.
                                try {
                                    val context = LetsApplication.instance!!
                                    var toastMsg = String.format(
                                        context.getString(R.string.toast_error_api),
                                        code
                                    )
                                    // A server error with a non-empty body uses the body's error
                                    // field as the -13 message; an empty body keeps the formatted
                                    // default.
                                    if (error.equals(
                                            "server",
                                            true
                                        )
                                    ) {
                                        if (!TextUtils.isEmpty(body)) {
                                            val errJson = JSONObject(body)
                                            toastMsg = errJson.optString("error")
                                        }
                                        callBack.onServerError(
                                            -13,
                                            toastMsg,
                                            null
                                        )
                                    } else if (error.equals(
                                            "network",
                                            true
                                        )
                                    ) {
                                        callBack.onServerError(
                                            -12,
                                            LetsApplication.instance!!.getString(
                                                R.string.toast_net_error
                                            ), null
                                        )
                                    } else if (error.equals(
                                            "changed",
                                            true
                                        )
                                    ) {
                                        // The ids from gid and rid are saved, and the body's
                                        // status is handed to onError.
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val billUser = UserInfo()
                                        billUser.gearId = errJson.optString("gid")
                                        billUser.regId = errJson.optString("rid")
                                        loginStore!!.saveAccountIds(billUser)
                                        callBack.onError(status)
                                    } else if (error.equals(
                                            "params",
                                            true
                                        )
                                    ) {
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val errorMsg = errJson.optString("error")
                                        callBack.onServerError(status, errorMsg, null)
                                    } else {
                                        callBack.onServerError(-10, toastMsg, null)
                                    }
                                } catch (e: Exception) {
                                    callBack.onServerError(-10, null, null)
                                }
                            }
                        }
                        // destroy runs once the when has finished.
                        res.destroy()
                    } ?: callBack.onServerError(-10, null, null)
                }
            })
            // A null return from callApi is logged and reported as -10.
            if (result == null) {
                FileLogger.enqueue("addCard $result")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Asks for a bill paid with a saved card, using the same GET on android30/services/bill as
     * fetchBill with the card id nested under extension. On status 0 onSuccess receives the billid
     * string, the response's extension object, null when absent, and any dialog. This method logs
     * no analytics events.
     */
    override fun payWithCard(
        cid: String, cardId: String, sid: String, callBack: ResultJsonCallback
    ) {
        try {
            val jsonExtend = JSONObject()
            // cid "c1", cardId "k9" and sid "s2" give a body holding cid "c1", sid "s2" and an
            // extension object {"card_id":"k9"}.
            jsonExtend.put("card_id", cardId)

            val jsonBody = JSONObject()
            jsonBody.put("cid", cid)
            jsonBody.put("sid", sid)
            jsonBody.put("extension", jsonExtend)

            val jsonObj = JSONObject()
            jsonObj.put("method", "GET")
            jsonObj.put("classify", "purchase")
            jsonObj.put("uri", "android30/services/bill")
            jsonObj.put("body", jsonBody.toString())

            val apiAgent = LetsApplication.apiAgent
            if (apiAgent == null) {
                FileLogger.enqueue("apiAgent is null")
                callBack.onServerError(-10, null, null)
                return
            }

            val request = jsonObj.toString()
            val result = apiAgent.callApi(request, object : AsyncCallback {
                override fun callback(result: ApiResult?) {
                    result?.also { res ->
                        val code = res.code.toInt()
                        val body = res.body
                        val error = res.error
                        FileLogger.enqueue("card buy: $error; $code body: $body")

                        when (res.isSuccessful) {
                            true -> {
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optInt("status")
                                val errorMsg = jsonObject.optString("error")
                                // A status of 0, including a missing status, is success; any other
                                // value passes the full response object to onServerError.
                                if (status == 0) {
                                    var dialogInfo: DialogInfo? = null
                                    if (jsonObject.has("dialog")) {
                                        try {
                                            val dialog = jsonObject.getJSONObject("dialog")
                                            val desc = dialog.optString("desc")
                                            val icon = dialog.optInt("icon")
                                            val dialogBtns = dialog.optJSONArray("buttons")
                                            val dialogBtnArray: MutableList<Pair<String, String>> =
                                                java.util.ArrayList()
                                            if (dialogBtns != null) {
                                                var i = 0
                                                val itemCount = dialogBtns.length()
                                                while (i < itemCount) {
                                                    val btnJson = dialogBtns.optJSONObject(i)
                                                    val btnText = btnJson.optString("text")
                                                    val btnUrl = btnJson.optString("url")
                                                    val pair: Pair<String, String> =
                                                        Pair(btnText, btnUrl)
                                                    dialogBtnArray.add(pair)
                                                    i++
                                                }
                                            }
                                            dialogInfo = DialogInfo(icon, desc, dialogBtnArray)
                                        } catch (e: JSONException) {
                                            dialogInfo = null
                                        }
                                    }
                                    // optString gives an empty string for a missing billid, which
                                    // is still passed to onSuccess.
                                    callBack.onSuccess(jsonObject.optString("billid"),
                                        jsonObject.optJSONObject("extension"), dialogInfo
                                    )
                                } else callBack.onServerError(status, errorMsg, jsonObject)
                            }

                            else -> {
                                try {
                                    // A null application instance throws at this !! and the catch
                                    // below reports -10 with no message.
                                    val context = LetsApplication.instance!!
                                    var toastMsg = String.format(
                                        context.getString(R.string.toast_error_api),
                                        code
                                    )
                                    // Server errors use the body's error field when the body is
                                    // not empty and report -13; network errors report -12 with the
                                    // localized string.
                                    if (error.equals(
                                            "server",
                                            true
                                        )
                                    ) {
                                        if (!TextUtils.isEmpty(body)) {
                                            val errJson = JSONObject(body)
                                            toastMsg = errJson.optString("error")
                                        }
                                        callBack.onServerError(
                                            -13,
                                            toastMsg,
                                            null
                                        )
                                    } else if (error.equals(
                                            "network",
                                            true
                                        )
                                    ) {
                                        callBack.onServerError(
                                            -12,
                                            LetsApplication.instance!!.getString(R.string.toast_net_error),
                                            null
                                        )
                                    } else if (error.equals(
                                            "changed",
                                            true
                                        )
                                    ) {
                                        // The new gid and rid are saved through loginStore, then
                                        // onError receives the status from the body.
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val billUser = UserInfo()
                                        billUser.gearId = errJson.optString("gid")
                                        billUser.regId = errJson.optString("rid")
                                        loginStore!!.saveAccountIds(billUser)
                                        callBack.onError(status)
                                    } else if (error.equals(
                                            "params",
                                            true
                                        )
                                    ) {
                                        // The server's own status and error text are passed
                                        // through, with null as the JSON argument.
                                        val errJson = JSONObject(body)
                                        val status = errJson.optInt("status")
                                        val errorMsg = errJson.optString("error")
                                        callBack.onServerError(status, errorMsg, null)
                                    } else {
                                        callBack.onServerError(-10, toastMsg, null)
                                    }
                                } catch (e: Exception) {
                                    callBack.onServerError(-10, null, null)
                                }
                            }
                        }
                        // destroy runs once the when has finished.
                        res.destroy()
                    } ?: callBack.onServerError(-10, null, null)
                }
            })
            // A null return from callApi is logged and reported as -10.
            if (result == null) {
                FileLogger.enqueue("stripePay $result")
                callBack.onServerError(-10, null, null)
            }
        } catch (e: Exception) {
            callBack.onServerError(-10, null, null)
        }
    }

    /**
     * Removes a saved card with a DELETE on android30/services/cards/ followed by cardId as given,
     * and sends no body field. This method has no outer try, so an exception while building the
     * envelope or inside callApi reaches the caller instead of becoming -10. The success body is
     * parsed inside its own try, so bad JSON there still ends as -10.
     */
    override fun deleteCard(cardId: String, callBack: ResultCallback) {
        // cardId is appended without escaping, so a cardId of k9 gives
        // android30/services/cards/k9.
        val uri = "android30/services/cards/$cardId"
        val jsonObj = JSONObject()
        jsonObj.put("method", "DELETE")
        jsonObj.put("classify", "purchase")
        jsonObj.put("uri", uri)
        val apiAgent = LetsApplication.apiAgent
        if (apiAgent == null) {
            FileLogger.enqueue("apiAgent is null")
            callBack.onServerError(-10, null, null)
            return
        }
        val request = jsonObj.toString()
        val result = apiAgent.callApi(request, object : AsyncCallback {
            override fun callback(result: ApiResult?) {
                result?.also { res ->
                    val code = res.code.toInt()
                    val body = res.body
                    val error = res.error
                    FileLogger.enqueue("deleteCard: $error; $code body: $body")

                    when (res.isSuccessful) {
                        true -> {
                            // Wraps the parse so that a malformed success body, or an exception
                            // thrown from the dialog handling, reports -10 instead of leaving the
                            // callback.
                            try {
                                val jsonObject = JSONObject(body)
                                val status = jsonObject.optInt("status")
                                val errorMsg = jsonObject.optString("error")
                                if (status == 0) {
                                    var dialogInfo: DialogInfo? = null
                                    if (jsonObject.has("dialog")) {
                                        try {
                                            val dialog = jsonObject.getJSONObject("dialog")
                                            val desc = dialog.optString("desc")
                                            val icon = dialog.optInt("icon")
                                            val dialogBtns = dialog.optJSONArray("buttons")
                                            val dialogBtnArray: MutableList<Pair<String, String>> =
                                                java.util.ArrayList()
                                            if (dialogBtns != null) {
                                                var i = 0
                                                val itemCount = dialogBtns.length()
                                                while (i < itemCount) {
                                                    val btnJson = dialogBtns.optJSONObject(i)
                                                    val btnText = btnJson.optString("text")
                                                    val btnUrl = btnJson.optString("url")
                                                    val pair: Pair<String, String> =
                                                        Pair(btnText, btnUrl)
                                                    dialogBtnArray.add(pair)
                                                    i++
                                                }
                                            }
                                            dialogInfo =
                                                DialogInfo(icon, desc, dialogBtnArray)
                                        } catch (e: JSONException) {
                                            dialogInfo = null
                                        }
                                    }
                                    // Success carries only the optional dialog; nothing about the
                                    // deleted card is read from the response.
                                    callBack.onSuccess(dialogInfo)
                                } else callBack.onServerError(status, errorMsg, jsonObject)
                            } catch (e: Exception) {
                                callBack.onServerError(-10, null, null)
                            }
                        }

                        else -> {
                            // Failure handling follows the same branches as the other methods; a
                            // null application instance throws at this !! and becomes -10.
                            try {
                                val context = LetsApplication.instance!!
                                var toastMsg = String.format(
                                    context.getString(R.string.toast_error_api),
                                    code
                                )
                                // A non-empty server error body supplies the -13 message from its
                                // error field; an empty body keeps the formatted toast_error_api
                                // text.
                                if (error.equals(
                                        "server",
                                        true
                                    )
                                ) {
                                    if (!TextUtils.isEmpty(body)) {
                                        val errJson = JSONObject(body)
                                        toastMsg = errJson.optString("error")
                                    }
                                    callBack.onServerError(
                                        -13,
                                        toastMsg,
                                        null
                                    )
                                } else if (error.equals(
                                        "network",
                                        true
                                    )
                                ) {
                                    callBack.onServerError(
                                        -12,
                                        LetsApplication.instance!!
                                            .getString(R.string.toast_net_error),
                                        null
                                    )
                                } else if (error.equals(
                                        "changed",
                                        true
                                    )
                                ) {
                                    // The new gid and rid are saved, then onError receives the
                                    // body's status.
                                    val errJson = JSONObject(body)
                                    val status = errJson.optInt("status")
                                    val billUser = UserInfo()
                                    billUser.gearId = errJson.optString("gid")
                                    billUser.regId = errJson.optString("rid")
                                    loginStore!!.saveAccountIds(billUser)
                                    callBack.onError(status)
                                } else if (error.equals(
                                        "params",
                                        true
                                    )
                                ) {
                                    // The server's status and error text are forwarded unchanged,
                                    // with null as the JSON argument.
                                    val errJson = JSONObject(body)
                                    val status = errJson.optInt("status")
                                    val errorMsg = errJson.optString("error")
                                    callBack.onServerError(status, errorMsg, null)
                                } else {
                                    callBack.onServerError(-10, toastMsg, null)
                                }
                            } catch (e: Exception) {
                                callBack.onServerError(-10, null, null)
                            }
                        }
                    }
                    // destroy runs once the when has finished.
                    res.destroy()
                } ?: callBack.onServerError(-10, null, null)
            }
        })
        // A null return from callApi is logged and reported as -10.
        if (result == null) {
            FileLogger.enqueue("deleteCardResult is $result")
            callBack.onServerError(-10, null, null)
        }
    }
}

/*
 * Reports the device-binding result to the owning LoginWithDeviceUseCase and to analytics. On
 * success it tags Firebase and Crashlytics with the user's gearId and saves "Login_Success". It
 * then hands status and tip to the use case callback, sets the "Services" user property and logs
 * "API_Success_Login". On error it saves "user_login_fail", labels the code and logs
 * "API_Error_Login" before passing code and message on. onFailure only calls the callback's
 * onStart.
 */
package app.login.gateway

import android.content.Context
import android.os.Bundle
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.config.AppConfig
import app.user.info.UserInfo
import app.core.util.FileLogger
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import world.letsgo.booster.android.application.LetsApplication

class LoginWithDeviceCallback(private val owner: LoginWithDeviceUseCase) : AccountService.BindDeviceCallback {
    override fun onSuccess(loginStatus: Int, user: UserInfo, loginTip: String, dialogInfo: DialogInfo?) {
        FirebaseAnalytics.getInstance(LetsApplication.instance!!).setUserId(user.gearId)
        Crashlytics.setUserIdentifier(user.gearId)
        LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit().putBoolean("Login_Success", true).apply()
        // The use case callback hears of success before the analytics calls below run.
        owner.callback.onSuccess(LoginWithDeviceUseCase.LoginResponseValues(loginStatus, loginTip))
        var levelName: String? = null
        val level = user.level.toInt()
        // Any level other than ZERO, 2 or 3 leaves levelName null, and the "Services" property is
        // then set with null.
        when (level) {
            AppConfig.ZERO -> levelName = "expired"
            2 -> levelName = "standard"
            3 -> levelName = "platinum"
        }
        FirebaseAnalytics.getInstance(LetsApplication.instance!!).setUserProperty("Services", levelName)
        val params = Bundle()
        val lastUpdate = AppConfig.lastUpdate
        params.putString("User", LetsApplication.apiAgent?.rid)
        params.putString("Device", LetsApplication.apiAgent?.gid)
        params.putLong("Stamp", System.currentTimeMillis())
        // Returner is true only when loginStatus is 1.
        params.putBoolean("Returner", loginStatus == 1)
        // Time is the milliseconds elapsed since AppConfig.lastUpdate and is left out when that
        // value is null.
        if (lastUpdate != null) {
            params.putLong("Time", System.currentTimeMillis() - lastUpdate)
        }
        FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("API_Success_Login", params)
        FileLogger.enqueue("Login Success")
    }

    override fun onFailure(code: Int) {
        owner.callback.onStart()
    }

    override fun onError(code: Int, message: String?, error: JSONObject?) {
        LetsApplication.instance!!.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit().putBoolean("user_login_fail", true).apply()
        var result: String? = null
        // For example, 403 gives "http 403", -20 gives "client -20", and any other code, such as
        // 401, gives "status 401".
        when (code) {
            304, 400, 403, 500, 502 -> result = "http " + code
            -10, -20, -30 -> result = "client " + code
            else -> result = "status " + code
        }
        val params = Bundle()
        val lastUpdate = AppConfig.lastUpdate
        params.putString("User", LetsApplication.apiAgent?.rid)
        params.putString("Device", LetsApplication.apiAgent?.gid)
        params.putLong("Stamp", System.currentTimeMillis())
        params.putString("Result", result)
        if (lastUpdate != null) {
            params.putLong("Time", System.currentTimeMillis() - lastUpdate)
        }
        FirebaseAnalytics.getInstance(LetsApplication.instance!!).logEvent("API_Error_Login", params)
        owner.callback.onError(code, message)
    }
}

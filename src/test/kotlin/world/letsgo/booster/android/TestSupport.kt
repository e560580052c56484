/*
 * Top-level helpers that the Robolectric tests share to reach the app's services and the backend.
 * Most of them go through await, which blocks the test thread for up to five seconds on a
 * CompletableFuture that a callback completes. They therefore return whatever the callback
 * reported (a code, a message or a body) rather than throwing. call wraps ApiAgent.callApi in a
 * JSON request, and pay, newDevice and joinDevice are built on it. waitFor pumps the main looper
 * for results that are delivered there.
 */
package world.letsgo.booster.android

import account.remote.AccountApiClient
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import app.account.storage.DatabaseHolder
import app.db.columns.UserInfoColumns
import app.user.info.UserInfo
import falconapi.ApiAgent
import falconapi.Backend
import falconapi.Falconapi
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import shadows.engine.ShadowFalcon
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.proxy.ProxyService

// Setup the Robolectric tests share: the bound ProxyService, the device login and the backend stand-in's calls.

val accounts: AccountServiceImpl get() = AccountServiceImpl.getInstance(AccountStore.getInstance()!!, AccountApiClient.getInstance()!!)!!

/** Makes the app's bindService reach a real ProxyService, and returns the service. */
fun bindProxyService(): ProxyService {
    // The "start" action is given both to the service's creation and to its onBind.
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, ProxyService::class.java).setAction("start")
    return Robolectric.buildService(ProxyService::class.java, intent).create().get().also {
        // After this, any bindService in the app for the ProxyService component gets the binder
        // that onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), it.onBind(intent))
    }
}

/**
 * This reads the service's private "falcon" field and returns its Robolectric shadow, so tests can
 * query the engine, for example its log level.
 */
fun engineOf(service: ProxyService): ShadowFalcon = Shadow.extract(ReflectionHelpers.getField(service, "falcon"))

/** Runs call with a future it completes, and returns what it completed with. */
fun await(call: (CompletableFuture<Any?>) -> Unit): Any? = CompletableFuture<Any?>().also(call).get(5, TimeUnit.SECONDS)

/** Logs this device in as the guide does: the login's status code, or its failure as text. */
fun logInDevice(androidId: String = "android-${System.nanoTime()}") = await { f ->
    // A new device has no stored account (the app's database outlives a test in its singleton).
    DatabaseHolder.getInstance()!!.database!!.delete(UserInfoColumns.tableName, null, null)
    // Each outcome is turned into a distinct value: success gives the Int code, failure gives
    // "failure N" and an error gives "code:message". The default androidId, taken from nanoTime,
    // makes each call a different device.
    accounts.bindDevice("phone", 0, androidId, object : AccountService.BindDeviceCallback {
        override fun onSuccess(code: Int, account: UserInfo, loginTip: String, dialog: DialogInfo?) { f.complete(code) }
        override fun onFailure(code: Int) { f.complete("failure $code") }
        override fun onError(code: Int, message: String?, json: JSONObject?) { f.complete("$code:$message") }
    })
}

/** Calls the backend as agent (this app's by default); returns the answer's body. */
fun call(method: String, uri: String, body: String = "{}", agent: ApiAgent = LetsApplication.apiAgent!!) = await { f ->
    agent.callApi(JSONObject().put("method", method).put("classify", "general").put("uri", uri).put("body", body).toString()) { f.complete(it.body) }
} as String

/** 30 standard days, bought and paid for agent's device. */
fun pay(agent: ApiAgent = LetsApplication.apiAgent!!) {
    // The bill request returns JSON whose billid names the bill to settle.
    val bill = JSONObject(call("GET", "android30/services/bill", """{"cid":"2","sid":"1"}""", agent)).getString("billid")
    Backend.getInstance().setPaid(bill)
    // The PUT comes after setPaid, so the bill it reports on is already paid.
    call("PUT", "android30/services/bill/$bill", "{}", agent)
}

/** Another device the backend knows. */
fun newDevice(): ApiAgent = Falconapi.newApiAgent("{}", null, null, null).also { call("POST", "android30/device", agent = it) }

/** Another device that joins the account name (password secret1). */
fun joinDevice(name: String) = newDevice().also { call("POST", "android30/user/devices", """{"username":"$name","password":"secret1"}""", it) }

/** Runs the main looper until done, for up to about 5 s. */
fun waitFor(done: () -> Boolean) {
    // There are 500 rounds with a 10 ms sleep after each, which is about five seconds; done is
    // checked right after each idle, so a result posted to the looper is seen at once.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    // fail throws an AssertionError, so the calling test stops here.
    fail("timed out")
}

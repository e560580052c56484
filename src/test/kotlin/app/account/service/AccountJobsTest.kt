/*
 * Runs the account, line, settings and payment managers end to end against Backend and the remote
 * clients. Each test logs a fresh device in, calls a manager method with a callback, and blocks in
 * await, which hands the test a CompletableFuture to complete. The user and pay helpers build one
 * object that implements every callback interface of a family. Each success or failure overload
 * turns its answer into a distinct value: the account, a name, a JSON body, "ok", a code, or a
 * "code:message" or "failure code" string. Backend state left by one call, such as a registered
 * name, is what later calls in the same test see.
 */
package app.account.service

import account.remote.NodeListFetcher
import account.remote.PurchaseServiceImpl
import account.remote.UpgradeChecker
import app.lineselect.model.LineBean
import app.account.model.BillInfo
import app.account.model.DialogInfo
import app.account.storage.SettingsStore
import app.account.storage.AccountStore
import app.account.storage.LineCache
import app.account.storage.ServiceDataCache
import app.user.info.AccountInfo
import app.user.info.UserInfo
import java.util.concurrent.CompletableFuture
import falconapi.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.letsgo.booster.android.accounts
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.await
import world.letsgo.booster.android.joinDevice
import world.letsgo.booster.android.newDevice

/**
 * The account, line, settings and pay jobs through the repositories and the real remote clients,
 * answered by the backend stand-in on the agent's thread.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Every overload completes the same future, so only the first callback fired counts; complete
     * ignores any later one.
     */
    private fun user(f: CompletableFuture<Any?>) = object : AccountService.UserInfoCallback, AccountService.BindDeviceCallback,
        AccountService.AccountRegisterCallback, AccountService.AccountBindingCallback, AccountService.DeviceQueryCallback,
        AccountService.RemoveDeviceCallback, AccountService.GetPasswordCallback, AccountService.UpdatePasswordCallback,
        AccountService.ReferrerCallback {
        override fun onSuccess(account: UserInfo, dialog: DialogInfo?) { f.complete(account) }
        override fun onSuccess(code: Int, account: UserInfo, loginTip: String, dialog: DialogInfo?) { f.complete(account) }
        override fun onSuccess(accountName: String) { f.complete(accountName) }
        override fun onSuccess(json: JSONObject) { f.complete(json) }
        override fun onSuccess() { f.complete("ok") }
        // Yields just the code, which is how an accepted referrer reads back as 0.
        override fun onSuccess(code: Int, tipMsg: String) { f.complete(code) }
        // Tips and server errors both become "code:message", so refusals compare as strings such
        // as "105:Wrong user name or password".
        override fun onTip(code: Int, tipMsg: String?) { f.complete("$code:$tipMsg") }
        override fun onFailure(code: Int) { f.complete("failure $code") }
        override fun onError(code: Int, message: String?, json: JSONObject?) { f.complete("$code:$message") }
    }

    /**
     * A card's info, an order's bill id or an order id completes the future; errors become strings
     * the same way as in user.
     */
    private fun pay(f: CompletableFuture<Any?>) = object : PayCallbacks.PayResultCallback, PayCallbacks.OrderCallback, PayCallbacks.BillCallback {
        override fun onSuccess(cardInfo: JSONObject?, pendingDialog: DialogInfo?) { f.complete(cardInfo) }
        override fun onSuccess(orderInfo: BillInfo, rawPayload: JSONObject?, pendingDialog: DialogInfo?) { f.complete(orderInfo.billId) }
        override fun onSuccess(orderId: Long?, pendingDialog: DialogInfo?) { f.complete(orderId) }
        override fun onError(code: Int) { f.complete("failure $code") }
        override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) { f.complete("$code:$errorMessage") }
    }

    /** Logs this device in (its first start). */
    private fun deviceLogin() = await { accounts.bindDevice("phone", 0, "android-${System.nanoTime()}", user(it)) } as UserInfo

    /** Logs this device in and registers an account named after the test's time. */
    private fun registered(): String {
        deviceLogin()
        // Keeps the last eight digits of nanoTime, so repeated runs pick differing names. The
        // register callback answers with the account name.
        val name = "user${System.nanoTime() % 100000000}"
        assertEquals(name, await { accounts.register(name, "secret1", user(it)) })
        return name
    }

    @Test
    fun deviceLoginThenAccountInfo() {
        val device = deviceLogin()
        // The logged-in gearId is the agent's gid as text, and the application keeps the same
        // value as a number.
        assertEquals(LetsApplication.apiAgent!!.gid, device.gearId)
        assertEquals(device.gearId!!.toLong(), LetsApplication.instance!!.gid)
        val info = await { accounts.loginFromRemote(user(it)) } as UserInfo
        // A new device's account has no paid time: level 0 (expired).
        assertEquals(0L, info.level)
        assertEquals(0L, info.expiresAt)
        assertEquals(device.regId, info.regId)
    }

    @Test
    fun registerLoginAndRefusals() {
        val name = registered()
        // A wrong password is refused with 105, re-registering a taken name with 106, and the
        // right password then logs in.
        assertEquals("105:Wrong user name or password", await { accounts.bindAccount(name, "wrong!", user(it)) })
        assertEquals("106:This user name is already taken", await { accounts.register(name, "other12", user(it)) })
        assertEquals(name, await { accounts.bindAccount(name, "secret1", user(it)) })
    }

    @Test
    fun devicesAndPassword() {
        val name = registered()
        // A second device joins the account.
        val other = joinDevice(name)
        // Marked before the query, which then lists both devices.
        accounts.markQueryPending()
        val list = await { accounts.queryAccountDevices(name, user(it)) } as JSONObject
        assertEquals(2, list.getJSONArray("devices").length())
        // Removal answers with the remaining devices, whose only entry is this device's gid.
        val left = await { accounts.removeDevice(name, other.gid, user(it)) } as JSONObject
        assertEquals(LetsApplication.apiAgent!!.gid, left.getJSONArray("devices").getJSONObject(0).getString("device_id"))
        assertEquals(1, left.getJSONArray("devices").length())

        // The password reads back as stored, so the update is checked by reading it again.
        assertEquals("secret1", await { accounts.getPassword(name, user(it)) })
        assertEquals("ok", await { accounts.updatePassword(name, "secret2", user(it)) })
        assertEquals("secret2", await { accounts.getPassword(name, user(it)) })
    }

    @Test
    fun inviterCodeAcceptedAndRefused() {
        val inviter = newDevice()
        deviceLogin()
        // An unknown id "1" is refused with 101, while the inviter's rid, known since newDevice
        // ran first, succeeds with code 0.
        assertEquals("101:Unknown referrer ID", await { accounts.checkReferrer("1", user(it)) })
        assertEquals(0, await { accounts.checkReferrer(inviter.rid, user(it)) })
    }

    @Test
    fun nodeListFetchedCachedAndReusedWhenNotModified() {
        deviceLogin()
        val lines = LineManager.create(LineCache.getInstance()!!, NodeListFetcher.getInstance()!!)
        val callback = { f: CompletableFuture<Any?> ->
            object : LineStore.LineCallback {
                override fun onSuccess(lineBean: LineBean, pendingDialog: DialogInfo?) { f.complete(lineBean) }
                override fun onFailure(code: Int) { f.complete("failure $code") }
                override fun onError(code: Int, errorMessage: String?, details: JSONObject?) { f.complete("$code:$errorMessage") }
            }
        }
        // The list is expired before each request; the first request passes no version.
        lines.markExpired()
        val fetched = await { lines.requestLines(null, callback(it)) } as LineBean
        // The first node is labelled "00", and every ip is a loopback address.
        assertEquals("00", fetched.nodes[0].first)
        assertTrue(fetched.nodes.size > 2 && fetched.ips.all { it.startsWith("127.") })
        // The cached version makes the backend answer "not modified"; the list comes from the cache.
        val version = lines.getVersion()
        assertTrue(version.isNotEmpty())
        lines.markExpired()
        // Passing the stored version returns a list with the same ips, named after that version.
        val cached = await { lines.requestLines(version, callback(it)) } as LineBean
        assertEquals(fetched.ips, cached.ips)
        assertEquals(version, cached.name)
    }

    @Test
    fun unreadableLineCacheAnswersNotFound() {
        val lines = LineManager.create(LineCache.getInstance()!!, NodeListFetcher.getInstance()!!)
        // The current entry is read first and written back after the request but before the
        // assertion, so the junk saved here does not outlive the test. A missing entry is restored
        // as an empty string.
        val cached = LineCache.getInstance()!![LineCache.getInstance()!!.cacheKey].first
        lines.save("not a node list")
        val answer = await { f ->
            lines.requestLines(null, object : LineStore.LineCallback {
                override fun onSuccess(lineBean: LineBean, pendingDialog: DialogInfo?) { f.complete(lineBean) }
                override fun onFailure(code: Int) { f.complete("failure $code") }
                override fun onError(code: Int, errorMessage: String?, details: JSONObject?) { f.complete("$code:$errorMessage") }
            })
        }
        lines.save(cached ?: "")
        // A cache that does not parse as a node list, with no version given, yields -40 with "Not
        // Found".
        assertEquals("-40:Not Found", answer)
    }

    @Test
    fun anotherAccountReplacesTheStoredOne() {
        deviceLogin()
        val store = AccountStore.getInstance()!!
        // setAccount stores a full account. saveAccountIds then replaces gearId and regId, so
        // loadAccount reports 1002.
        store.setAccount(UserInfo().apply { gearId = "1001"; regId = "2001"; name = "someone" })
        assertEquals("someone", store.loadAccount()!!.name)
        store.saveAccountIds(UserInfo().apply { gearId = "1002"; regId = "2002" })
        assertEquals("1002", store.loadAccount()!!.gearId)
    }

    @Test
    fun upgradeInfo() {
        deviceLogin()
        val settings = SettingsManager.create(SettingsStore.getInstance()!!, UpgradeChecker.getInstance()!!)
        // The 2.0.0 release is published before requestSettings, and the older version is
        // republished before the assertion, so a failure leaves no upgrade behind.
        Backend.getInstance().publishVersion("2.0.0", "Version 2.0.0", "", "")
        val info = await { f ->
            settings.requestSettings(object : SettingsProvider.SettingsCallback {
                override fun onSuccess(info: AccountInfo, pendingDialog: DialogInfo?) { f.complete(info) }
                override fun onError(code: Int) { f.complete("failure $code") }
                override fun onServerError(code: Int, errorMessage: String?, details: JSONObject?) { f.complete("$code:$errorMessage") }
            })
        } as AccountInfo
        Backend.getInstance().publishVersion("1.0.0", "", "", "") // the running version again: no upgrade
        assertEquals("2.0.0", info.version)
    }

    @Test
    fun payServicesAndUnpaidOrder() {
        deviceLogin()
        val payments = PayManager.create(ServiceDataCache.getInstance()!!, PurchaseServiceImpl.getInstance())
        // load runs with expired set, and its JSON lists the channels. The one at index 3 is
        // checked for its ucid and its three standard items.
        payments.expired = true
        val services = await { payments.load(pay(it)) } as JSONObject
        val card = services.getJSONArray("channels").getJSONObject(3)
        assertEquals("stripe", card.getString("ucid"))
        assertEquals(3, card.getJSONObject("standard").getJSONArray("items").length())
        // Ordering item 1 on that channel's cid returns a bill id. Asking for that bill before any
        // payment gives 107.
        val billId = await { payments.requestOrder(card.getString("cid"), "1", pay(it)) } as String
        assertEquals("107:The payment has not been received", await { payments.requestBill(billId, null, pay(it)) })
    }
}

/*
 * Robolectric tests of HomeActivity, run in a German locale that one test overrides with en-rUS.
 * Before each test a new device is logged in, ProxyService is bound, the VPN permission counts as
 * granted, and one installed activity answers https view intents and text/plain sends, so links
 * from the home screen and its drawer resolve. open() builds the activity and waits until it holds
 * the bound service; the tests then click, read the snackbar or the latest showing dialog, and
 * wait on activity.state. The tests wait for state 2 together with the stop label and for state 4
 * together with the start label. After each test, version 1.0.0 is published again, so that a
 * newer version set by one test does not show up in the next.
 */
package world.letsgo.booster.android.home

import android.animation.ObjectAnimator
import android.app.Dialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import app.account.service.LineManager
import app.account.storage.AccountStore
import app.account.storage.LineCache
import account.remote.NodeListFetcher
import app.home.HomeFragment
import app.home.HomePresenter
import falconapi.Backend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.bindProxyService
import world.letsgo.booster.android.call
import world.letsgo.booster.android.logInDevice
import world.letsgo.booster.android.pay
import world.letsgo.booster.android.waitFor
import world.letsgo.booster.android.devicemanager.DeviceManagerActivity
import world.letsgo.booster.android.line.SelectLineActivity
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.letsgo.booster.android.recommend.RecommendActivity
import world.prima.vpn.android.pro.R

/** Home as the guide opens it, for a new device, with ProxyService bound; the engine reports a German location. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE")
class HomeActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * This is set by open(); reading activity or fragment before open throws.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as HomeFragment
    private val prefs get() = ctx.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)

    @Before
    fun device() {
        // The guide's device login, on a new device.
        assertEquals(0, logInDevice(""))
        bindProxyService()
        // The VPN permission was granted before; a browser and a mail app are installed.
        ShadowVpnService.setPrepareResult(null)
        val other = ComponentName("other.app", "Other")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(other)
        for (f in listOf(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") }, IntentFilter(Intent.ACTION_SEND, "text/plain"))) {
            // CATEGORY_DEFAULT is added because implicit startActivity only resolves to activities
            // whose filters carry it.
            shadowOf(ctx.packageManager).addIntentFilterForActivity(other, f.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    @After
    fun noNewerVersion() = Backend.getInstance().publishVersion("1.0.0", "", "", "")

    private fun open(intent: Intent = Intent(ctx, HomeActivity::class.java)) {
        controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        // The binding arrives through the main looper, so the test waits until the activity holds
        // the service.
        waitFor { activity.proxyService != null }
    }

    /**
     * This advances the looper's clock by ms and runs what was posted with a delay up to then.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()
    /**
     * When the view is absent, ?.text gives null and toString() gives "null", so a comparison
     * fails instead of throwing.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text.toString()
    /**
     * A dismissed dialog counts as none.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun dialogText(id: Int) = dialog()?.findViewById<TextView>(id)?.text.toString()
    /**
     * Each call consumes one started intent, so consecutive calls follow the order of starts.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun connect() {
        click(R.id.rl_dis_conn)
        waitFor { activity.state == 2 && text(R.id.tv_show_vpn_state) == activity.getString(R.string.main_btn_stop) }
    }

    @Test
    fun connectShowsTheLinkItsLocationAndTheStatusNotification() {
        pay()
        open()
        connect()
        // The location that the engine reports is stored under countryKey on connect.
        assertEquals("DE", prefs.getString(activity.countryKey, ""))
        // The status notification is read by its id and must be titled "Connected".
        val status = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(101)
        assertEquals("Connected", status.extras.getCharSequence("android.title").toString())
    }

    @Test
    fun ringStartedTwiceStillStops() {
        val ring = HomeImageView(ctx)
        ring.startRotation(1300L)
        val first = ReflectionHelpers.getField<ObjectAnimator>(ring, "rotateAnimator")
        // The second start replaces the animator; the first one, read before it, must still stop
        // when stopRotation is called.
        ring.startRotation(3000L)
        ring.stopRotation()
        assertFalse(first.isStarted)
    }

    @Test
    fun disconnectWhileConnected() {
        pay()
        open()
        connect()
        click(R.id.rl_dis_conn)
        waitFor { activity.state == 4 && text(R.id.tv_show_vpn_state) == activity.getString(R.string.main_btn_start) }
        // A manual disconnect is recorded in the preferences.
        assertEquals("manualDisconnect", prefs.getString("manual_disconn_sdk", ""))
    }

    @Test
    fun accountLevelAndDaysLeftInTheDrawer() {
        open()
        // An unpaid new device shows Expired.
        waitFor { text(R.id.user_account_status) == "My account\nExpired" }
        // Home's start also refreshes the cached referrer list that the referral screen reads.
        waitFor { AccountStore.getInstance()!!.getReferrerList()?.contains("\"code\":\"${LetsApplication.apiAgent!!.rid}\"") == true }
        pay()
        (fragment.mPresenter as HomePresenter).refreshUserInfo(true)
        // After pay(), refreshUserInfo(true) fetches the account again and the drawer shows the 30
        // standard days.
        waitFor { text(R.id.user_account_status) == "My account\nStandard: 30 days left" }
    }

    @Test
    fun chosenLineShownFromTheFetchedList() {
        prefs.edit().putString("user_select_line_area", "jp").apply()
        open()
        // The "jp" preference set before open is shown by its localized name once the line list is
        // fetched.
        waitFor { text(R.id.current_line) == "Line: " + activity.getString(R.string.jp) }
        val lines = LineManager.create(LineCache.getInstance()!!, NodeListFetcher.getInstance()!!)
        // A LineManager built on the same cache and fetcher reports version "1" of the stored
        // list.
        assertEquals("1", lines.getVersion())
        // The next fetch answers 304: the cached list stands.
        prefs.edit().putString("user_select_line_area", "00").apply()
        fragment.mPresenter.start()
        // The stored area "00" is shown as Auto.
        waitFor { text(R.id.current_line) == "Line: Auto" }
    }

    @Test
    fun aChosenLineNoLongerListedFallsBackToAuto() {
        prefs.edit().putString("user_select_line_area", "jp").apply()
        open()
        waitFor { text(R.id.current_line) == "Line: " + activity.getString(R.string.jp) }
        prefs.edit().putString("user_select_line_area", "fr").apply()
        fragment.mPresenter.start()
        // "fr" is not in the fetched list, so the presenter shows Auto and writes "00" back to the
        // preferences.
        waitFor { text(R.id.current_line) == "Line: Auto" }
        assertEquals("00", prefs.getString("user_select_line_area", ""))
    }

    @Test
    fun startingWithoutAPromptConnectsWhenThePermissionIsGranted() {
        pay()
        open()
        // With the permission already granted, starting with a null intent connects without
        // showing any dialog.
        fragment.startVpnWithIntent(null)
        waitFor { activity.state == 2 }
        assertEquals(null, dialog())
    }

    @Test
    fun updateCheckOffersANewerVersionAndDownloadsIt() {
        open()
        click(R.id.check_update)
        // Only version 1.0.0 is published at first, so the first check finds nothing newer.
        waitFor { text(R.id.snackbar_text) == "You have the latest version" }
        Backend.getInstance().publishVersion("9.0.0", "Version 9.0.0", "Faster links", "https://example.com/app.apk")
        // Clearing this tag lets the second tap through the fast-click check.
        activity.findViewById<android.view.View>(R.id.check_update).setTag(R.id.last_click_time, 0L) // tapped again later
        click(R.id.check_update)
        waitFor { dialogText(R.id.title) == "Version 9.0.0" }
        assertTrue(prefs.getBoolean("user_has_check_update", false))
        // The dialog's right button starts a view intent for the published download URL.
        dialog()!!.findViewById<TextView>(R.id.right_btn).performClick()
        assertEquals(Uri.parse("https://example.com/app.apk"), started().data)
    }

    @Test
    fun uploadLogAfterConfirming() {
        open()
        click(R.id.upload_log)
        dialog()!!.findViewById<TextView>(R.id.right_btn).performClick()
        // The confirmation's right button starts the upload, and the snackbar reports success.
        waitFor { text(R.id.snackbar_text) == activity.getString(R.string.toast_log_success) }
    }

    @Test
    fun drawerLinks() {
        open()
        // The test waits until the account line differs from the bare menu text, that is, until
        // the user info has loaded.
        waitFor { text(R.id.user_account_status) != activity.getString(R.string.menu_account) }
        click(R.id.click_copy_gid)
        assertEquals(LetsApplication.apiAgent!!.gid, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.toast_menu_id), text(R.id.snackbar_text))
        click(R.id.go_purchase)
        assertEquals(Intent.ACTION_SEND, started().action)
        // Tapping purchase starts a send intent and records "1" under record_user_time.
        assertEquals("1", prefs.getString("record_user_time", ""))
        click(R.id.ly_down_software)
        assertEquals(activity.getString(R.string.url_how_download), started().dataString)
        click(R.id.select_line)
        assertEquals(SelectLineActivity::class.java.name, started().component!!.className)
        click(R.id.recommended_awards)
        assertEquals(RecommendActivity::class.java.name, started().component!!.className)
        click(R.id.user_account_page)
        assertEquals(DeviceManagerActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun deepLinksAndExtras() {
        pay()
        open(Intent(ctx, HomeActivity::class.java).putExtra("new_user_reward_tip", "Welcome").setData(Uri.parse("lets://home?jump=https://example.com/news")))
        // The jump parameter of the start link opens its URL straight away.
        assertEquals("https://example.com/news", started().dataString)
        prefs.edit().putBoolean("has_show_new_user_reward", true).apply()
        // Pausing and resuming, with the reward flag set, shows the new-user tip after a delay
        // that the 2600 ms cover.
        controller.pause().resume()
        later(2600)
        assertEquals("Welcome", text(R.id.snackbar_text))
        controller.newIntent(Intent().putExtra("RemoveCurrentAccount", true))
        // A new intent with RemoveCurrentAccount shows the exit-account message.
        assertEquals(activity.getString(R.string.toast_exit_account_success), text(R.id.snackbar_text))

        controller.newIntent(Intent().setData(Uri.parse("lets://home?action=connect")))
        // The connect and disconnect actions run after a delay, so the clock is moved on before
        // waiting on the state.
        later(1700)
        waitFor { activity.state == 2 }
        controller.newIntent(Intent().setData(Uri.parse("lets://home?action=disConnect")))
        later(1700)
        waitFor { activity.state == 4 }

        Backend.getInstance().publishVersion("9.0.0", "Version 9.0.0", "", "https://example.com/app.apk")
        controller.newIntent(Intent().setData(Uri.parse("lets://home?upgrade=true")))
        // upgrade=true checks for a version and shows the dialog for the newer one just published.
        waitFor { dialogText(R.id.title) == "Version 9.0.0" }
    }

    @Test
    fun engineErrorCodes() {
        prefs.edit().putString("user_select_line_area", "jp").apply()
        open()
        fun fail(code: Int, extra: String = "") {
            // Resetting first means dialog() sees only what this failure shows.
            ShadowDialog.reset()
            // The engine's failure callback is fed an errno, with optional extra fields, just as
            // it would arrive from a failed connect.
            activity.serviceCallback.onDealFailed("connect", "{\"errno\":$code$extra}")
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun alertTitle() = dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
        // Codes 101, 102 and 107 each open an alert with their own title.
        for ((code, title) in listOf(101 to R.string.dialog_title_account_error, 102 to R.string.dialog_title_payment_expired, 107 to R.string.dialog_title_maintain)) {
            fail(code)
            assertEquals(activity.getString(title), alertTitle())
        }
        // The expired dialog's "Buy" opens the purchase screen.
        fail(102)
        // button1 is the alert's positive button, which on the expired dialog opens
        // PurchaseActivity.
        dialog()!!.findViewById<android.view.View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchaseActivity::class.java.name, started().component?.className)
        // Codes 104 and 108 show a snackbar instead of a dialog.
        for ((code, message) in listOf(104 to R.string.toast_net_error, 108 to R.string.toast_vpn_service_prepare_error)) {
            fail(code)
            assertEquals(activity.getString(message), text(R.id.snackbar_text))
        }
        fail(-151)
        // Code -151 shows the failed operation's name, here "connect".
        assertEquals("connect", text(R.id.snackbar_text))
        Backend.getInstance().publishVersion("9.0.0", "Version 9.0.0", "", "https://example.com/app.apk")
        // Code 110, with an upgrade version in its extension, leads to the update dialog.
        fail(110, ",\"extension\":{\"upgrade\":{\"version\":\"9.0.0\"}}")
        waitFor { dialogText(R.id.title) == "Version 9.0.0" }
    }

    @Test
    @Config(qualifiers = "en-rUS")
    fun regionNotAllowedDisconnectsAndAChangedAccountShowsTheRemovedDialog() {
        pay()
        open()
        click(R.id.rl_dis_conn)
        // With the en-rUS qualifier, a connect attempt shows the not-allowed message and ends in
        // state 4.
        waitFor { dialog()?.findViewById<TextView>(android.R.id.message)?.text == activity.getString(R.string.not_allow_connect) }
        waitFor { activity.state == 4 }

        // The device is taken out of its account elsewhere: the next account refresh finds it changed.
        call("DELETE", "android30/user/devices/" + LetsApplication.apiAgent!!.gid, "{}")
        (fragment.mPresenter as HomePresenter).refreshUserInfo(true)
        waitFor { dialogText(R.id.content) == activity.getString(R.string.dialog_desc_by_removed) }
    }
}

/*
 * Robolectric tests that drive GuideActivity through a first run and check where it leads. Each
 * launch is built with setup() and then given about a second of main-looper time, so that the
 * login and inviter requests get their answers before the test reads the next started activity or
 * the latest dialog title. Tests share state through the "Lets_events" preferences and through a
 * static last-tap time that is reset before each test. guideAskingInviter needs a first launch to
 * log the device in before it sets the flags that make the second launch ask for an inviter. The
 * login-error test skips the network and calls LoginCallback.onError on a presenter built around
 * the guide's fragment.
 */
package app.guide

import app.login.gateway.AccountLoginUseCase
import app.login.gateway.LoginWithDeviceUseCase
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.core.TaskRunner
import falconapi.Falconapi
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import world.letsgo.booster.android.accounts
import world.letsgo.booster.android.call
import world.letsgo.booster.android.guide.GuideActivity
import world.letsgo.booster.android.home.HomeActivity
import world.prima.vpn.android.pro.R

/**
 * The first-run jobs through the launcher screen, the guide presenter and the use cases,
 * answered by the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GuideJobsTest {
    /**
     * This is a getter, so each access reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)

    // isFastClick's last tap is static and the sandbox's clock starts anew in each test
    @Before
    fun forgetLastTap() {
        // A Kotlin top-level property lives as a static field of its file's Kt class, so setLong
        // with a null receiver resets it; with zero, the first tap of a test is never taken for a
        // fast repeat.
        Class.forName("common.util.ViewUtilsKt").getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    /** Runs the main looper (and so the backend's answers) for about ms of the app's time. */
    private fun settle(ms: Long = 1000) {
        // For the default 1000 ms, t takes the values 0, 50, …, 1000, so there are 21 rounds and
        // about 1050 ms of looper time; the short real sleep gives background threads time to post
        // their answers before each idle.
        for (t in 0..ms step 50) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * setup() runs create, start and resume; the settle afterwards lets the login begun at start
     * finish and start the next activity.
     */
    private fun guide(): GuideActivity = Robolectric.buildActivity(GuideActivity::class.java).setup().get().also { settle() }

    /**
     * nextStartedActivity removes the intent it returns, so a second call gives the following
     * start or null.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity

    private fun dialogTitle(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString()

    /**
     * The cast throws if fl_root_layout holds any other fragment, as it would when no inviter
     * input is asked for.
     */
    private fun fragment(a: GuideActivity) = a.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as ReferrerGuideFragment

    /** Logs the device in, then starts the guide again with the inviter input asked for. */
    private fun guideAskingInviter(): GuideActivity {
        guide()
        // commit() writes at once, so the second launch reads both flags.
        prefs.edit().putBoolean("user_need_referrer_id_verify", true).putBoolean("has_verify_referrer_id_success", false).commit()
        return guide()
    }

    private fun sendInviter(a: GuideActivity, id: String) {
        a.findViewById<EditText>(R.id.input_referrer_id).setText(id)
        a.findViewById<TextView>(R.id.flash_button_into).performClick()
        settle()
    }

    @Test
    fun firstRunLogsTheDeviceInAndOpensHomeAndLaterStartsGoStraightToHome() {
        val first = guide()
        assertEquals(HomeActivity::class.java.name, next(first).component!!.className)
        assertTrue(prefs.getBoolean("Login_Success", false))
        val again = guide()
        // The inviter input is absent once the device has logged in and no verification is asked
        // for.
        assertTrue(again.findViewById<TextView?>(R.id.input_referrer_id) == null)
        assertEquals(HomeActivity::class.java.name, next(again).component!!.className)
    }

    @Test
    fun knownInviterIdOpensHome() {
        // A second agent is registered as its own device, so the backend gives it a rid that this
        // device can name as its inviter.
        val inviter = Falconapi.newApiAgent("{}", null, null, null)
        call("POST", "android30/device", """{"android_id":"inviter"}""", inviter)
        val a = guideAskingInviter()
        sendInviter(a, inviter.rid)
        val home = next(a)
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
    }

    @Test
    fun emptyOrUnknownInviterIdShowsItsDialog() {
        val a = guideAskingInviter()
        // An empty id is answered with its own dialog title, and an id that no device registered
        // is answered with another.
        sendInviter(a, "")
        assertEquals(a.getString(R.string.dialog_title_id_empty), dialogTitle())
        sendInviter(a, "424242")
        assertEquals(a.getString(R.string.dialog_title_id_error), dialogTitle())
    }

    @Test
    fun skipOpensHome() {
        val a = guideAskingInviter()
        a.findViewById<TextView>(R.id.bt_skip).performClick()
        assertEquals(HomeActivity::class.java.name, next(a).component!!.className)
    }

    @Test
    fun loginErrorsShowTheEnvironmentOrTheRetryDialog() {
        // The activity is not settled here; the test drives the presenter's callback by hand
        // instead of waiting for a real login.
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val callback = LoginCallback(GuidePresenterImpl(TaskRunner.getInstance(), fragment(a),
            LoginWithDeviceUseCase(accounts), AccountLoginUseCase(accounts)))
        // A code of -15 with a null message leads to the login-fail dialog, and -10 with a message
        // leads to the retry dialog.
        callback.onError(-15, null)
        assertEquals(a.getString(R.string.dialog_title_login_fail), dialogTitle())
        callback.onError(-10, "Server error")
        assertEquals(a.getString(R.string.dialog_title_regist), dialogTitle())
        // The retry button starts the login again; the settle lets it succeed so that the guide
        // opens home.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.right_btn).performClick()
        settle()
        assertEquals(HomeActivity::class.java.name, next(a).component!!.className)
    }
}

/*
 * Robolectric tests of the login and registration screen, the device manager, its grid divider and
 * the log viewer, driven by taps and checked against the backend. Before each test, deviceLogin
 * binds ProxyService and keeps its engine shadow, clears TaskRunner's held instance and the
 * AppConfig flags that an earlier test may have set, then logs the device in. Every test therefore
 * starts logged in by device only. Account names carry a nanoTime suffix, so tests don't clash in
 * the shared backend. waitFor pumps the main looper until the backend's answer shows on screen,
 * and await reads the backend directly to confirm a change such as a new password.
 */
package world.letsgo.booster.android.account

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.service.AccountService
import app.config.AppConfig
import app.core.TaskRunner
import app.core.util.FileLogger
import app.device.manager.ui.GridItemDecoration
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shadows.engine.ShadowFalcon
import world.letsgo.booster.android.accounts
import world.letsgo.booster.android.await
import world.letsgo.booster.android.bindProxyService
import world.letsgo.booster.android.call
import world.letsgo.booster.android.engineOf
import world.letsgo.booster.android.joinDevice
import world.letsgo.booster.android.logInDevice
import world.letsgo.booster.android.newDevice
import world.letsgo.booster.android.waitFor
import world.letsgo.booster.android.devicemanager.DeviceManagerActivity
import world.letsgo.booster.android.home.HomeActivity
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.log.ShowLogMsgActivity
import world.prima.vpn.android.pro.R

/** The account, device manager and log viewer screens, driven by taps, answered by the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * One object serves both callback interfaces, whose onSuccess passes a String (the account
     * name or the password), so a single await can read either. Failure and error become text, so
     * a failed assertEquals shows the reason.
     */
    private fun cb(f: CompletableFuture<Any?>) = object : AccountService.AccountRegisterCallback, AccountService.GetPasswordCallback {
        override fun onSuccess(accountName: String) { f.complete(accountName) }
        override fun onFailure(code: Int) { f.complete("failure $code") }
        override fun onError(code: Int, message: String?, json: JSONObject?) { f.complete("$code:$message") }
    }

    /**
     * If the id is not in the layout, performClick or setText on the result throws, so a renamed
     * view fails the test at once.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * This is set in deviceLogin; any use before it throws UninitializedPropertyAccessException.
     */
    private lateinit var engine: ShadowFalcon

    /** Logs this device in, and makes the screens' bindService reach the real ProxyService. */
    @Before
    fun deviceLogin() {
        // Binding comes first, so the login and every screen built later reach a running service.
        engine = engineOf(bindProxyService())
        TaskRunner.instance = null
        // All three AppConfig flags are reset, so the assertions on loginSucceeded and
        // registerSucceeded reflect only this test.
        AppConfig.status = AppConfig.ZERO
        AppConfig.loginSucceeded = false
        AppConfig.registerSucceeded = false
        logInDevice()
    }

    private fun registered(): String {
        // The remainder keeps at most eight digits; a nanoTime of 123456789012 gives
        // "user56789012", twelve characters, inside the length that loginFieldChecks shows is
        // accepted.
        val name = "user${System.nanoTime() % 100000000}"
        // register reports the account name on success, so equality proves the account was
        // created.
        assertEquals(name, await { accounts.register(name, "secret1", cb(it)) })
        return name
    }

    /**
     * peek leaves the intent in the queue, so started can be called again in the assertions that
     * follow.
     */
    private fun started(activity: Activity) = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun loginWithNameAndPasswordOpensDeviceManager() {
        // an account that another device registered
        val name = "user${System.nanoTime() % 100000000}"
        // Another device registers the account, so the login has to find it on the backend and not
        // in local data.
        call("POST", "android30/user", """{"username":"$name","password":"secret1"}""", newDevice())
        val login = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        login.type(R.id.tie_login_username, name)
        login.type(R.id.tie_login_password, "secret1")
        login.tap(R.id.btn_login)
        waitFor { started(login) != null }
        assertEquals(DeviceManagerActivity::class.java.name, started(login).component!!.className)
        // The device manager receives the name through the AccountName extra, and the same name is
        // saved in the preferences.
        assertEquals(name, started(login).getStringExtra("AccountName"))
        assertEquals(name, login.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).getString("user_login_account_name", ""))
        assertTrue(AppConfig.loginSucceeded && login.isFinishing)
        // Started again, the app keeps the ids the login answer gave, and the backend knows the device unchanged.
        val rid = LetsApplication.apiAgent!!.rid
        (app as LetsApplication).initSdks()
        // initSdks rebuilds the agent, and the rid must survive that rebuild.
        assertEquals(rid, LetsApplication.apiAgent!!.rid)
        assertFalse(call("GET", "android30/device").contains("\"status\":110"))
    }

    @Test
    fun loginFieldChecks() {
        val login = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        // Empty fields: a message.
        login.tap(R.id.btn_login)
        // With both fields empty, only a snackbar is shown.
        assertEquals(login.getString(R.string.toast_tip_input_name_password), login.window.decorView.findViewById<TextView>(R.id.snackbar_text).text.toString())
        // Too short or too long: the field turns red on leaving it, and nothing is sent.
        for (bad in listOf("abc", "a".repeat(21))) {
            login.type(R.id.tie_login_password, "secret1")
            login.findViewById<View>(R.id.tie_login_username).requestFocus()
            login.type(R.id.tie_login_username, bad)
            login.tap(R.id.btn_login)
            val field = login.findViewById<TextInputLayout>(R.id.til_login_name)
            // In the error state the hint shows the style-error text in place of the usual hint.
            assertEquals(login.getString(R.string.input_text_style_error), field.hint.toString())
            assertTrue(field.isErrorEnabled)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Idling first runs any posted work, so a null here means no screen was started.
        assertNull(started(login))
        // Focusing the field again restores the plain look.
        login.findViewById<View>(R.id.tie_login_username).requestFocus()
        assertFalse(login.findViewById<TextInputLayout>(R.id.til_login_name).isErrorEnabled)
    }

    @Test
    fun registerNewAccount() {
        val login = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        login.tap(R.id.tv_register_account)
        // The register link reveals the registration form in the same activity.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.ll_user_register_root).visibility)
        val name = "new${System.nanoTime() % 100000000}"
        login.type(R.id.tie_register_username, name)
        login.type(R.id.tie_register_password, "secret1")
        login.tap(R.id.btn_register)
        waitFor { started(login) != null }
        assertEquals(name, started(login).getStringExtra("AccountName"))
        assertTrue(AppConfig.registerSucceeded)
        // Reading the stored password back confirms that the registration kept the password that
        // was typed.
        assertEquals("secret1", await { accounts.getPassword(name, cb(it)) })
    }

    /** Opens the device manager of a registered account, logged in on this device (the login screen leaves its list queried afresh). */
    private fun deviceManager(name: String): DeviceManagerActivity {
        accounts.markQueryPending()
        app.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putBoolean("user_login_success", true).commit()
        // The AccountName extra names the account whose devices and details the screen shows.
        val intent = Intent(app, DeviceManagerActivity::class.java).putExtra("AccountName", name)
        return Robolectric.buildActivity(DeviceManagerActivity::class.java, intent).setup().get()
    }

    private fun DeviceManagerActivity.devices() = findViewById<RecyclerView>(R.id.recycler_view_device_list)

    @Test
    fun deviceListWithAccountInfoAndPullToRefresh() {
        val name = registered()
        val screen = deviceManager(name)
        // A newly registered account holds only this device, so its list has one row; the unpaid
        // account shows the expired level.
        waitFor { screen.devices().adapter!!.itemCount == 1 }
        assertEquals(name, screen.text(R.id.tv_user_name))
        assertEquals(screen.getString(R.string.user_lvl_expired), screen.text(R.id.tv_user_level))
        joinDevice(name)
        (screen.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { screen.devices().adapter!!.itemCount == 2 }
    }

    @Test
    fun removeOtherDeviceThenCurrentReturnsHome() {
        val name = registered()
        joinDevice(name)
        val screen = deviceManager(name)
        // The test also waits for a holder at position 1, so that row is laid out before it is
        // clicked.
        waitFor { screen.devices().adapter!!.itemCount == 2 && screen.devices().findViewHolderForAdapterPosition(1) != null }
        // The other device sits after this one.
        screen.devices().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The option in the row's dialog removes the other device at once, with no confirmation.
        ShadowDialog.getLatestDialog().tap(R.id.tv_device_option)
        waitFor { screen.devices().adapter!!.itemCount == 1 }
        screen.devices().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Removing the current device asks for confirmation; left_btn confirms it, and home is
        // started with RemoveCurrentAccount set.
        ShadowDialog.getLatestDialog().tap(R.id.tv_device_option)
        ShadowDialog.getLatestDialog().tap(R.id.left_btn)
        waitFor { started(screen) != null }
        assertEquals(HomeActivity::class.java.name, started(screen).component!!.className)
        assertTrue(started(screen).getBooleanExtra("RemoveCurrentAccount", false))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deviceGridDrawsLinesUnderEveryRowButTheLastItems() {
        // 20 devices in two columns, rows 50 px high: only the first three rows are on screen.
        val decoration = GridItemDecoration(app)
        val grid = RecyclerView(app).apply {
            layoutManager = GridLayoutManager(app, 2)
            addItemDecoration(decoration)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 20
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(app).apply { layoutParams = RecyclerView.LayoutParams(-1, 50) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
            measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY))
            // Rows start at 0, 50 and 100, and the third reaches past 120 but is still laid out;
            // ten rows hold the 20 items.
            layout(0, 0, 100, 120)
        }
        val lines = ArrayList<RectF>()
        decoration.onDraw(object : Canvas() {
            // The rect is copied, since the same RectF object could be passed again with new
            // values.
            override fun drawRect(rect: RectF, paint: Paint) { lines.add(RectF(rect)) }
        }, grid, RecyclerView.State())
        // Three rows of two columns give six children, and items 18 and 19 of the last row are not
        // among them.
        assertEquals(6, grid.childCount)
        // None of them is in the grid's last row, so each has its line below.
        assertEquals(6, lines.count { it.height() == decoration.divider!!.intrinsicHeight.toFloat() })
    }

    @Test
    fun eyeIconShowsAndHidesPassword() {
        val screen = deviceManager(registered())
        waitFor { screen.devices().adapter!!.itemCount == 1 }
        screen.tap(R.id.im_pw_show_hide_icon)
        // The first tap fetches the password, so the test waits; the second tap hides it at once,
        // so it is checked without waiting.
        waitFor { screen.text(R.id.tv_password_show) == "secret1" }
        screen.tap(R.id.im_pw_show_hide_icon)
        assertEquals(screen.getString(R.string.dm_tv_hide_password), screen.text(R.id.tv_password_show))
    }

    @Test
    fun changePasswordInDialog() {
        val name = registered()
        val screen = deviceManager(name)
        waitFor { screen.devices().adapter!!.itemCount == 1 }
        screen.tap(R.id.im_update_password_icon)
        val dialog = ShadowDialog.getLatestDialog()
        // An empty password is not sent.
        dialog.tap(R.id.btn_update_password_sure)
        // With the field empty, the confirm button leaves the dialog open and sends nothing.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.input_new_password).setText("secret9")
        dialog.tap(R.id.btn_update_password_sure)
        waitFor { !dialog.isShowing }
        // The dialog closes only after the change; reading back "secret9" proves the backend
        // stored it.
        assertEquals("secret9", await { accounts.getPassword(name, cb(it)) })
    }

    @Test
    fun logViewerShowsLogAndSetsEngineLevel() {
        FileLogger.writeLine(app, "marker line for the viewer")
        val screen = Robolectric.buildActivity(ShowLogMsgActivity::class.java).setup().get()
        // The viewer fills in the log and binds the service on its own schedule, so the test waits
        // for both before tapping.
        waitFor { screen.text(R.id.showLog).contains("marker line for the viewer") && screen.proxyService != null }
        screen.tap(R.id.debug)
        // The debug button sets level 1 both in the engine and in AppConfig.
        assertEquals(1L, engine.logLevel())
        assertEquals(1, AppConfig.logLevel)
    }
}

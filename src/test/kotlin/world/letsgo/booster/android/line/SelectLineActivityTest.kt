/*
 * Drives the line-choosing screen under Robolectric. It checks the list and its refresh, which row
 * is marked chosen, taps on rows, the smart or global mode toggle and the days-left count. open()
 * registers and pays for a device, binds the proxy service, expires the line list and opens the
 * activity. It then waits until the fragment holds six lines and the service is attached, and
 * every test starts from there. Choices are read back from the "Lets_events" preferences and the
 * tunnel's effect from the engine's JSON config. connect() must run before a test reads that
 * config's nodes or dns.
 */
package world.letsgo.booster.android.line

import app.line.select.SelectLineFragment
import app.line.select.SelectLinePresenter
import app.lineselect.model.LineBean
import account.remote.NodeListFetcher
import android.content.Context
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.service.LineManager
import app.account.storage.LineCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shadows.engine.ShadowFalcon
import world.letsgo.booster.android.bindProxyService
import world.letsgo.booster.android.call
import world.letsgo.booster.android.engineOf
import world.letsgo.booster.android.logInDevice
import world.letsgo.booster.android.pay
import world.letsgo.booster.android.waitFor
import world.prima.vpn.android.pro.R

/** The line screen as the drawer opens it, on a device with 30 standard days paid, ProxyService bound. */
@RunWith(RobolectricTestRunner::class)
class SelectLineActivityTest {
    private lateinit var engine: ShadowFalcon
    private lateinit var activity: SelectLineActivity
    private lateinit var fragment: SelectLineFragment
    /**
     * A getter, so it reads the current activity's preferences on each access and still works
     * after a test replaces activity.
     */
    private val prefs get() = activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)

    @Before
    fun open() {
        call("POST", "android30/device")
        pay()
        // The device login of the next app start stores the account as it now stands.
        assertTrue(logInDevice("") is Int)
        // The engine whose config the tests read later through nodes() and the dns checks.
        engine = engineOf(bindProxyService())
        // As Home's line lookup leaves it: the next request fetches the backend's list.
        LineManager.create(LineCache.getInstance()!!, NodeListFetcher.getInstance()!!).markExpired()
        activity = Robolectric.buildActivity(SelectLineActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as SelectLineFragment
        // Six entries are the auto entry "00" plus five countries. Waiting for proxyService as
        // well means row taps and connect() find the service bound.
        waitFor { fragment.lines.size == 6 && activity.proxyService != null }
    }

    /**
     * The !! fails when that position is not laid out yet, which is why the second test waits for
     * position 3 before tapping it.
     */
    private fun row(position: Int) = activity.findViewById<RecyclerView>(R.id.select_line_rv).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * With no snackbar shown, the safe call gives null and toString() turns it into "null", so the
     * assertion fails on that text instead of throwing.
     */
    private fun snackbar() = activity.findViewById<TextView>(R.id.snackbar_text)?.text.toString()

    /**
     * Parses the engine config afresh on each call, so waitFor conditions see later changes.
     */
    private fun nodes() = JSONObject(engine.config()).getJSONObject("server").getJSONObject("nodes")

    /** Connects on auto as Home does, in the stored mode. */
    private fun connect() {
        // An unset key counts as smart mode.
        val isSmart = prefs.getBoolean("is_smart_stream", true)
        assertTrue(activity.startVpn(isSmart, LineBean().apply { nodes.addAll(fragment.lines) }, "00", "1", false))
        // State 2 is the connected state the tests rely on. Setting 1 makes a row tap answer with
        // the conflict message.
        waitFor { activity.state == 2 }
    }

    @Test
    fun listsLinesWithFlagsAndRefreshes() {
        // Each line's first value is its country code. The auto entry "00" comes first and starts
        // checked.
        assertEquals(listOf("00", "us", "jp", "de", "sg", "uk"), fragment.lines.map { it.first })
        assertTrue(row(0).findViewById<CheckBox>(R.id.check_current_line).isChecked)
        val flag = row(1).findViewById<ImageView>(R.id.national_flag).drawable
        assertEquals(R.drawable.us, shadowOf(flag).createdFromResId)

        // Emptying the list first means the wait below can only pass once the refresh has filled
        // it again.
        fragment.lines.clear()
        fragment.onRefresh()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.select_line_refresh)
        assertTrue(refresh.isRefreshing)
        waitFor { fragment.lines.size == 6 }
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun aRefreshKeepsTheChosenLineAndEveryRowCanBeChosen() {
        // A screen opened on a cached list of Japan alone, the stored choice; the refresh fetches
        // all five, Japan now third.
        prefs.edit().putString("user_select_line_area", "jp").apply()
        // A cached list of one line shows as two rows, auto plus Japan, which is what the wait
        // below expects.
        LineCache.getInstance()!!.save("""{"version":"0","list":[{"ip":"127.0.10.1","country":"jp"}]}""")
        activity = Robolectric.buildActivity(SelectLineActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as SelectLineFragment
        waitFor { fragment.lines.size == 2 }
        // Expires the cache just saved, so the refresh fetches the full list instead of reusing
        // the single line.
        LineManager.create(LineCache.getInstance()!!, NodeListFetcher.getInstance()!!).markExpired()
        fragment.onRefresh()
        // Row 3 must be laid out too because it is tapped later. A tap can rebind the list, hence
        // the same wait again before that tap.
        val laidOut = { fragment.lines.size == 6 && activity.findViewById<RecyclerView>(R.id.select_line_rv).findViewHolderForAdapterPosition(3) != null }
        waitFor(laidOut)
        // Row 2 is now Japan (00, us, jp, …). It stays checked even though Japan moved from row 1
        // to row 2.
        assertTrue(row(2).findViewById<CheckBox>(R.id.check_current_line).isChecked)
        row(1).performClick()
        assertEquals("us", prefs.getString("user_select_line_area", ""))
        waitFor(laidOut)
        row(3).performClick()
        assertEquals("de", prefs.getString("user_select_line_area", ""))
    }

    @Test
    fun choosingACountrySwitchesTheRunningTunnel() {
        connect()
        assertEquals("00", nodes().getString("country"))

        // With the tunnel not connected, a tap shows the conflict message and stores nothing.
        activity.state = 1
        row(2).performClick()
        assertEquals(activity.getString(R.string.dialog_desc_conflict), snackbar())
        // The default "00" lets the check pass whether the key is unset or still "00".
        assertEquals("00", prefs.getString("user_select_line_area", "00"))

        activity.state = 2
        row(2).performClick()
        assertEquals("jp", prefs.getString("user_select_line_area", ""))
        // The running tunnel is reconfigured to Japan, and the service stays in state 2 rather
        // than dropping the connection.
        waitFor { nodes().getString("country") == "jp" }
        assertEquals(2, activity.proxyService!!.state)
    }

    @Test
    fun globalModeIsStoredAndReappliedWhileConnected() {
        connect()
        // Smart mode gives a non-empty dns list. Switching to global mode, checked below, must
        // empty it while still connected.
        assertTrue(JSONObject(engine.config()).getJSONObject("client").getJSONArray("dns").length() > 0)

        activity.findViewById<TextView>(R.id.global_speed).performClick()
        assertFalse(prefs.getBoolean("is_smart_stream", true))
        assertEquals(activity.getString(R.string.toast_loc_global), snackbar())
        waitFor { JSONObject(engine.config()).getJSONObject("client").getJSONArray("dns").length() == 0 }
    }

    @Test
    fun standardAccountGetsItsDaysLeft() {
        val presenter = fragment.mPresenter as SelectLinePresenter
        waitFor { fragment.remainingDays == 30 }
        // One day is 86,400,000 ms, so 29 to 30 days is 2,505,600,000 to 2,592,000,000 ms,
        // allowing for time spent since pay().
        assertTrue(presenter.remainingMs in 29 * 86_400_000L..30 * 86_400_000L)
    }
}

/*
 * A single Robolectric test sets up referral data on the backend, then opens RecommendActivity and
 * checks its invitee count, reward days, list row, the share text copied to the clipboard and the
 * view intent for the external page. The order matters: the friend has to name this device as its
 * inviter and pay before getReferrer(true) refreshes the cached list that the screen reads, and
 * ProxyService has to be bound before the activity is built.
 */
package app.recommend

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.service.AccountService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import world.letsgo.booster.android.accounts
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.await
import world.letsgo.booster.android.bindProxyService
import world.letsgo.booster.android.call
import world.letsgo.booster.android.logInDevice
import world.letsgo.booster.android.newDevice
import world.letsgo.booster.android.pay
import world.letsgo.booster.android.waitFor
import world.letsgo.booster.android.recommend.RecommendActivity
import world.prima.vpn.android.pro.R

/** The referral screen shows the backend's invitees, copies the share text and opens Facebook. */
@RunWith(RobolectricTestRunner::class)
class RecommendActivityTest {
    @Test
    fun showsInviteesCopiesShareTextAndOpensFacebook() {
        // This device logs in; a friend enters its ID and buys 30 days, which gives it 20% (6 days).
        logInDevice()
        val friend = newDevice()
        // The friend's agent posts this device's rid as its inviter.
        call("POST", "android30/device/inviter/" + LetsApplication.apiAgent!!.rid, "{}", friend)
        pay(friend)
        // Home's account check refreshes the cached list the screen reads.
        await { f ->
            accounts.getReferrer(true, object : AccountService.GetReferrerCallback {
                // Any of the three outcomes completes the future, so the wait ends on failure too;
                // the result itself is not checked.
                override fun onSuccess(json: JSONObject) { f.complete(json) }
                override fun onFailure(code: Int) { f.complete(code) }
                override fun onError(code: Int, message: String?, json: JSONObject?) { f.complete(message) }
            })
        }

        // Binding comes before the activity is built, so that its bindService reaches a running
        // service.
        bindProxyService()
        val activity = Robolectric.buildActivity(RecommendActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.tv_recommended_number)
        // The count is filled in asynchronously, so the test waits for a leading 1 before it
        // compares the whole text.
        waitFor { count.text.startsWith("1") }
        assertEquals("1 friends invited", count.text.toString())
        assertEquals("6days", activity.findViewById<TextView>(R.id.tv_given_days).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.rcv_recommended_list)
        // Idling lets the RecyclerView lay out its rows before getChildAt(0) reads one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        // The row shows the friend's rid with its last two characters replaced by XX; a rid of
        // "123456" would show as "From 1234XX".
        assertEquals("From ${friend.rid.dropLast(2)}XX", list.getChildAt(0).findViewById<TextView>(R.id.tv_user_give).text.toString())

        // Share opens an AlertDialog, and its positive button copies a text that must contain this
        // device's rid.
        activity.findViewById<TextView>(R.id.btn_share_friends).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(LetsApplication.apiAgent!!.rid))

        val facebook = Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.face_book_url)))
        // This gives the sandbox's package manager an activity for exactly this intent; without
        // it, the intent resolves to nothing.
        shadowOf(activity.packageManager).addResolveInfoForIntent(facebook, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        activity.findViewById<TextView>(R.id.btn_to_facebook).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // Action and data must match the URL read from resources, which proves the click builds
        // the intent from that string.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(facebook.data, opened.data)
    }
}

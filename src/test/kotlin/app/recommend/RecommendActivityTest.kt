package app.recommend

import account.remote.AccountApiClient
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.model.DialogInfo
import app.account.service.AccountService
import app.account.service.AccountServiceImpl
import app.account.storage.AccountStore
import app.user.info.UserInfo
import falconapi.ApiAgent
import falconapi.Backend
import falconapi.Falconapi
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.proxy.ProxyService
import world.letsgo.booster.android.recommend.RecommendActivity
import world.prima.vpn.android.pro.R

/** J24: the referral screen shows the backend's invitees, copies the share text and opens Facebook. */
@RunWith(RobolectricTestRunner::class)
class RecommendActivityTest {

    private val accounts = AccountServiceImpl.getInstance(AccountStore.getInstance()!!, AccountApiClient.getInstance()!!)!!

    private fun call(agent: ApiAgent, method: String, uri: String, body: String = "{}"): JSONObject {
        val answer = CompletableFuture<String>()
        agent.callApi(JSONObject().put("method", method).put("classify", "general").put("uri", uri).put("body", body).toString()) { answer.complete(it.body) }
        return JSONObject(answer.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun showsInviteesCopiesShareTextAndOpensFacebook() {
        // This device logs in; a friend enters its ID and buys 30 days, which gives it 20% (6 days).
        val login = CompletableFuture<Any?>()
        accounts.bindDevice("phone", 0, "android-${System.nanoTime()}", object : AccountService.BindDeviceCallback {
            override fun onSuccess(code: Int, account: UserInfo, loginTip: String, dialog: DialogInfo?) { login.complete(account) }
            override fun onError(code: Int, message: String?, json: JSONObject?) { login.complete(message) }
            override fun onFailure(code: Int) { login.complete(code) }
        })
        login.get(5, TimeUnit.SECONDS)
        val friend = Falconapi.newApiAgent("{}", null, null, null)
        call(friend, "POST", "android30/device")
        call(friend, "POST", "android30/device/inviter/" + LetsApplication.apiAgent!!.rid)
        val bill = call(friend, "GET", "android30/services/bill", """{"cid":"2","sid":"1"}""").getString("billid")
        Backend.getInstance().setPaid(bill)
        call(friend, "PUT", "android30/services/bill/$bill")
        // Home's account check refreshes the cached list the screen reads.
        val refreshed = CompletableFuture<Any?>()
        accounts.getReferrer(true, object : AccountService.GetReferrerCallback {
            override fun onSuccess(json: JSONObject) { refreshed.complete(json) }
            override fun onFailure(code: Int) { refreshed.complete(code) }
            override fun onError(code: Int, message: String?, json: JSONObject?) { refreshed.complete(message) }
        })
        refreshed.get(5, TimeUnit.SECONDS)

        val app = LetsApplication.instance!!
        val service = Intent(app, ProxyService::class.java).setAction("start")
        val binder = Robolectric.buildService(ProxyService::class.java, service).create().get().onBind(service)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        val activity = Robolectric.buildActivity(RecommendActivity::class.java).setup().get()
        val count = activity.findViewById<TextView>(R.id.tv_recommended_number)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (count.text.startsWith("1")) break
            Thread.sleep(20)
        }
        assertEquals("1 friends invited", count.text.toString())
        assertEquals("6days", activity.findViewById<TextView>(R.id.tv_given_days).text.toString())
        val list = activity.findViewById<RecyclerView>(R.id.rcv_recommended_list)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("From ${friend.rid.dropLast(2)}XX", list.getChildAt(0).findViewById<TextView>(R.id.tv_user_give).text.toString())

        activity.findViewById<TextView>(R.id.btn_share_friends).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(LetsApplication.apiAgent!!.rid))

        val facebook = Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.face_book_url)))
        shadowOf(activity.packageManager).addResolveInfoForIntent(facebook, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        activity.findViewById<TextView>(R.id.btn_to_facebook).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(facebook.data, opened.data)
    }
}

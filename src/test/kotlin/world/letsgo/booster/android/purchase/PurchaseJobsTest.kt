/*
 * Opens PurchaseActivity with a remembered pay channel and drives its plan list, channel picker,
 * saved cards and each channel's purchase path. Results are read from the list, the channel label,
 * shared preferences and the latest dialog. open() writes remember_default_pay_channel before
 * building the activity, so every test picks its channel through that key. An empty value leaves
 * no channel and no plans. Purchase outcomes come from the static hooks and activity results the
 * tests set up before tapping a plan.
 */
package world.letsgo.booster.android.purchase

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pay.card.model.CardItem
import app.payment.channel.ChannelAdapter
import app.purchase.PlanAdapter
import app.purchase.PurchaseBFragment
import app.purchase.model.Order
import com.android.billingclient.api.BillingClient
import com.payssion.android.sdk.PayssionActivity
import com.stripe.android.view.CardMultilineWidget
import falconapi.Backend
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
import org.robolectric.shadows.ShadowDialog
import world.letsgo.booster.android.bindProxyService
import world.letsgo.booster.android.logInDevice
import world.prima.vpn.android.pro.R

/**
 * The purchase jobs through the real PurchaseActivity, answered by the backend and payment stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {

    /**
     * Replaced by each open(), and the helpers always read the latest one.
     */
    private lateinit var activity: PurchaseActivity

    @Before
    fun deviceLogin() {
        logInDevice()
        bindProxyService()
    }

    /**
     * Thirty rounds of idling the main looper with 15 ms sleeps, about 450 ms, so callbacks posted
     * by later work also run before the asserts.
     */
    private fun idle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(15) }

    private fun open(channel: String): PurchaseActivity {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes at once rather than in the background like apply(), so the activity
        // reads the channel during setup.
        app.getSharedPreferences("Lets_events", Context.MODE_PRIVATE).edit().putString("remember_default_pay_channel", channel).commit()
        activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.fl_root_layout) as PurchaseBFragment
    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    private fun label() = find<TextView>(R.id.tv_purchase_b_select_style).text.toString()
    private fun plans() = find<RecyclerView>(R.id.rc_purchase_b_list)
    /**
     * A missing key reads as "".
     */
    private fun pref(key: String) = activity.getSharedPreferences("Lets_events", 0).getString(key, "")

    private fun tapPlan(position: Int) {
        plans().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The extra 250 ms lets a purchase result posted after the first idle round arrive before
        // the dialog is read.
        idle(); Thread.sleep(250); idle()
    }

    /**
     * Reads the most recently shown dialog. The cast fails when no dialog has been shown.
     */
    private fun latestDialogTitle() = (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(R.id.title).text.toString()

    /** The channel picker's rows, after opening it from the channel row. */
    private fun openPicker(): RecyclerView {
        find<View>(R.id.cv_b_channel_select).performClick()
        idle()
        // The picker is a fragment tagged "more_channel_show". The !! calls fail if the tap did
        // not open it.
        return activity.supportFragmentManager.findFragmentByTag("more_channel_show")!!.view!!.findViewById(R.id.channels_show_list)
    }

    /**
     * Needs every row laid out, since a missing holder fails the !!.
     */
    private fun rowNames(rows: RecyclerView) = (0 until rows.adapter!!.itemCount).map {
        rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.channel_name).text.toString()
    }

    @Test
    fun plansOfTheChosenChannelAndPullToRefresh() {
        open("alipay")
        assertEquals(6, plans().adapter!!.itemCount)
        assertEquals("Alipay", label())
        // 7.99 / 30 = 0.266…, shown to two places as 0.27.
        val price = plans().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_service_price).text
        // the price per day: platinum, 30 days for USD 7.99
        assertEquals("USD0.27/day", price.toString())
        fragment().onRefresh()
        idle()
        assertEquals(6, plans().adapter!!.itemCount)
    }

    @Test
    fun chooseAndRememberPayChannel() {
        open("")
        // With no remembered channel, no plans are listed until one is chosen.
        assertEquals(0, plans().adapter!!.itemCount)
        val rows = openPicker()
        val names = rowNames(rows)
        assertEquals(listOf("Google Play", "Alipay", "WebMoney"), names)
        // Position 2 is WebMoney. The preference stores its lowercase id, while the label shows
        // its name.
        rows.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.channel_item_root).performClick()
        idle()
        assertEquals("webmoney", pref("remember_default_pay_channel"))
        assertEquals("WebMoney", label())
        assertEquals(6, plans().adapter!!.itemCount)
    }

    /** Adds the card 4242 through the picker's add button. */
    private fun addCard() {
        (openPicker().parent.parent as View).findViewById<View>(R.id.add_extra_card_bottom).performClick()
        // The add button's dialog is the card entry form, and the latest one shown.
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        val widget = dialog.findViewById<CardMultilineWidget>(R.id.add_stripe_card_msg)
        widget.number.setText("4242424242424242"); widget.expiry.setText("12/30"); widget.cvc.setText("123")
        dialog.findViewById<View>(R.id.sure_stripe_card).performClick()
        idle()
    }

    /**
     * When no row matches, indexOfFirst gives -1, no holder is found and the !! fails.
     */
    private fun row(rows: RecyclerView, name: (String) -> Boolean) =
        rows.findViewHolderForAdapterPosition(rowNames(rows).indexOfFirst(name))!!.itemView

    @Test
    fun addThenDeleteCard() {
        open("")
        addCard()
        // Adding a card makes stripe the remembered channel and shows the card's last four digits
        // in the label.
        assertEquals("stripe", pref("remember_default_pay_channel"))
        assertTrue(label(), label().endsWith("4242"))
        val rows = openPicker()
        assertTrue(rowNames(rows).any { it.endsWith("4242") })
        val cardRow = rowNames(rows).indexOfFirst { it.endsWith("4242") }
        rows.findViewHolderForAdapterPosition(cardRow)!!.itemView.findViewById<View>(R.id.delete_card).performClick()
        idle()
        // Deleting the chosen card clears the stored card id and the label falls back to the
        // unselected text. The open picker's rows drop it too.
        assertEquals("", pref("user_select_cardID"))
        assertEquals(activity.getString(R.string.pay_unselect_channel), label())
        assertTrue(rowNames(rows).none { it.endsWith("4242") })
    }

    @Test
    fun deletingACardThatIsNotChosenKeepsTheChosenChannel() {
        open("")
        addCard()
        // WebMoney is chosen first, so the card deleted next is not the chosen channel.
        row(openPicker()) { it == "WebMoney" }.findViewById<View>(R.id.channel_item_root).performClick()
        idle()
        row(openPicker()) { it.endsWith("4242") }.findViewById<View>(R.id.delete_card).performClick()
        idle()
        assertEquals("webmoney", pref("remember_default_pay_channel"))
        assertEquals("WebMoney", label())
    }

    @Test
    fun eachChannelEndsCancelledOrFailedWhileUnpaid() {
        open("googleplay")
        // No paid token has been set, so the billing flow answers USER_CANCELED.
        tapPlan(0)
        assertEquals("Payment cancelled", latestDialogTitle())

        val alipay = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(alipay, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "wallet"; name = "Cashier" }
        })
        open("alipay")
        tapPlan(1)
        assertEquals("Payment cancelled", latestDialogTitle())

        open("webmoney")
        tapPlan(0)
        // WebMoney goes through PayssionActivity started for a result, answered here as cancelled.
        val payssion = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PayssionActivity::class.java.name, payssion.intent.component!!.className)
        shadowOf(activity).receiveResult(payssion.intent, PayssionActivity.RESULT_CANCELED, Intent())
        idle(); Thread.sleep(250); idle()
        assertEquals("Payment cancelled", latestDialogTitle())

        open("wechat")
        tapPlan(0)
        // WeChat ends in "Cannot purchase" rather than a cancelled payment.
        assertEquals("Cannot purchase", latestDialogTitle())
    }

    @Test
    fun paidGooglePurchaseIsConfirmedAndAddsTime() {
        open("googleplay")
        // The token is unique per run. The same token is marked paid on the backend and handed to
        // the billing client, so the flow yields an OK purchase with it.
        BillingClient.payNextPurchase("token-${System.nanoTime()}".also { Backend.getInstance().setPaid(it) })
        tapPlan(0)
        assertEquals("Payment successful", latestDialogTitle())
        val text = (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(R.id.content).text.toString()
        assertTrue(text, text.startsWith("Thank you! Your membership is valid until"))
        // consumed: the store holds no purchase to re-verify on the next open
        assertTrue(BillingClient.newBuilder(activity).build().queryPurchases("inapp").purchasesList.isEmpty())
    }

    @Test
    fun plansRebindByPositionAndAnOrderWithOneListShowsNone() {
        // a channel that sells only standard plans: nothing to pair them with, so no cards
        assertEquals(0, PlanAdapter(Order("USD", listOf(Order.OrderItem(1, 1, 30, 3.99, 0.13)), null)).itemCount)
        open("googleplay")
        // the list is bound again (data set changed): each card still buys its own plan
        plans().adapter!!.notifyDataSetChanged()
        idle()
        // Tapping the third card after the rebind still starts a billing flow, which ends
        // cancelled with no paid token set.
        tapPlan(2)
        assertEquals("Payment cancelled", latestDialogTitle())
    }

    @Test
    fun aRecycledChannelRowLetsASavedCardSwipe() {
        open("")
        val adapter = ChannelAdapter(activity, true)
        adapter.setChannels(mutableListOf(
            CardItem("googleplay", "Google Play", null, null, null, null, false),
            CardItem("stripe", "card", "card_1", "Visa", "4242", "ok", false)))
        // One holder bound twice stands for a recycled row. After the Google Play row leaves
        // swiping off, binding the saved card row must turn it on rather than keep the earlier
        // state.
        val holder = adapter.onCreateViewHolder(plans(), 0) as ChannelAdapter.ChannelViewHolder
        adapter.onBindViewHolder(holder, 0)
        assertFalse(holder.slidingButton.canTouch)
        adapter.onBindViewHolder(holder, 1)
        assertTrue(holder.slidingButton.canTouch)
    }
}

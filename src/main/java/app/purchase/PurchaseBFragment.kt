/*
 * Runs the plan-B purchase screen: it lists plans through PlanAdapter, lets the user pick a
 * payment channel, and starts payment through Google Play Billing, Stripe, Payssion (webmoney,
 * unionpay), Alipay or WeChat. The chosen channel is remembered in the "Lets_events"
 * SharedPreferences under remember_default_pay_channel. selectPlan reads it and dispatches to the
 * matching payment path. Results come back through the presenter callbacks (onPaySuccess,
 * onPayFailed, onApiError), onActivityResult, onPurchasesUpdated and onAlipayResult. Many fields
 * are start timestamps that later callbacks subtract from the current time to fill the Time and
 * RTT fields of Firebase events. initData relies on purchaseActivity set by initView, and onResume
 * calls presenter without a check, so apply must run first.
 */
package app.purchase

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.payssion.android.sdk.Payssion
import com.payssion.android.sdk.model.GetDetailRequest
import com.payssion.android.sdk.model.GetDetailResponse
import com.payssion.android.sdk.model.PayResponse
import com.payssion.android.sdk.model.PayssionResponse
import com.payssion.android.sdk.model.PayssionResponseHandler
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentIntentParams
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import common.util.ViewUtils
import app.nodeline.view.BaseFragment
import app.nodeline.view.RxBus
import app.config.AppConfig
import app.account.model.DialogInfo
import app.core.util.FileLogger
import app.purchase.alipay.AlipayResultListener
import app.payment.channel.ChannelSelectFragment
import app.purchase.model.PaymentCard
import app.pay.card.model.CardItem
import app.purchase.model.Order
import app.session.SessionCallback

import io.intercom.android.sdk.Intercom
import kotlin.jvm.internal.Ref

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.prima.vpn.android.pro.R

class PurchaseBFragment :
    BaseFragment(),
    PurchaseContract,
    SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener,
    AlipayResultListener,
    PurchasesUpdatedListener,
    SessionCallback,
    PlanAdapter.PlanSelectListener {

    /**
     * Subtracted from the current time for the RTT of every Purchase_SDK event built by
     * logPurchaseSdk.
     */
    var payssionStartTime: Long = 0
    /**
     * Set just before each launchBillingFlow; onPurchasesUpdated reports the time since then as
     * RTT.
     */
    var billingStartTime: Long = 0
    /**
     * SKU of the last purchase delivered to onPurchasesUpdated, reported as item_id once Google
     * Play confirms consumption.
     */
    var productId: String? = null
    /**
     * Google order id taken in onPurchasesUpdated, reported as transaction_id in Purchase_Google.
     */
    var orderId: String? = null
    /**
     * Either "platinum" or "standard", decided by the parity of the selected position in
     * selectPlan; it stays null until a plan is picked and is sent as Level in most events.
     */
    var planLevel: String? = null
    /**
     * Card returned by the channel picker; startStripePayment uses its cardId when no card id is
     * stored in preferences.
     */
    var cardInfo: PaymentCard? = null
    var channelFragment: ChannelSelectFragment? = null
    /**
     * Reported as start_date in checkout and purchase events.
     */
    var startDate: Int = 0
    /**
     * Set once a returned card carries both last4 and brand.
     */
    var cardAdded: Boolean = false
    /**
     * Taken from the sid query parameter of an incoming deep link in handleIntent.
     */
    var sessionId: String? = null
    /**
     * Together with secretKey, passed to Payssion's GetDetailRequest when a Payssion payment comes
     * back as successful.
     */
    var apiKey: String? = null
    var secretKey: String? = null
    /**
     * Destination of the Payssion events; a successful detail query may set it to webmoney or
     * unionpay and then requires it to be non-null.
     */
    var destinationChannel: String? = null
    /**
     * Built and connected in initData; launchGooglePlayPurchase gives up when it is still null.
     */
    var billingClient: BillingClient? = null
    var planAdapter: PlanAdapter? = null
    /**
     * Order handed to the adapter; initData creates it with all three values null, so the list
     * starts empty.
     */
    var planList: Order? = null
    /**
     * Plan of the last selectPlan call that passed the status check; the Payssion, Stripe and
     * retry paths dereference it with !!, so they rely on a plan having been picked first.
     */
    var selectedPlan: Order.OrderItem? = null
    /**
     * Cache for getViewById, keyed by view id; it is emptied in onDestroyView so that a recreated
     * view hierarchy is looked up again.
     */
    var viewCache: HashMap<Int, View?>? = null
    /**
     * False for the first cancel dialog and true after that dialog's purchase button retried
     * payment; the second dialog offers the message composer instead of another retry.
     */
    var cancelAgain: Boolean = false

    /**
     * Request code that onActivityResult treats as a returning Payssion payment.
     */
    var payssionRequestCode: Int = 0
    lateinit var purchaseActivity: PurchaseActivity
    lateinit var presenter: PurchasePresenterImpl

    /**
     * Set in initView; it is the base for Time in add_to_cart and Google_Consumed and is passed to
     * the channel picker.
     */
    var openTime: Long = 0
    /**
     * Set when a plan is selected or owned purchases are replayed; Time in the payment result
     * events is measured from it.
     */
    var checkoutStartTime: Long = 0
    var pendingOrderId: String? = null
    var pendingPayType: String? = null

    //tag用于标识用户从哪一个入口进入购买Activity,推广or其他
    var sourceTag: String = "Main"
    /**
     * Set before each presenter payment request; onApiError reports the time since then as RTT.
     */
    var purchaseStartTime: Long = 0
    /**
     * Set before verifyGooglePurchase; consumeGooglePurchase reports the time since then as RTT.
     */
    var billingCallTime: Long = 0
    /**
     * Per-channel start times; onPayFailed and onPaySuccess pick one by channel name, and unionpay
     * shares webmoneyStartTime.
     */
    var alipayStartTime: Long = 0
    var webmoneyStartTime: Long = 0
    var wechatStartTime: Long = 0
    var stripeStartTime: Long = 0
    /**
     * Copied from the selected plan when a Google Play or Stripe payment starts, then reported in
     * Purchase_Google.
     */
    var itemName: String? = null
    var price: Double = 0.0
    var queryStartTime: Long = 0
    /**
     * Base for the RTT of the Alipay Purchase_SDK event in onAlipayResult.
     */
    var alipaySdkStartTime: Long = 0
    var transactionId: String? = null
    var cachedKey: String? = null
    var pendingTime: Long = 0

    /**
     * Pull-to-refresh reloads the plans for the remembered channel, or for an empty string when
     * none is stored. It asks for upgrade plans only when getMemberType() returns 2.
     */
    override fun onRefresh() {
        if (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout? != null) {
            if (!(getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing)
                (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing = true
        }

        val prefs = purchaseActivity.getSharedPreferences(
            "Lets_events",
            Context.MODE_PRIVATE
        )
        val defaultPayChannel = prefs.getString("remember_default_pay_channel", "")
        val upgrade = purchaseActivity.getMemberType() == 2
        presenter.loadPlans(upgrade, defaultPayChannel)
    }

    /**
     * Two kinds of results arrive here: the channel picker opened by showChannelSelector under
     * PURCHASE_CHANNEL_SELECT, and a Payssion payment under payssionRequestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PURCHASE_CHANNEL_SELECT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val bundle = data.extras

                if (bundle != null) {
                    var selectChannel: String?
                    val selected = bundle.getSerializable("select_channel")
                    if (selected != null) {
                        val cardItem = selected as CardItem
                        // Only the six known channel names pass through unchanged; any other value
                        // yields null, so nothing is remembered or reloaded for it.
                        selectChannel = when (cardItem.channel) {
                            "alipay" -> "alipay"
                            "googleplay" -> "googleplay"
                            "stripe" -> "stripe"
                            "webmoney" -> "webmoney"
                            "wechat" -> "wechat"
                            "unionpay" -> "unionpay"
                            else -> null
                        }
                    } else {
                        selectChannel = null
                    }

                    // A returned card overrides the picked channel with stripe; when last4 and
                    // brand are both present, the channel label reads the brand followed by the
                    // formatted last4 text.
                    val cardInfo = bundle.getSerializable("add_credit_card_info")
                    if (cardInfo != null) {
                        this.cardInfo = cardInfo as PaymentCard
                        if (!TextUtils.isEmpty(cardInfo.last4) && !TextUtils.isEmpty(cardInfo.brand)) {
                            this.cardAdded = true
                            val cardLast = purchaseActivity.getString(R.string.pay_card_last4, cardInfo.last4)
                            val cardText = String.format(cardLast)
                            (getViewById(R.id.tv_purchase_b_select_style) as TextView).text =
                                StringBuilder().apply {
                                    append(cardInfo.brand)
                                    append(cardText)
                                }.toString()
                        }
                        selectChannel = "stripe"
                    }

                    // Remembering the channel here is what lets a later selectPlan skip the
                    // "channel not selected" dialog.
                    if (selectChannel != null) {
                        purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                            .edit()
                            .putString("remember_default_pay_channel", selectChannel)
                            .apply()
                        // If presenter is not set yet, the choice is only stored and the plans are
                        // not reloaded.
                        if (this::presenter.isInitialized) {
                            presenter.loadPlans(false, selectChannel)
                        }
                    }
                }
            }
        } else if (requestCode == payssionRequestCode) {
            FileLogger.enqueue("PayssionPay Result: $resultCode")
            // 770 runs a detail query before treating the payment as done, 772 shows a failure
            // dialog and 771 shows the cancel dialog.
            when (resultCode) {
                770 -> {
                    // Payssion 支付成功，需要再查询订单详情确认
                    if (data != null) {
                        val response = data.getSerializableExtra("data") as? PayResponse
                        FileLogger.enqueue("PayssionPay Success: ${response?.state}")
                        if (response != null) {
                            // Loading stays visible until getDetail calls back, and both callbacks
                            // hide it.
                            if (this::purchaseActivity.isInitialized) {
                                purchaseActivity.showLoading()
                            }
                            val transactionId = response.transactionId
                            val orderId = response.orderId
                            val pmId = response.getPMId()
                            val payssionRequest = GetDetailRequest()
                                .setOrderId(orderId)
                                .setTransactionId(transactionId)
                                .setAPIKey(this.apiKey)
                                .setSecretKey(this.secretKey)
                                .setLiveMode(true)
                            // onError and a response that is not a success both end in a failure
                            // dialog; only a successful GetDetailResponse whose state is 1 counts
                            // as paid and is forwarded to the backend check.
                            Payssion.getDetail(payssionRequest, object : PayssionResponseHandler() {
                                override fun onError(errorCode: Int, message: String?, throwable: Throwable?) {
                                    /**
                                     * 验证失败判定为支付失败
                                     */
                                    if (this@PurchaseBFragment::purchaseActivity.isInitialized) {
                                        purchaseActivity.hideLoading()
                                    }
                                    logPurchaseSdk(resultCode)
                                    showPayssionMessage(
                                        purchaseActivity.getString(R.string.dialog_title_queryorder_fail),
                                        purchaseActivity.getString(R.string.dialog_desc_queryorder_fail)
                                    )
                                }

                                override fun onFinish() {

                                }

                                override fun onStart() {

                                }

                                override fun onSuccess(response: PayssionResponse?) {
                                    if (this@PurchaseBFragment::purchaseActivity.isInitialized) {
                                        purchaseActivity.hideLoading()
                                    }
                                    response?.let {
                                        if (it.isSuccess) {
                                            (it as? GetDetailResponse)?.apply {
                                                logPurchaseSdk(state)
                                                /**
                                                 * 验证成功判定为支付成功
                                                 */
                                                if (1 == state) {
                                                    // selectedPlan must have been set by selectPlan
                                                    // before Payssion was started, or this line throws.
                                                    val plan = selectedPlan!!
                                                    val planPrice = plan.price
                                                    val planItemId = plan.itemId.toString()
                                                    val levelTag = planLevel
                                                    val payload = Bundle().apply {
                                                        putString("User", LetsApplication.apiAgent?.rid)
                                                        putString("Device", LetsApplication.apiAgent?.gid)
                                                        putLong("Stamp", System.currentTimeMillis())
                                                        putLong("Time", System.currentTimeMillis() - checkoutStartTime)
                                                        putString("origin", sourceTag)
                                                        putString("destination", destinationChannel)
                                                        putInt("start_date", startDate)
                                                        // orderId here is the local value from the Payssion
                                                        // response, which shadows the field of the same
                                                        // name.
                                                        putString("transaction_id", orderId)
                                                        putString("currency", "USD")
                                                        putDouble("value", planPrice)
                                                        putString("item_name", levelTag)
                                                        putString("item_id", planItemId)
                                                        putString("Level", planLevel)
                                                    }
                                                    FirebaseAnalytics.getInstance(purchaseActivity)
                                                        .logEvent("ecommerce_purchase", payload)

                                                    FirebaseAnalytics.getInstance(purchaseActivity)
                                                        .setUserProperty("Purchase", "clientpay")

                                                    // Loading is shown again because onSuccess hid it
                                                    // above; the backend check is skipped when presenter
                                                    // is not set.
                                                    if (this@PurchaseBFragment::presenter.isInitialized) {
                                                        if (this@PurchaseBFragment::purchaseActivity.isInitialized) {
                                                            purchaseActivity.showLoading()
                                                        }
                                                        // Serves as the RTT base for both webmoney and
                                                        // unionpay, since onPaySuccess and onPayFailed read
                                                        // webmoneyStartTime for unionpay as well.
                                                        webmoneyStartTime = System.currentTimeMillis()
                                                        // Any other pmId leaves destinationChannel as it
                                                        // was, and the next call still requires it to be
                                                        // non-null.
                                                        if (pmId.equals("webmoney", true)) {
                                                            destinationChannel = "webmoney"
                                                        } else if (pmId.equals("unionpay_cn", true)) {
                                                            destinationChannel = "unionpay"
                                                        }
                                                        // 将交易数据发送到后台进行验证
                                                        presenter.checkPayssionResult(destinationChannel!!, transactionId, orderId)
                                                    }
                                                } else {
                                                    /**
                                                     * 验证成功判定为支付失败
                                                     */
                                                    showPayssionMessage(
                                                        purchaseActivity.getString(R.string.dialog_title_queryorder_fail),
                                                        purchaseActivity.getString(R.string.dialog_desc_queryorder_fail)
                                                    )
                                                }
                                            }
                                        } else {
                                            showPayssionMessage(
                                                purchaseActivity.getString(R.string.dialog_title_unpayment),
                                                purchaseActivity.getString(R.string.dialog_desc_pay_fail)
                                            )
                                        }
                                    }
                                }
                            })
                        }
                    }
                }
                772 -> {
                    /**
                     * 支付失败
                     */
                    logPurchaseSdk(resultCode)
                    // Without result data, only the Purchase_SDK event is logged and no dialog
                    // appears.
                    data?.run {
                        FileLogger.enqueue("Payssion Pay Error: ${getStringExtra("description")}")
                        val title: String = purchaseActivity.getString(R.string.dialog_title_payment_fail)
                        val content: String = purchaseActivity.getString(R.string.dialog_desc_pay_fail)
                        showPayssionMessage(title, content)
                    }
                }
                // A cancel both opens the cancel dialog, which can retry payment, and shows a
                // snackbar.
                771 -> {
                    /**
                     * 支付取消
                     */
                    showCancelDialog()
                    logPurchaseSdk(resultCode)
                    FileLogger.enqueue("Payssion Canceled Pay")
                    showPlanBMessage(purchaseActivity.getString(R.string.toast_pay_canceled))
                }
            }
        }
    }

    /**
     * The detail icons and member labels open showPurchaseDetailDialog: false gives the platinum
     * details and true the standard details.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.cv_b_channel_select -> {
                showChannelSelector()
            }
            R.id.iv_platinum_detail, R.id.tv_platinum_member -> {
                showPurchaseDetailDialog(false)
            }
            R.id.iv_standard_detail, R.id.tv_standard_member -> {
                //打开详情
                showPurchaseDetailDialog(true)
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Any loading indicator left up by a payment flow is taken down when the screen is paused, and
     * again in onStop.
     */
    override fun onPause() {
        super.onPause()
        if (this::purchaseActivity.isInitialized) {
            purchaseActivity.hideLoading()
        }
    }

    override fun onResume() {
        super.onResume()
        // presenter is lateinit and not checked here, so apply must have been called before the
        // first resume.
        presenter.start()
        if (this::purchaseActivity.isInitialized) {
            // Each resume replays the activity intent; handleIntent clears intent.data, so a deep
            // link is acted on only once.
            handleIntent(purchaseActivity.intent)
        }
        (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout?)?.apply {
            // Posted so the refresh starts after the SwipeRefreshLayout is laid out; plans reload
            // on every resume with the remembered channel and upgrade set to false.
            this.post {
                if (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout? != null)
                    (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing = true
                FileLogger.enqueue("Plan-B Data")
                val defaultPayChannel =
                    purchaseActivity.getSharedPreferences(
                        "Lets_events",
                        Context.MODE_PRIVATE
                    ).getString("remember_default_pay_channel", "")
                presenter.loadPlans(false, defaultPayChannel)
            }
        }
    }

    override fun onStop() {

        super.onStop()
        if (this::purchaseActivity.isInitialized) {
            purchaseActivity.hideLoading()
        }
    }

    /**
     * 显示用户取消支付时的提示对话
     */
    fun showCancelDialog() {
        // startTime is shared with the button listeners so they can report how long the dialog was
        // up before a click; it is filled after the listeners are created but before the dialog is
        // shown.
        val startTime = Ref.LongRef()
        if (!this::purchaseActivity.isInitialized) {
            return
        }
        with(purchaseActivity) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialog.window != null) {
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setContentView(R.layout.custom_message_dialog)
            val title = dialog.findViewById<TextView>(com.stripe.android.R.id.title)
            val content = dialog.findViewById<TextView>(com.stripe.android.R.id.content)
            val leftBtn = dialog.findViewById<TextView>(R.id.left_btn)
            val rightBtn = dialog.findViewById<TextView>(R.id.right_btn)

            leftBtn.setTextColor(ContextCompat.getColor(this, R.color.gray_color))
            title.setText(R.string.dialog_title_payment_cancel)
            if (cancelAgain) {
                content.setText(R.string.dialog_desc_pay_cancel_again)
                leftBtn.setText(R.string.dialog_btn_close)
                rightBtn.setText(R.string.dialog_btn_pay_cancel)
            } else {
                content.setText(R.string.dialog_desc_pay_cancel)
                leftBtn.setText(R.string.dialog_btn_leave_pay)
                rightBtn.setText(R.string.dialog_btn_go_pay)
            }
            // The two listeners take their last two arguments in opposite order: id 0 receives
            // (startTime, dialog) and id 1 receives (dialog, startTime), matching the casts in
            // PurchaseConfirmListener.onClick.
            leftBtn.setOnClickListener(PurchaseConfirmListener(0, this@PurchaseBFragment, startTime, dialog))
            rightBtn.setOnClickListener(PurchaseConfirmListener(1, this@PurchaseBFragment, dialog, startTime))

            startTime.element = System.currentTimeMillis()

            if (!this@PurchaseBFragment.isAdded) {
                return@with
            }
            if (isFinishing) {
                return@with
            }
            // Shows the dialog about 200 ms later, from a worker thread through runOnUiThread;
            // isAdded is checked again because the fragment can detach during the delay.
            val t = Thread(Runnable {
                Looper.prepare()
                SystemClock.sleep(200L)
                purchaseActivity.runOnUiThread {
                    if (!this@PurchaseBFragment.isAdded) {
                        return@runOnUiThread
                    }
                    dialog.show()
                }
            })
            t.start()
        }
    }

    /**
     * Empties the remembered channel and the saved card brand and last4; with the channel empty,
     * selectPlan shows the channel prompt instead of paying.
     */
    fun clearPayPreferences() {
        purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .edit()
            .putString("remember_default_pay_channel", "")
            .apply()
        purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .edit()
            .putString("user_select_band_last4", "")
            .apply()
        purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .edit()
            .putString("user_select_pay_band", "")
            .apply()
    }

    /**
     * Reassigns purchaseActivity from activity only when it was already initialized, then stops
     * the spinner, hides loading and reports completion to the activity.
     */
    override fun stopRefreshing() {
        if (!this.isAdded) {
            return
        }
        if (this::purchaseActivity.isInitialized) {
            purchaseActivity = activity as PurchaseActivity
        }
        if (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout? != null &&
            (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing
        )
            (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing = false
        if (this::purchaseActivity.isInitialized) {
            purchaseActivity.hideLoading()
        }
        purchaseActivity.refreshComplete()
    }

    override fun onApiError(ucid: String, status: Int, message: String?) {
        if (!this.isAdded) {
            return
        }
        purchaseActivity.hideLoading()
        if (!TextUtils.isEmpty(message)) {
            showPlanBMessage(message!!)
        } else
            showPlanBMessage(purchaseActivity.getString(R.string.toast_pay_getorder_fail))
        // Status classification, the same as in onPayFailed: -10, -20 and -30 give "client N",
        // other values below 300 give "status N", and the rest give "http N". For example, 500
        // becomes "http 500", 200 "status 200" and -20 "client -20".
        val result = if (status != -10 && status != -20 && status != -30) {
            if (status < 300) "status $status" else "http $status"
        } else {
            "client $status"
        }
        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", ucid)
            putLong("RTT", System.currentTimeMillis() - purchaseStartTime)
            putString("Result", result)
            putString("Level", planLevel)
        }
        FirebaseAnalytics.getInstance(purchaseActivity)
            .logEvent("API_ERROR_BUY", payload)
    }

    override fun onPayFailed(channel: String, status: Int, desc: String?) {
        if (!this.isAdded) {
            return
        }
        purchaseActivity.hideLoading()
        if (!TextUtils.isEmpty(desc))
            showPlanBMessage(desc!!)
        var payStart = 0L
        // An unrecognised channel leaves payStart at 0, so its RTT is the whole current timestamp.
        when {
            channel.equals("alipay", true)      -> payStart = alipayStartTime
            channel.equals("stripe", true)      -> payStart = stripeStartTime
            channel.equals("webmoney", true)    -> payStart = webmoneyStartTime
            channel.equals("wechat", true)      -> payStart = wechatStartTime
            channel.equals("unionpay", true)    -> payStart = webmoneyStartTime
        }
        val result = if (status != -10 && status != -20 && status != -30) {
            if (status < 300) "status $status" else "http $status"
        } else {
            "client $status"
        }

        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", channel)
            putString("Interface", "services/bill")
            putString("Result", result)
            putString("Level", planLevel)
            putLong("RTT", System.currentTimeMillis() - payStart)
        }
        FirebaseAnalytics.getInstance(purchaseActivity)
            .logEvent("API_ERROR_PAY", payload)
    }

    /**
     * Picks the RTT base the same way as onPayFailed, logs API_SUCCESS_PAY and then shows the
     * success dialog with the completion time from the backend.
     */
    override fun onPaySuccess(channel: String, complete: Long?) {
        purchaseActivity.hideLoading()
        var payStart = 0L
        when {
            channel.equals("alipay", true)      -> payStart = alipayStartTime
            channel.equals("stripe", true)      -> payStart = stripeStartTime
            channel.equals("webmoney", true)    -> payStart = webmoneyStartTime
            channel.equals("wechat", true)      -> payStart = wechatStartTime
            channel.equals("unionpay", true)    -> payStart = webmoneyStartTime
        }

        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", channel)
            putString("Interface", "services/bill")
            putLong("RTT", System.currentTimeMillis() - payStart)
            putString("Result", "success")
            putString("Level", planLevel)
        }
        FirebaseAnalytics.getInstance(purchaseActivity)
            .logEvent("API_SUCCESS_PAY", payload)

        showPaySuccessDialog(complete)
    }

    override fun showPaySuccessDialog(complete: Long?) {
        // complete is in seconds and is multiplied by 1000 for Date. Null or 0 selects the
        // asynchronous-success text with no date; any other value is formatted as yyyy-MM-dd in
        // the default locale.
        if (complete == null || complete == 0L) {
            //pay success
            val title: String = getString(R.string.dialog_title_payment_success)
            val content: String = getString(R.string.dialog_desc_pay_success_async)
            showPaymentDialog(title, content, getString(R.string.dialog_btn_ok))
        } else {
            val time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(complete * 1000))
            val content: String = String.format(getString(R.string.dialog_desc_pay_success_sync), time)
            val title: String = getString(R.string.dialog_title_payment_success)
            showPaymentDialog(title, content, getString(R.string.dialog_btn_ok))
        }
    }

    override fun showDialogInfo(dialogInfo: DialogInfo) {
        purchaseActivity.showInfoDialog(dialogInfo)
    }

    override fun onRefreshError(status: Int, message: String?) {
        if (!this.isAdded) {
            return
        }
        if (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout? != null &&
            (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing
        )
            (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).isRefreshing = false
        if (!TextUtils.isEmpty(message)) {
            showPlanBMessage(message!!)
        }
    }

    /**
     * 处理用户选择支付计划，必须先有默认支付渠道，才能进行支付
     */
    override fun selectPlan(item: Order.OrderItem, position: Int) {
        // When AppConfig.status is 3, odd positions (standard plans) are not bought; instead the
        // detail dialog appears in its "cannot purchase" form.
        if (AppConfig.status == 3 && position % 2 != 0) {
            showPurchaseDetailDialog(null)
            return
        }
        // Stored before the channel check, so the retry from the cancel dialog and the Payssion
        // success path can read the plan even after a channel prompt.
        selectedPlan = item
        planLevel = if (position % 2 != 0) "standard" else "platinum"

        //获取用户上次支付时的默认选择渠道，如果没有，需要弹窗提示用户选择支付渠道。
        val prefs = purchaseActivity.getSharedPreferences(
            "Lets_events",
            Context.MODE_PRIVATE
        )
        val selectChannelValue = prefs.getString("remember_default_pay_channel", "")

        // Without a remembered channel nothing is charged; the user is asked to pick a channel
        // first.
        if (TextUtils.isEmpty(selectChannelValue)) {
            showChannelNotSelectedDialog(null)
            return
        }

        checkoutStartTime = System.currentTimeMillis()
        System.currentTimeMillis()
        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - openTime)
            putString("origin", sourceTag)
            putString("quantity", "1")
            putString("currency", "USD")
            putString("destination", selectChannelValue)
            // position 奇数 => 标准，偶数 => 白金
            if (position % 2 != 0) {
                putString("item_name", "Standard")
                putString("Level", "standard")
            } else {
                putString("item_name", "Platinum")
                putString("Level", "platinum")
            }
            putInt("start_date", startDate)
            putInt("item_id", selectedPlan!!.itemId)
            putDouble("price", selectedPlan!!.price)
            putDouble("value", selectedPlan!!.price)
        }
        FirebaseAnalytics.getInstance(purchaseActivity)
            .logEvent("add_to_cart", payload)
        // Each channel checks its own precondition before paying: Alipay and WeChat need their app
        // installed, and Google Play needs isInAppItemsOnVrSupported. If a check fails, loading is
        // hidden and the "cannot purchase" version of the channel dialog is shown. Stripe defers
        // its checks to startStripePayment.
        if (selectChannelValue!!.equals("alipay", true)) {
            if (this::purchaseActivity.isInitialized) {
                purchaseActivity.showLoading()
            }
            val availableApps = purchaseActivity.isAlipayInstalled()
            if (!availableApps) {
                purchaseActivity.hideLoading()
                showChannelNotSelectedDialog(false)
                return
            }

            purchaseStartTime = System.currentTimeMillis()
            presenter.payWithAlipay("alipay", item.itemId.toString(), item.channelId.toString())

        } else if (selectChannelValue.equals("googleplay", true)) {
            if (this::purchaseActivity.isInitialized) {
                purchaseActivity.showLoading()
            }
            if (!isInAppItemsOnVrSupported()) {
                purchaseActivity.hideLoading()
                showChannelNotSelectedDialog(false)
                return
            }
            launchGooglePlayPurchase(item.itemId.toString())
        } else if (selectChannelValue.equals("stripe", true)) {
            startStripePayment()
        } else if (selectChannelValue.equals("webmoney", true)) {
            if (this::purchaseActivity.isInitialized) {
                purchaseActivity.showLoading()
            }
            purchaseStartTime = System.currentTimeMillis()
            presenter.payWithPayssion(
                "webmoney", item.itemId.toString(),
                item.channelId.toString()
            )
        } else if (selectChannelValue.equals("wechat", true)) {
            if (this::purchaseActivity.isInitialized) {
                purchaseActivity.showLoading()
            }
            val wechatInstallLimit = isWeChatInstalled()
            if (!wechatInstallLimit) {
                purchaseActivity.hideLoading()
                showChannelNotSelectedDialog(false)
                return
            }
            purchaseStartTime = System.currentTimeMillis()
            presenter.payWithWeChat(
                "wechat", item.itemId.toString(),
                item.channelId.toString()
            )
        } else if (selectChannelValue.equals("unionpay", true)) {
            if (this::purchaseActivity.isInitialized) {
                purchaseActivity.showLoading()
            }
            purchaseStartTime = System.currentTimeMillis()
            presenter.payWithPayssion(
                "unionpay",
                item.itemId.toString(),
                item.channelId.toString()
            )
        }
    }

    /**
     * A null or true isDisplay asks the user to choose a channel, while false says the remembered
     * channel cannot be used. The single button opens the picker either way and logs
     * DLG_Purchase_Channel with the time since the dialog was built.
     */
    fun showChannelNotSelectedDialog(isDisplay: Boolean?) {
        val dialog = Dialog(purchaseActivity)
        val c = System.currentTimeMillis()
        dialog.setCancelable(false)
        dialog.window?.apply {
            // Requested before setContentView, since window features have to be requested before
            // content is added.
            this.requestFeature(Window.FEATURE_NO_TITLE)
            this.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
        }
        dialog.setContentView(R.layout.custom_message_dialog)
        val title = dialog.findViewById<TextView>(com.stripe.android.R.id.title)
        val content = dialog.findViewById<TextView>(com.stripe.android.R.id.content)
        val leftBtn = dialog.findViewById<TextView>(R.id.left_btn)
        leftBtn.visibility = View.GONE
        val rightBtn = dialog.findViewById<TextView>(R.id.right_btn)
        if (isDisplay == null || isDisplay) {
            title.text = purchaseActivity.getString(R.string.dialog_title_not_select_channel)
            content.text = purchaseActivity.getString(R.string.dialog_desc_need_select_channel)
        } else {
            title.text = purchaseActivity.getString(R.string.dialog_title_cannot_purchase)
            content.text = purchaseActivity.getString(R.string.dialog_desc_pay_style_invalid)
        }
        rightBtn.text = purchaseActivity.getString(R.string.dialog_btn_select_channel)
        rightBtn.setOnClickListener {
            showChannelSelector()
            dialog.dismiss()
            val payload = Bundle().apply {
                putString("User", LetsApplication.apiAgent?.rid)
                putString("Device", LetsApplication.apiAgent?.gid)
                putLong("Stamp", System.currentTimeMillis())
                putString("Clicked", "Selected")
                putLong("RTT", System.currentTimeMillis() - c)
                putString("Level", planLevel)
            }
            FirebaseAnalytics.getInstance(purchaseActivity)
                .logEvent("DLG_Purchase_Channel", payload)
        }
        dialog.show()

    }

    fun showUnselectedChannelLabel() {
        if (getViewById(R.id.tv_purchase_b_select_style) as TextView? != null) {
            (getViewById(R.id.tv_purchase_b_select_style) as TextView).text =
                purchaseActivity.getString(R.string.pay_unselect_channel)
        }
    }

    private fun showChannelSelector() {

        val googlePlayInApp = isInAppItemsOnVrSupported()
        val platinumPlan = (planLevel == "platinum")
        // isPlatinumKey stays false until a platinum plan has been selected, because planLevel
        // starts as null.
        val selectTime = openTime
        val from = sourceTag
        val level = planLevel
        channelFragment = ChannelSelectFragment().apply {
            arguments = Bundle().apply {
                putBoolean(supportGooglePlayKey, googlePlayInApp)
                putBoolean(isPlatinumKey, platinumPlan)
                putLong(purchaseTimeKey, selectTime)
                putString(purchaseFromKey, from)
                putString(purchaseLevelKey, level)
            }
        }
        // Registers this fragment as target under PURCHASE_CHANNEL_SELECT, the request code that
        // onActivityResult handles for a picked channel.
        channelFragment!!.setTargetFragment(this, PURCHASE_CHANNEL_SELECT)
        val fragmentManager = purchaseActivity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(channelFragment!!, "more_channel_show")
        transaction.commit()
    }

    fun launchGooglePlayPurchase(planId: String) {
        // price and itemName are kept in fields because the Purchase_Google event, logged after
        // consumption, reads them from there.
        price = selectedPlan!!.price
        itemName = planLevel

        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", "googleplay")
            putInt("start_date", startDate)
            putString("transaction_id", planId)
            putString("currency", "USD")
            putDouble("value", price)
            putString("item_id", planId)
            putString("item_name", itemName)
            putString("Level", planLevel)
        }
        FirebaseAnalytics.getInstance(purchaseActivity)
            .logEvent("begin_checkout", payload)

        val skuList = ArrayList<String>()
        skuList.add(planId)
        // begin_checkout is logged above even when there is no billing client and the method stops
        // here.
        val billingClientLocal = billingClient ?: return
        // 查询商品详情，成功后启动购买流程
        val skuDetailsResponseListener = SkuDetailsResponseListener { billingResult,
                                                                      skuDetailsList ->
            FileLogger.enqueue("Query Sku ${planId} Result ${billingResult?.responseCode ?: "null"}")
            // A failed, null or empty SKU query hides loading and tells the user the item was not
            // found; otherwise the billing flow is launched for each returned entry, and its
            // outcome arrives in onPurchasesUpdated.
            if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null
                && skuDetailsList.size != 0
            ) {
                for (skuDetails in skuDetailsList) {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                    // Reset for each launched SKU, so RTT in onPurchasesUpdated is measured from
                    // the last launch.
                    billingStartTime = System.currentTimeMillis()
                    billingClient?.run {
                        this.launchBillingFlow(purchaseActivity, billingFlowParams)
                    }
                }
            } else {
                // Error no sku found
                purchaseActivity.hideLoading()
                showPlanBMessage(
                    purchaseActivity.getString(
                        R.string.toast_pay_google_not_find_item
                    )
                )
            }
        }

        billingClientLocal.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build(),
            skuDetailsResponseListener
        )
    }

    override fun releaseResources() {
        viewCache?.clear()
    }

    override val layoutId: Int get() {
        return R.layout.purchase_plan_b_layout
    }

    /**
     * Assigns purchaseActivity, which initData and most handlers depend on. When the activity was
     * started with Notify_Key 105, it cancels the notification with id 105, and on KITKAT and
     * later it adds the translucent status bar flag.
     */
    override fun initView(view: View) {
        openTime = System.currentTimeMillis()
        AppConfig.purchaseOpenTime = System.currentTimeMillis()
        purchaseActivity = activity as PurchaseActivity
        purchaseActivity.apply {
            if (intent.getIntExtra("Notify_Key", 0) == 105) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(105)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val attributes = purchaseActivity.window.attributes
            attributes.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or attributes.flags
        }
    }

    /**
     * Starts from an empty Order, so the adapter reports zero items until plans arrive.
     * GridLayoutManager with two spans puts even positions (platinum) in the first column and odd
     * positions (standard) in the second.
     */
    override fun initData(view: View) {
        purchaseActivity.setSupportActionBar(getViewById(R.id.tbar_purchase_b) as Toolbar?)
        purchaseActivity.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.elevation = ViewUtils.dpToPx(4f, purchaseActivity)
        }

        (getViewById(R.id.tbar_purchase_b) as Toolbar).setNavigationOnClickListener {
            purchaseActivity.finish()
        }

        (getViewById(R.id.srl_purchase_b) as SwipeRefreshLayout).setOnRefreshListener(this)

        (getViewById(R.id.rc_purchase_b_list) as RecyclerView).setHasFixedSize(true)

        planList = Order(null, null, null)
        planAdapter = PlanAdapter(planList)

        (getViewById(R.id.rc_purchase_b_list) as RecyclerView?)?.apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = GridLayoutManager(purchaseActivity, 2)
            setHasFixedSize(true)
            adapter = planAdapter
        }
        planAdapter!!.listener = this

        (getViewById(R.id.iv_platinum_detail) as ImageView).setOnClickListener(this)
        (getViewById(R.id.iv_standard_detail) as ImageView).setOnClickListener(this)
        (getViewById(R.id.cv_b_channel_select) as CardView).setOnClickListener(this)
        // Uses the same status-3 styling as the standard cards in PlanAdapter.
        if (AppConfig.status == 3) {
            (getViewById(R.id.tv_standard_member) as TextView).setTextColor(
                ContextCompat.getColor(purchaseActivity, R.color.icon_bg_click)
            )
            (getViewById(R.id.iv_standard_detail) as ImageView).background =
                ContextCompat.getDrawable(purchaseActivity, R.drawable.ic_question_circle)
        }
        (getViewById(R.id.tv_standard_member) as TextView).setOnClickListener(this)
        (getViewById(R.id.tv_platinum_member) as TextView).setOnClickListener(this)

        RxBus.default.observeEvents(ChannelChangedEvent::class.java)
            .subscribe(ChannelChangedConsumer(this))

        val bundle = purchaseActivity.intent
        bundle?.let {
            // The FireBaseFrom extra, when present, becomes sourceTag (the origin in events) and
            // AppConfig.purchaseOrigin.
            if (it.getStringExtra("FireBaseFrom") != null) {
                this@PurchaseBFragment.sourceTag = it.getStringExtra("FireBaseFrom")!!
                AppConfig.purchaseOrigin = this@PurchaseBFragment.sourceTag
            }
            purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .getString("remember_default_pay_channel", "")
        }
        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", 0L)
            putString("origin", sourceTag)
        }
        FirebaseAnalytics.getInstance(purchaseActivity).logEvent("Screen_Purchase", payload)

        // Pending purchases are enabled and this fragment receives purchase updates. After a
        // successful connection, any owned INAPP purchases are replayed through
        // consumeOwnedPurchases; a disconnection is only logged.
        billingClient = BillingClient.newBuilder(purchaseActivity)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // 连接 Google Play 结算服务，连接成功后处理已拥有的购买
        val listener = object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                FileLogger.enqueue("Google Play onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if (billingResult != null) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        consumeOwnedPurchases()
                    }
                } else {
                    FileLogger.enqueue("billingResult is null")
                }

            }
        }
        billingClient?.run {
            this.startConnection(listener)
        }
    }

    fun parseIntentData(intent: Intent?) {
        if (intent == null) {
            return
        }
        handleIntent(intent)
    }

    /**
     * Returns null before the fragment has a view. A null lookup is stored but looked up again
     * next time, since a cached null is treated as a miss.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * The presenter must be a PurchasePresenterImpl; any other implementation throws
     * ClassCastException here.
     */
    override fun apply(callback: PurchasePresenter) {
        presenter = callback as PurchasePresenterImpl
    }

    /**
     * Drops the message without notice when the fragment is detached or cl_plan_b_layout is
     * missing.
     */
    fun showPlanBMessage(message: String) {
        if (!isAdded) {
            return
        }
        if (getViewById(R.id.cl_plan_b_layout) as LinearLayout? != null) {
            val snackParentView = getViewById(R.id.cl_plan_b_layout) as LinearLayout
            purchaseActivity.showSnackbar(snackParentView, message, null, false)
        }
    }

    /**
     * 显示支付结果对话框
     */
    fun showPaymentDialog(title: String, content: String, btnText: String?) {
        // Does nothing when the fragment is detached; any exception while building or showing the
        // dialog is swallowed.
        if (!isAdded) {
        } else {
            try {
                val dialog = Dialog(purchaseActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                if (dialog.window != null) {
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                dialog.setContentView(R.layout.custom_message_dialog)
                dialog.setCanceledOnTouchOutside(false)

                val headLine = dialog.findViewById<TextView>(com.stripe.android.R.id.title)
                val contentMessage = dialog.findViewById<TextView>(com.stripe.android.R.id.content)
                val dialogBottomOne = dialog.findViewById<LinearLayout>(R.id.dialog_bottom_one)
                val dialogBottomTwo = dialog.findViewById<LinearLayout>(R.id.dialog_bottom_two)

                headLine.text = title
                contentMessage.text = content
                dialogBottomOne.visibility = View.VISIBLE
                dialogBottomTwo.visibility = View.GONE

                val leftBtn = dialog.findViewById<TextView>(R.id.left_btn)
                val rightBtn = dialog.findViewById<TextView>(R.id.right_btn)
                leftBtn.visibility = View.GONE

                rightBtn.text = btnText
                rightBtn.setOnClickListener { dialog.dismiss() }
                dialog.show()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Result is "sdk " followed by the code, for example "sdk 771" from the Payssion cancel
     * branch.
     */
    fun logPurchaseSdk(code: Int) {
        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", destinationChannel)
            putString("Result", "sdk $code")
            putLong("RTT", System.currentTimeMillis() - payssionStartTime)
            putString("Level", planLevel)
        }
        FirebaseAnalytics.getInstance(purchaseActivity).logEvent("Purchase_SDK", payload)
    }

    /**
     * Builds a non-cancelable dialog with a single button, shown only while the activity is not
     * finishing.
     */
    fun showPayssionMessage(title: String, desc: String) {
        if (!isAdded) {
            return
        }
        if (!this::purchaseActivity.isInitialized) {
            return
        }
        val dialog = Dialog(purchaseActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.custom_message_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val payssionTitle = dialog.findViewById<TextView>(com.stripe.android.R.id.title)
        val payssionDesc = dialog.findViewById<TextView>(com.stripe.android.R.id.content)
        val payssionLeftBtn = dialog.findViewById<TextView>(R.id.left_btn)
        val payssionRightBtn = dialog.findViewById<TextView>(R.id.right_btn)
        payssionTitle.text = title
        payssionDesc.text = desc
        payssionLeftBtn.visibility = View.GONE
        payssionRightBtn.text = purchaseActivity.getString(R.string.dialog_btn_got)
        payssionRightBtn.setOnClickListener { dialog.dismiss() }
        if (!this::purchaseActivity.isInitialized) {
            return
        }
        if (!purchaseActivity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * 判断是否安装微信
     */
    private fun isWeChatInstalled(): Boolean {
        // Any exception from the WeChat API counts as not installed.
        if (!isAdded) {
            return false
        }
        return if (purchaseActivity.packageManager != null) {
            try {
                val wxApi = WXAPIFactory.createWXAPI(purchaseActivity, null)
                wxApi.isWXAppInstalled()
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }

    /**
     * true or false shows the standard or platinum member details, with a button that opens the
     * description page. null shows the "cannot purchase" notice with only a dismiss button.
     */
    fun showPurchaseDetailDialog(isStandard: Boolean?) {
        if (!this.isAdded) {
            return
        }
        val dialog = Dialog(purchaseActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.custom_message_dialog)
        val title = dialog.findViewById<TextView>(com.stripe.android.R.id.title)
        val content = dialog.findViewById<TextView>(com.stripe.android.R.id.content)
        if (isStandard != null) {
            // 显示标准会员以及白金会员详情对话框
            val leftBtn = dialog.findViewById<View>(R.id.left_btn) as TextView
            val rightBtn = dialog.findViewById<View>(R.id.right_btn) as TextView
            leftBtn.text = purchaseActivity.getString(R.string.dialog_btn_detail)
            rightBtn.text = purchaseActivity.getString(R.string.dialog_btn_got)
            if (isStandard) {
                title.text =
                    purchaseActivity.getString(R.string.dialog_title_standard_detail)
                content.text =
                    purchaseActivity
                        .getString(R.string.dialog_desc_standard_detail)
            } else {
                title.text =
                    purchaseActivity.getString(R.string.dialog_title_platinum_detail)
                content.text =
                    purchaseActivity
                        .getString(R.string.dailog_desc_platinum_detail)
            }
            leftBtn.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

                val appContext = LetsApplication.instance
                val externalLink = if (appContext == null) {
                    ""
                } else {
                    appContext
                        .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                        .getString("external_link", "")
                }
                val locale: Locale
                locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList.getDefault().get(0)
                } else {
                    Locale.getDefault()
                }
                val language = locale.language
                val prefix: String
                // All three language branches build the same URL: the url_member_description
                // string with "intercom.help" replaced, ignoring case, by the stored
                // external_link, or removed when no link is stored.
                prefix = when {
                    language.equals("zh", ignoreCase = true) ->
                        purchaseActivity.getString(
                            R.string.url_member_description
                        ).replace("intercom.help", externalLink ?: "", true)
                    language.equals("ru", ignoreCase = true) ->
                        purchaseActivity.getString(
                            R.string.url_member_description
                        ).replace("intercom.help", externalLink ?: "", true)
                    else ->
                        purchaseActivity.getString(
                            R.string.url_member_description
                        ).replace("intercom.help", externalLink ?: "", true)
                }

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(prefix))
                // The browser is launched only if some activity resolves the intent.
                if (intent.resolveActivity(purchaseActivity.packageManager)
                    != null
                ) {
                    this@PurchaseBFragment.startActivity(intent)
                }
            }
            rightBtn.setOnClickListener { dialog.dismiss() }
        } else {
            // 当前账户无法购买该套餐的提示
            val dialogBottomOne = dialog.findViewById<LinearLayout>(R.id.dialog_bottom_one)
            val dialogBottomTwo = dialog.findViewById<LinearLayout>(R.id.dialog_bottom_two)
            dialogBottomOne.visibility = View.GONE
            dialogBottomTwo.visibility = View.VISIBLE
            val leftBtn = dialog.findViewById<TextView>(R.id.two_left_btn)
            val rightBtn = dialog.findViewById<TextView>(R.id.two_right_btn)
            leftBtn.visibility = View.INVISIBLE
            rightBtn.visibility = View.VISIBLE
            title.text =
                purchaseActivity.getString(R.string.dialog_title_cannot_purchase)
            content.text =
                purchaseActivity.getString(R.string.dialog_desc_not_buy_bron)
            rightBtn.text = purchaseActivity.getString(R.string.dialog_btn_got)
            rightBtn.setOnClickListener { dialog.dismiss() }
        }
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Returns true only when the client exists, the IN_APP_ITEMS_ON_VR feature check returns OK
     * and the client is ready. selectPlan and the channel picker use it as the Google Play
     * availability test.
     */
    fun isInAppItemsOnVrSupported(): Boolean {
        var supported = false
        if (billingClient != null) {
            val result = billingClient!!.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                if (billingClient!!.isReady) {
                    supported = true
                }
            }
        }
        return supported
    }

    /**
     * Sends the owned in-app purchases to the backend for verification.
     */
    private fun consumeOwnedPurchases() {
        // queryPurchases reads the INAPP purchases the Play client holds; the Google_Consumed
        // event reports Have, Clean or Failed.
        val purchasesResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
        val bundle = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - openTime)
            putString("origin", sourceTag)
            putString("destination", "googleplay")
        }
        if (purchasesResult != null && purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchaseList = purchasesResult.purchasesList
            if (purchaseList != null && purchaseList.size != 0) {
                showPlanBMessage(purchaseActivity.getString(R.string.toast_pay_google_has_comsume))

                bundle.putString("Result", "Have")
                FirebaseAnalytics.getInstance(purchaseActivity)
                    .logEvent("Google_Consumed", bundle)

                // Reset so that the verification events that follow measure Time from this replay.
                checkoutStartTime = System.currentTimeMillis()
                for (purchase in purchaseList) {
                    val purchaseToken = purchase.purchaseToken
                    val originalJson = purchase.originalJson
                    presenter.querySid(purchase.sku)
                    purchaseActivity.showLoading()
                    billingCallTime = System.currentTimeMillis()
                    presenter.verifyGooglePurchase(originalJson, purchaseToken)
                }

            } else {
                bundle.putString("Result", "Clean")
                FirebaseAnalytics.getInstance(purchaseActivity)
                    .logEvent("Google_Consumed", bundle)
            }
        } else {
            bundle.putString("Result", "Failed")
            FirebaseAnalytics.getInstance(purchaseActivity)
                .logEvent("Google_Consumed", bundle)
        }
    }

    /**
     * Prefers the card id saved under user_select_cardID and falls back to cardInfo from the
     * picker; with neither, it returns before showing loading or calling the presenter.
     */
    private fun startStripePayment() {
        var cardId = purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            .getString("user_select_cardID", "")
        if (TextUtils.isEmpty(cardId)) {
            if (cardInfo == null) {
                return
            }
            if (TextUtils.isEmpty(cardInfo!!.cardId)) {
                return
            }
        }
        purchaseActivity.showLoading()
        val itemId = selectedPlan!!.itemId.toString()
        price = selectedPlan!!.price
        itemName = planLevel
        stripeStartTime = System.currentTimeMillis()
        val channelId = selectedPlan!!.channelId.toString()
        if (TextUtils.isEmpty(cardId)) {
            cardId = cardInfo!!.cardId
        }
        presenter.payWithStripeCard(channelId, cardId!!, itemId)
    }

    /*
     * 支付宝 SDK 支付结果
     */
    override fun onAlipayResult(result: String?, callType: String?, message: String?) {
        // Returns early when detached; otherwise it logs Purchase_SDK with the raw result and the
        // time since alipaySdkStartTime.
        if (!this.isAdded) {
            return
        }
        purchaseActivity.hideLoading()
        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", "alipay")
            putString("Result", "sdk $result")
            putLong("RTT", System.currentTimeMillis() - alipaySdkStartTime)
            putString("Level", planLevel)
        }
        FirebaseAnalytics.getInstance(purchaseActivity).logEvent("Purchase_SDK", payload)

        // A result string containing 6001 is handled as a cancellation; a null result becomes
        // "null" and goes on to the message branch.
        if (result.toString().contains("6001")) {
            showCancelDialog()
            return
        }
        if (!TextUtils.isEmpty(message)) {
            showPlanBMessage(message!!)
        }
    }

    /**
     * Handles the deep-link query parameters sid, upgrade, open and jump, and reloads the plans
     * for stripe whenever the intent carries data.
     */
    fun handleIntent(intent: Intent?) {
        if (this::purchaseActivity.isInitialized && intent != null) {
            val data = intent.data
            if (data != null) {
                sessionId = data.getQueryParameter("sid")
                val jump = data.getQueryParameter("jump")
                if (data.getBooleanQueryParameter("upgrade", false)) {
                    purchaseActivity.showUpgrade()
                }
                if (data.getBooleanQueryParameter("open", false)) {
                    Intercom.client().displayMessageComposer()
                }
                presenter.loadPlans(false, "stripe")
                val clientSecret = purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .getString(clientSecretKey, "")
                val pubKey = purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .getString(pubKeyKey, "")
                // 存在未完成的 Stripe 订单时查询其支付结果
                if (this::purchaseActivity.isInitialized && !TextUtils.isEmpty(clientSecret) && !TextUtils.isEmpty(pubKey)) {
                    purchaseActivity.showLoading()
                    val stripe = Stripe(purchaseActivity)
                    val params = PaymentIntentParams.createRetrievePaymentIntentParams(clientSecret!!)
                    presenter.payWithStripe(true, stripe, pubKey!!, params)
                    purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                        .edit()
                        .putString(clientSecretKey, "")
                        .apply()
                    purchaseActivity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                        .edit()
                        .putString(pubKeyKey, "")
                        .apply()
                }
                if (!TextUtils.isEmpty(jump)) {
                    // Only jump values starting with "http", in any case, are opened.
                    if (jump!!.startsWith("http", true)) {
                        val uri = Uri.parse(jump)
                        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                        if (viewIntent.resolveActivity(purchaseActivity.packageManager) != null) {
                            purchaseActivity.startActivity(viewIntent)
                        }
                    }
                }
                // Clearing data stops the next onResume from handling the same link again.
                intent.data = null
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        FileLogger.enqueue("Purchase Result ${billingResult?.responseCode ?: "null"}")
        if (this::purchaseActivity.isInitialized) {
            purchaseActivity.hideLoading()
        }

        val payload = Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", "googleplay")
            putLong("RTT", System.currentTimeMillis() - billingStartTime)
            putString("Level", planLevel)
            putString(
                "Result",
                if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    "SDK success"
                } else {
                    "SDK ${billingResult?.responseCode ?: "null"}"
                }
            )
        }
        FirebaseAnalytics.getInstance(purchaseActivity).logEvent("Purchase_SDK", payload)

        // Only purchases[0] is verified; orderId and productId are kept for the Purchase_Google
        // event.
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null
        ) {
            FirebaseAnalytics.getInstance(purchaseActivity).setUserProperty("Purchase", "clientpay")
            val purchase = purchases[0]
            val originalJson = purchase.originalJson
            val purchaseToken = purchase.purchaseToken
            orderId = purchase.orderId
            productId = purchase.sku
            billingCallTime = System.currentTimeMillis()
            presenter.verifyGooglePurchase(originalJson, purchaseToken)
        } else if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            showCancelDialog()
        } else if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            consumeOwnedPurchases()
        } else {
            showPlanBMessage(purchaseActivity.getString(R.string.toast_net_error))
        }
    }

    /**
     * Called after verify receipt on my backend successfully - consumes the item.
     */
    override fun consumeGooglePurchase(status: Int?, productToken: String) {
        // A null status is logged as "success" and any other as "status N".
        val resultLabel = if (status == null) "success" else "status $status"
        Bundle().apply {
            putString("User", LetsApplication.apiAgent?.rid)
            putString("Device", LetsApplication.apiAgent?.gid)
            putLong("Stamp", System.currentTimeMillis())
            putLong("Time", System.currentTimeMillis() - checkoutStartTime)
            putString("origin", sourceTag)
            putString("destination", "googleplay")
            putString("Interface", "services/bill/google")
            putLong("RTT", System.currentTimeMillis() - billingCallTime)
            putString("Result", resultLabel)
            putString("Level", planLevel)
        }.also {
            FirebaseAnalytics.getInstance(purchaseActivity).logEvent("API_SUCCESS_PAY", it)
        }

        purchaseActivity.hideLoading()
        // Consumes the given token; only an OK result logs Purchase_Google, using the item, price
        // and order fields stored when the purchase was made.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(productToken)
            .setDeveloperPayload(null)
            .build()
        billingClient?.run {
            val listener = ConsumeResponseListener { billingResult, outToken ->

                FileLogger.enqueue("Google Play Consume Result: ${billingResult?.responseCode ?: "null"}")

                if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Bundle().apply {
                        putString("User", LetsApplication.apiAgent?.rid)
                        putString("Device", LetsApplication.apiAgent?.gid)
                        putLong("Stamp", System.currentTimeMillis())
                        putLong("Time", System.currentTimeMillis() - checkoutStartTime)
                        putString("origin", sourceTag)
                        putString("destination", "googleplay")
                        putString("item_id", productId)
                        putString("item_name", itemName)
                        putString("transaction_id", orderId)
                        putInt("start_date", startDate)
                        putDouble("value", price)
                        putString("currency", "USD")
                        putString("Level", planLevel)
                    }.also {
                        FirebaseAnalytics.getInstance(purchaseActivity)
                            .logEvent("Purchase_Google", it)
                    }
                }
            }

            this.consumeAsync(consumeParams, listener)
        }
    }

    /**
     * Clears viewCache because the cached views belong to the destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }


    // id 0 handles the cancel button, id 1 the purchase button of the cancel dialog
    class PurchaseConfirmListener(private val id:Int,private val purchaseFragment: PurchaseBFragment, private val start: Any, private val dialog:Any) : View.OnClickListener {
        /**
         * start and dialog are typed Any and swap roles by id: for id 0, start is the Ref.LongRef
         * and dialog the Dialog; for id 1 it is the other way round.
         */
        override fun onClick(v: View) {
             when (id) {
                 0 -> {
                     val bundle = Bundle()
                     bundle.putString("User", LetsApplication.apiAgent?.getRid())
                     bundle.putString("Device", LetsApplication.apiAgent?.getGid())
                     bundle.putLong("Stamp", System.currentTimeMillis())
                     bundle.putString("Clicked", "Cancel")
                     bundle.putLong("RTT", System.currentTimeMillis() - (start as Ref.LongRef).element)
                     bundle.putString("Level", purchaseFragment.planLevel)
                     bundle.putString("destination", purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("remember_default_pay_channel", "null") ?: "null")
                     // On the second dialog the close button logs DLG_Purchase_Intercom and resets
                     // cancelAgain, so the next cancellation starts again with the first dialog.
                     if (purchaseFragment.cancelAgain) {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Intercom", bundle)
                         purchaseFragment.cancelAgain = false
                     } else {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Cancel", bundle)
                     }
                     (dialog as Dialog).dismiss()
                 }
                 1 -> {
                     (start as Dialog).dismiss()
                     val bundle = Bundle()
                     bundle.putString("User", LetsApplication.apiAgent?.getRid())
                     bundle.putString("Device", LetsApplication.apiAgent?.getGid())
                     bundle.putLong("Stamp", System.currentTimeMillis())
                     bundle.putString("Clicked", "Purchase")
                     bundle.putLong("RTT", System.currentTimeMillis() - (dialog as Ref.LongRef).element)
                     bundle.putString("Level", purchaseFragment.planLevel)
                     bundle.putString("destination", purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("remember_default_pay_channel", "null") ?: "null")
                     if (purchaseFragment.cancelAgain) {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Intercom", bundle)

                     } else {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Cancel", bundle)
                     }
                     // The first press (cancelAgain false) sets the flag and retries payment with
                     // the remembered channel and selectedPlan; a press on the second dialog
                     // resets the flag and opens the Intercom message composer instead.
                     if (purchaseFragment.cancelAgain) {
                         purchaseFragment.cancelAgain = false
                         Intercom.client().displayMessageComposer()
                     } else {
                         purchaseFragment.cancelAgain = true
                         val payChannel = purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)?.getString("remember_default_pay_channel", "")?:""
                         // Nothing is retried when no plan is selected or no channel is
                         // remembered, and unknown channel names fall through without action.
                         if (purchaseFragment.selectedPlan != null && !TextUtils.isEmpty(payChannel)) {
                             if ("googleplay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 val plan = purchaseFragment.selectedPlan!!
                                 purchaseFragment.launchGooglePlayPurchase(plan.itemId.toString())
                             } else if ("alipay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithAlipay("alipay", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.channelId.toString())
                             } else if ("stripe".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 purchaseFragment.startStripePayment()
                             } else if ("webmoney".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithPayssion("webmoney", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.channelId.toString())
                             } else if ("wechat".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithWeChat("wechat", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.channelId.toString())
                             } else if ("unionpay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity.showLoading()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithPayssion("unionpay", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.channelId.toString())
                             }
                         }
                     }

                 }
            }
        }
    }

    /**
     * Both ids behave the same way: the dialog is dismissed only when it is showing.
     */
    class SafeDismissListener(private val id:Int,private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            when(id) {
                0 ->{
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                1 ->{
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }

            }
        }
    }


    /**
     * Dismisses the dialog whether or not it is showing.
     */
    class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
    class DismissButtonListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches for the channel picker.
         */
        const val PURCHASE_CHANNEL_SELECT: Int = 256
        const val billIdKey: String = "StripeOrderBillId"
        /**
         * Preference keys that handleIntent reads and then clears for a pending Stripe payment
         * intent.
         */
        const val clientSecretKey: String = "StripeOrderClientSecret"
        const val pubKeyKey: String = "StripeOrderPubKey"
    }
}

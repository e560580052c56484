/*
 * Runs the purchase flow for the plan screen: each public method wraps its arguments in request
 * values, runs one use case through TaskRunner, and handles the result in a callback. Every
 * callback casts view to PurchaseBFragment and returns early once the fragment is detached. On
 * success the callbacks update fragment state, log Firebase events and start a payment SDK: Alipay
 * on a thread, the Payssion activity, a WeChat PayReq, or a Stripe confirmation. State is shared
 * through fragment fields (selectedPlan, startDate, transactionId, timing stamps) and the
 * "Lets_events" preferences. The Stripe path must run payWithStripeCard, then payWithStripe, then
 * confirmPayResult, chained through the fragment's presenter.
 */
package app.purchase

import app.core.util.requireView
import app.core.AsyncTask
import app.core.TaskRunner
import app.config.AppConfig
import app.purchase.alipay.AlipayPayTask
import app.purchase.alipay.AlipayPayment
import app.purchase.model.Order
import app.payment.billing.BillQueryUseCase
import app.payment.billing.CardSourceUseCase
import app.payment.billing.ConfirmPaymentIntentUseCase
import app.nodeline.usecase.UserInfoUseCase
import app.payment.billing.GooglePayPurchaseUseCase
import app.payment.billing.PayUseCase
import app.payment.billing.PayssionPayUseCase
import app.payment.billing.PayssionStatusUseCase
import app.payment.billing.WeChatOrderUseCase
import app.payment.billing.PriceUseCase
import app.payment.billing.ServicePackageUseCase
import app.session.SessionManager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.payssion.android.sdk.PayssionActivity
import com.payssion.android.sdk.model.PayRequest
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentIntentParams
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.prima.vpn.android.pro.R

/**
 * The constructor receives the runner, the view and one use case per server call, all as read-only
 * properties; the class keeps no mutable fields, so per-purchase state lives on the fragment
 * reached through view.
 */
class PurchasePresenterImpl(
    val useCaseHandler: TaskRunner,
    val view: PurchaseContract,
    val getOrderInfoUseCase: PayUseCase,
    val payResultConfirmUseCase: BillQueryUseCase,
    val updateAccountInfoUseCase: UserInfoUseCase,
    val gPayVerifyUseCase: GooglePayPurchaseUseCase,
    val querySidUseCase: PriceUseCase,
    val stripePayUseCase: CardSourceUseCase,
    val stripePayConfirmUseCase: ConfirmPaymentIntentUseCase,
    val payssionGetOrderUseCase: PayssionPayUseCase,
    val payssionPayResultUseCase: PayssionStatusUseCase,
    val weChatOrderUseCase: WeChatOrderUseCase,
    val bPlanServiceDataUseCase: ServicePackageUseCase
) : PurchasePresenter {

    init {
        // Hands this presenter to the view through the view's apply method at construction time,
        // so the view is wired up before any request method is called.
        view.apply(this)
    }

    /**
     * Only purchaseData goes into the verification request; token is captured by the callback and
     * used to consume the Google Play purchase after the server answers, on both the success path
     * and error code 1.
     */
    fun verifyGooglePurchase(purchaseData: String, token: String) {
        val requestValues = GooglePayPurchaseUseCase.PurchaseValues(purchaseData)

        useCaseHandler.execute(
            gPayVerifyUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    // This cast is non-null, so a null response throws here, unlike the nullable
                    // casts used in loadPlans, querySid and the Payssion methods.
                    val responseValue = response as GooglePayPurchaseUseCase.PurchaseResponseValues
                    // Every callback in this class reaches the fragment by casting view, so the
                    // presenter only works when the view it was built with is a PurchaseBFragment;
                    // isAdded then guards against a fragment detached while the request was
                    // running.
                    val that = view as PurchaseBFragment
                    if (that.isAdded) {
                        val billId = responseValue.billId
                        that.showPaySuccessDialog(billId)
                        // The success path passes null as the code while onError passes 1, so
                        // consumeGooglePurchase can tell the two paths apart by that argument; the
                        // success dialog is shown before consumption starts.
                        that.consumeGooglePurchase(null, token)

                        val callback = responseValue.callback
                        // callback is optional text from the server; when present it is shown in a
                        // further dialog after the success dialog, and nothing is shown when it is
                        // null.
                        if (callback != null) that.showDialogInfo(callback)
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return

                    // Only code 1 leads to consuming the purchase, passing the code along; every
                    // other code hides the loading dialog, shows msg when it is non-empty, and
                    // logs API_ERROR_PAY.
                    if (code == 1) {
                        that.consumeGooglePurchase(code, token)
                    } else {
                        that.purchaseActivity.hideLoadingDialog()
                        if (!TextUtils.isEmpty(msg)) {
                            that.showPlanBMessage(msg!!)
                        }

                        // Maps the code to the Result label; for example -20 gives "client -20",
                        // 404 gives "http 404", and both 200 and -5 give "status 200" and "status
                        // -5", because any value below 300 outside the client set falls into the
                        // second branch.
                        val label = when {
                            code == -10 || code == -20 || code == -30 -> "client $code"
                            code < 300 -> "status $code"
                            else -> "http $code"
                        }

                        // User and Device come from apiAgent and may be null; Time is milliseconds
                        // since the fragment's openTime, and RTT is milliseconds since
                        // billingCallTime, both taken against separate currentTimeMillis calls.
                        val eventData = Bundle()
                        eventData.putString("User", LetsApplication.apiAgent?.rid)
                        eventData.putString("Device", LetsApplication.apiAgent?.gid)
                        eventData.putLong("Stamp", System.currentTimeMillis())
                        eventData.putLong("Time", System.currentTimeMillis() - that.openTime)
                        eventData.putString("origin", that.sourceTag)
                        eventData.putString("destination", "googleplay")
                        eventData.putString("Interface", "services/bill/google")
                        eventData.putLong(
                            "RTT", System.currentTimeMillis() -
                                    (that.billingCallTime)
                        )
                        eventData.putString("Level", that.planLevel)
                        eventData.putString("Result", label)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("API_ERROR_PAY", eventData)
                    }
                }

                // Every callback in this class stops the pull-to-refresh indicator when the task
                // starts; the loading dialog is left to the success and error handlers.
                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    /**
     * Loads the plan catalogue with the user's current pay channel, passing forceLoad and
     * channelUcid unchanged to the use case; on success it rebuilds planList, picks selectedPlan
     * by sessionId, and sets the pay-style label from the channel and saved card preferences.
     */
    fun loadPlans(forceLoad: Boolean, channelUcid: String?) {
        val requestValues = ServicePackageUseCase.ServicePackageRequestValues(forceLoad, channelUcid)
        useCaseHandler.execute(
            bPlanServiceDataUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    // The cast is nullable, so a null response reaches the null check below
                    // instead of throwing.
                    val responseValues =
                        response as ServicePackageUseCase.ServicePackageResponseValues?
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    val paymentInfo = responseValues?.order
                    // A null response, or one without an order, is reported as refresh error code
                    // 0 with no message, through the same onRefreshError entry point that onError
                    // uses with the server code.
                    if (responseValues == null || paymentInfo == null) {
                        that.onRefreshError(0, null)
                        return
                    }
                    // Inside this block, `this`, standardPlans and platinumPlans refer to paymentInfo, while
                    // channel and defaultDay come from the outer response.
                    paymentInfo.run {
                        val channel = responseValues.channel
                        val defaultDay: Int? = responseValues.defaultDay
                        if (that.isAdded) {
                            // The refresh layout is first looked up through the nullable view
                            // property, so requireView below is only reached when the fragment's
                            // view exists and contains srl_purchase_b; the indicator is switched
                            // off only if it is still refreshing.
                            if (that.view
                                    ?.findViewById<SwipeRefreshLayout>(R.id.srl_purchase_b)
                                != null
                            ) {
                                if (that.requireView()
                                        .findViewById<SwipeRefreshLayout>(R.id.srl_purchase_b)
                                        .isRefreshing
                                ) {
                                    that.requireView()
                                        .findViewById<SwipeRefreshLayout>(R.id.srl_purchase_b)
                                        .isRefreshing = false
                                }
                            }
                            // A missing defaultDay leaves startDate at its previous value;
                            // startDate is later logged as start_date in every checkout event.
                            defaultDay?.run {
                                that.startDate = this
                            }
                            // planList is rebuilt from the order's currency and both plan lists,
                            // either of which may be null; PlanAdapter receives this new Order
                            // below.
                            that.planList = Order(this.currency, standardPlans, platinumPlans)
                            // selectedPlan ends up as the last entry whose itemId equals sessionId
                            // ignoring case. Platinum plans are scanned after standard ones, so a
                            // match in platinumPlans overrides one in standardPlans. With no match at all, selectedPlan
                            // keeps whatever it held before.
                            standardPlans?.run {
                                if (this.size > 0) {
                                    for (i in this.indices) {
                                        if (that.sessionId.equals(
                                                this[i].itemId.toString(),
                                                ignoreCase = true
                                            )
                                        ) {
                                            that.selectedPlan =
                                                this[i]
                                        }
                                    }
                                }
                            }
                            platinumPlans?.run {
                                if (this.size > 0) {
                                    for (i in this.indices) {
                                        if (that.sessionId.equals(
                                                this[i].itemId.toString(),
                                                ignoreCase = true
                                            )
                                        ) {
                                            that.selectedPlan =
                                                this[i]
                                        }
                                    }
                                }
                            }
                            // The adapter is replaced only when one already exists; the new
                            // PlanAdapter gets planList and the fragment as listener, and is
                            // attached to rc_purchase_b_list before notifyDataSetChanged redraws
                            // it.
                            if (that.planAdapter != null) {
                                that.planAdapter = PlanAdapter(that.planList)
                                that.planAdapter!!.setListener(that)
                                val recyclerListView =
                                    that.requireView()
                                        .findViewById<RecyclerView>(R.id.rc_purchase_b_list)
                                recyclerListView.adapter = that.planAdapter
                                that.planAdapter!!.notifyDataSetChanged()
                            }
                            if (that.purchaseActivity != null) {
                                // When purchaseActivity is already non-null it is refreshed from
                                // the fragment's current activity; the cast throws if that
                                // activity is not a PurchaseActivity.
                                that.purchaseActivity = that.activity as PurchaseActivity
                            }
                            // A null channel or an accountId of 0 is treated as no channel: the
                            // unselected label is shown and the stored pay preferences are
                            // cleared.
                            if (channel == null || channel.accountId == 0) {
                                that.showUnselectedChannelLabel()
                                that.clearPayPreferences()
                            } else {
                                // Only a remembered channel containing "stripe" restores a saved
                                // card label; any other channel shows channel.name. With
                                // nothing remembered, the default "default_channel" takes the
                                // holderName branch.
                                if (that.purchaseActivity
                                        .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                                        .getString(
                                            "remember_default_pay_channel",
                                            "default_channel"
                                        )!!.contains("stripe")
                                ) {
                                    // last4 and brand default to empty strings when nothing was
                                    // saved, and the comparisons with the channel's cards below
                                    // then only succeed for cards whose fields are empty, unless
                                    // cardAdded forces a match.
                                    val last4 = that.purchaseActivity
                                        .getSharedPreferences(
                                            "Lets_events",
                                            Context.MODE_PRIVATE
                                        )
                                        .getString("user_select_band_last4", "")
                                    val brand = that.purchaseActivity
                                        .getSharedPreferences(
                                            "Lets_events",
                                            Context.MODE_PRIVATE
                                        )
                                        .getString("user_select_pay_band", "")
                                    val sources = channel.cards
                                    // With a non-empty card list the loop looks for a match; with
                                    // a null or empty list, the saved label is still shown when
                                    // cardAdded is set, and otherwise the selection is reset.
                                    if (sources != null && sources.size > 0) {
                                        for (i in sources.indices) {
                                            // `&&` binds tighter than `||`, so a card matches when
                                            // both last4 and brand equal the saved values ignoring
                                            // case, or, when cardAdded is true, the very first
                                            // card in the list matches regardless of its fields.
                                            if (sources[i].last4
                                                    .equals(last4, ignoreCase = true) && sources[i].brand
                                                    .equals(brand, ignoreCase = true) || that.cardAdded
                                            ) {
                                                // The label is the saved brand followed by the
                                                // pay_card_last4 resource filled with the saved
                                                // last4; for example, brand "X" and last4 "1234"
                                                // give "X" plus that text containing 1234. The saved
                                                // values are used, not the fields of the matched
                                                // card.
                                                var cardChannel =
                                                    that.purchaseActivity.getString(
                                                        R.string.pay_card_last4,
                                                        last4
                                                    )
                                                cardChannel =
                                                    brand + String.format(cardChannel)
                                                that.requireView()
                                                    .findViewById<TextView>(R.id.tv_purchase_b_select_style).text =
                                                    cardChannel
                                                // cardAdded works as a one-shot flag and is reset
                                                // once the saved card label is shown. The return
                                                // leaves onSuccess entirely, which skips the reset
                                                // and clear calls further down.
                                                that.cardAdded = false
                                                return
                                            }
                                        }
                                        // Reached only when the loop found no match, which also
                                        // means cardAdded was false, since cardAdded true matches
                                        // the very first card.
                                        that.showUnselectedChannelLabel()
                                        that.clearPayPreferences()
                                    } else {
                                        // The same label as in the loop is built from the saved
                                        // last4 and brand, and cardAdded is cleared so the forced
                                        // label is shown only once.
                                        if (that.cardAdded) {
                                            var cardChannel =
                                                that.purchaseActivity.getString(
                                                    R.string.pay_card_last4,
                                                    last4
                                                )
                                            cardChannel =
                                                brand + String.format(cardChannel)
                                            that.requireView()
                                                .findViewById<TextView>(R.id.tv_purchase_b_select_style).text =
                                                cardChannel
                                            that.cardAdded = false
                                        } else {
                                            that.showUnselectedChannelLabel()
                                            that.clearPayPreferences()
                                        }
                                    }
                                } else {

                                    // Any remembered channel without "stripe" in its value shows
                                    // the channel's own name as the selected pay style, and no
                                    // preferences are touched.
                                    that.requireView()
                                        .findViewById<TextView>(R.id.tv_purchase_b_select_style).text =
                                        channel.name

                                }
                            }
                        }
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return

                    // Server errors go straight to onRefreshError with the original code and
                    // message; no analytics event is logged for a failed plan load.
                    that.onRefreshError(code, msg)
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return

                    that.stopRefreshing()
                }
            }
        )
    }

    /**
     * Fetches the latest account information.
     */
    override fun start() {
        // Passes false to the request values and routes the result to PurchaseUserInfoCallback,
        // which receives this presenter.
        val requestValues = UserInfoUseCase.UserInfoRequest(false)
        // Unlike the other methods, start passes a named callback class rather than an anonymous
        // object; PurchaseUserInfoCallback gets this presenter as its only argument.
        useCaseHandler.execute(
            updateAccountInfoUseCase,
            requestValues,
            PurchaseUserInfoCallback(this)
        )
    }

    /**
     * Fetches the price for sid and stores it on the fragment; only success changes anything, and
     * the price is left untouched when the response is null.
     */
    fun querySid(sid: String) {
        val requestValues = PriceUseCase.PriceRequestValues(sid)
        useCaseHandler.execute(
            querySidUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    val responseValues = response as PriceUseCase.PriceResponseValues?
                    val that = view as PurchaseBFragment
                    if (that.isAdded && responseValues != null) {
                        that.price = responseValues.price
                    }
                }

                // onError is empty, so a failed lookup leaves the fragment's price as it was and
                // shows no message or event.
                override fun onError(code: Int, msg: String?) {
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    // call pay api
    fun payWithAlipay(
        ucid: String, sid: String,
        cid: String
    ) {

        // Only sid and cid are sent to the server; ucid is used solely to report failures through
        // onApiError.
        val requestValues = PayUseCase.PayRequestValues(sid, cid)
        useCaseHandler.execute(
            getOrderInfoUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    val responseValues = response as PayUseCase.PayResponseValues?
                    val that: PurchaseBFragment = view as PurchaseBFragment
                    // Needs both an attached fragment and a non-null response; without a response
                    // nothing happens, not even the callback dialog.
                    if (that.isAdded && responseValues != null) {
                        val billId = responseValues.billId
                        val orderString = responseValues.orderString
                        if (that.isAdded) {
                            // The sid logged here is read from selectedPlan, not from the method's
                            // sid argument, and selectedPlan must already be set or the !! throws.
                            val sid = that.selectedPlan!!.itemId.toString()
                            val price = that.selectedPlan!!.price
                            // API_SUCCESS_BUY reports RTT as milliseconds since the fragment's
                            // purchaseStartTime, with Result fixed to "success".
                            val okData = Bundle()
                            okData.putString("User", LetsApplication.apiAgent?.rid)
                            okData.putString("Device", LetsApplication.apiAgent?.gid)
                            okData.putLong("Stamp", System.currentTimeMillis())
                            okData.putLong("Time", System.currentTimeMillis() - that.openTime)
                            okData.putString("origin", that.sourceTag)
                            okData.putString("destination", "alipay")
                            okData.putLong("RTT", System.currentTimeMillis() - that.purchaseStartTime)
                            okData.putString("Result", "success")
                            FirebaseAnalytics.getInstance(that.purchaseActivity)
                                .logEvent("API_SUCCESS_BUY", okData)
                            // begin_checkout reports currency "USD" with value taken from the
                            // plan's price, whatever currency planList was loaded in.
                            val startCheck = Bundle()
                            startCheck.putString("User", LetsApplication.apiAgent?.rid)
                            startCheck.putString("Device", LetsApplication.apiAgent?.gid)
                            startCheck.putLong("Stamp", System.currentTimeMillis())
                            startCheck.putLong("Time", System.currentTimeMillis() - that.openTime)
                            startCheck.putString("origin", that.sourceTag)
                            startCheck.putString("destination", "alipay")
                            startCheck.putInt("start_date", that.startDate)
                            // This event records transactionId as it was before the assignment below
                            // replaces it with billId, so the two statements must stay in this
                            // order.
                            startCheck.putString("transaction_id", that.transactionId)
                            startCheck.putString("currency", "USD")
                            startCheck.putDouble("value", price)
                            startCheck.putString("item_id", sid)
                            startCheck.putString("item_name", that.planLevel)
                            startCheck.putString("Level", that.planLevel)
                            FirebaseAnalytics.getInstance(that.purchaseActivity)
                                .logEvent("begin_checkout", startCheck)
                            // From here on, transactionId holds the bill id of the order just
                            // created.
                            that.transactionId = billId
                            try {
                                // alipaySdkStartTime is stamped just before the payment task is
                                // built, marking the start of the SDK step.
                                that.alipaySdkStartTime = System.currentTimeMillis()
                                val alipay = AlipayPayment(that.purchaseActivity)
                                // The fragment is held through a WeakReference, so the Alipay
                                // response listener does not keep the fragment from being garbage
                                // collected.
                                alipay.mResponseListener = WeakReference(that)
                                val alipayTask = AlipayPayTask(alipay, orderString)
                                // AlipayPayTask runs on a new plain Thread with the server-built
                                // orderString, so the SDK call does not block the thread that
                                // delivered this callback; exceptions from this setup are caught
                                // and dropped.
                                val alipayTaskThread = Thread(alipayTask)
                                alipayTaskThread.start()
                            } catch (e: Exception) {
                            }
                        }
                        val callback = responseValues.callback
                        if (callback != null) that.showDialogInfo(callback)
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    // Failures go to the fragment's onApiError together with ucid; this path logs
                    // no analytics event itself.
                    that.onApiError(ucid, code, msg)
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    /**
     * Asks the server for the status of a Payssion transaction identified by transId and orderId,
     * and reports success or failure to the fragment under the given ucid.
     */
    fun checkPayssionResult(ucid: String, transId: String, orderId: String) {
        val requestValues = PayssionStatusUseCase.PayssionStatusRequestValues(transId, orderId)
        useCaseHandler.execute(
                payssionPayResultUseCase,
                requestValues,
                object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                    override fun onSuccess(response: AsyncTask.TaskResult?) {
                        val responseValues = response as PayssionStatusUseCase.PayssionStatusResponseValues?
                        val that: PurchaseBFragment = view as PurchaseBFragment
                        if (!that.isAdded) return
                        // With a null response billId is null, and onPaySuccess is still called
                        // with that null value.
                        val billId = responseValues?.transactionId
                        that.onPaySuccess(ucid, billId)
                        val callback = responseValues?.callback
                        if (callback != null) that.showDialogInfo(callback)
                    }

                    override fun onError(code: Int, msg: String?) {
                        val that = view as PurchaseBFragment
                        if (!that.isAdded) return
                        // A failed status query is reported as a payment failure, not as an API
                        // error, so the fragment receives ucid, code and msg through onPayFailed.
                        that.onPayFailed(ucid, code, msg)
                    }

                    override fun onStart() {
                        val that = view as PurchaseBFragment
                        if (!that.isAdded) return
                        that.stopRefreshing()
                    }
                }

        )
    }

    /**
     * Requests a Payssion order for sid and cid, then launches PayssionActivity with a PayRequest
     * built from the response; ucid becomes the logged destination and the fragment's
     * destinationChannel.
     */
    fun payWithPayssion(ucid: String, sid: String, cid: String) {
        val requestValues = PayssionPayUseCase.PayssionRequestValues(sid, cid)
        useCaseHandler.execute(
                payssionGetOrderUseCase,
                requestValues,
                object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                    override fun onSuccess(response: AsyncTask.TaskResult?) {
                        val responseValues =
                                response as PayssionPayUseCase.PayssionResponseValues?
                        val that = view as PurchaseBFragment
                        if (!that.isAdded) return
                        // Every field is read with a safe call, so a null response gives nulls
                        // throughout and falls into the else branch below with code -10.
                        val isLive = responseValues?.production
                        val apiKey = responseValues?.apiKey
                        val secretKey = responseValues?.secretKey
                        val amount = responseValues?.amount
                        val currency = responseValues?.currency
                        val orderId = responseValues?.orderId
                        val description = responseValues?.desc
                        val pmId = responseValues?.pmId

                        // The SDK is launched only when both keys are present; otherwise the
                        // fragment is told through onApiError with code -10 and no message.
                        if (apiKey != null && secretKey != null) {
                            if (that.isAdded && that.purchaseActivity != null) {
                                // destinationChannel is set to ucid before any event is logged or
                                // the SDK starts, so it is already in place when the activity
                                // result arrives.
                                that.destinationChannel = ucid

                                // As in the other payment methods, sid and price come from
                                // selectedPlan, which must be non-null here or the !! throws.
                                val sid = that.selectedPlan!!.itemId.toString()
                                val price = that.selectedPlan!!.price
                                // Firebase log api success
                                val apiSuccess = Bundle()
                                apiSuccess.putString("User", LetsApplication.apiAgent?.rid)
                                apiSuccess.putString("Device", LetsApplication.apiAgent?.gid)
                                apiSuccess.putLong("Stamp", System.currentTimeMillis())
                                apiSuccess.putLong("Time", System.currentTimeMillis() - that.openTime)
                                apiSuccess.putString("origin", that.sourceTag)
                                apiSuccess.putString("destination", ucid)
                                apiSuccess.putLong("RTT", System.currentTimeMillis() - that.purchaseStartTime)
                                apiSuccess.putString("Result", "success")
                                apiSuccess.putString("Level", that.planLevel)
                                FirebaseAnalytics.getInstance(that.purchaseActivity)
                                        .logEvent("API_SUCCESS_BUY", apiSuccess)

                                // Firebase log event
                                val beginCheckout = Bundle()
                                beginCheckout.putString("User", LetsApplication.apiAgent?.rid)
                                beginCheckout.putString("Device", LetsApplication.apiAgent?.gid)
                                beginCheckout.putLong("Stamp", System.currentTimeMillis())
                                beginCheckout.putLong("Time", System.currentTimeMillis() - that.openTime)
                                beginCheckout.putString("origin", that.sourceTag)
                                beginCheckout.putString("destination", ucid)
                                beginCheckout.putInt("start_date", that.startDate)
                                // Here transaction_id is the Payssion orderId from the response
                                // rather than a bill id as in the WeChat and Stripe paths.
                                beginCheckout.putString("transaction_id", orderId)
                                beginCheckout.putString("currency", "USD")
                                beginCheckout.putDouble("value", price)
                                beginCheckout.putString("item_id", sid)
                                beginCheckout.putString("item_name", that.planLevel)
                                beginCheckout.putString("Level", that.planLevel)
                                FirebaseAnalytics.getInstance(that.purchaseActivity).logEvent(
                                        "begin_checkout",
                                        beginCheckout
                                )

                                // The loading dialog is hidden before PayssionActivity opens,
                                // since that activity takes over the screen.
                                that.purchaseActivity.hideLoadingDialog()
                                val intent =
                                        Intent(that.purchaseActivity, PayssionActivity::class.java)

                                // apiKey and secretKey are kept on the fragment as well as being
                                // copied into the request below.
                                that.apiKey = apiKey
                                that.secretKey = secretKey
                                val payssionRequest = PayRequest()
                                // isLive and amount are forced non-null; a response that has both
                                // keys but lacks production or amount throws here.
                                payssionRequest.setLiveMode(isLive!!)

                                payssionRequest.setAPIKey(apiKey)
                                payssionRequest.setSecretKey(secretKey)
                                payssionRequest.setAmount(amount!!)
                                payssionRequest.setCurrency(currency)
                                payssionRequest.setOrderId(orderId)
                                payssionRequest.setDescription(description)
                                payssionRequest.setPMId(pmId)

                                intent.putExtra("request", payssionRequest)
                                // payssionStartTime marks the SDK launch. The result comes back through
                                // the fragment's activity result for that.payssionRequestCode.
                                that.payssionStartTime = System.currentTimeMillis()
                                that.startActivityForResult(intent, that.payssionRequestCode)
                            }

                        } else {
                            that.onApiError(ucid, -10, null)
                        }
                        // The server callback dialog is shown on both branches, including the -10
                        // error path, whenever the response carried one.
                        val callback = responseValues?.callback
                        if (callback != null) that.showDialogInfo(callback)
                    }

                    override fun onError(code: Int, msg: String?) {
                        val that = view as PurchaseBFragment
                        if (!that.isAdded) return
                        that.onApiError(ucid, code, msg)
                    }

                    override fun onStart() {
                        val that = view as PurchaseBFragment
                        if (!that.isAdded) return
                        that.stopRefreshing()
                    }

                }
        )
    }

    // confirm pay result
    fun confirmPayResult(billId: String, ucid: String) {
        // Queries the bill by id: success calls onPaySuccess with the bill id from the response,
        // failure calls onPayFailed, both tagged with ucid; payWithStripe calls it with ucid
        // "stripe".
        val requestValues = BillQueryUseCase.BillRequestValues(billId)
        useCaseHandler.execute(
            payResultConfirmUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    // This cast is non-null, so a null response throws instead of reaching
                    // onPaySuccess.
                    val responseValues = response as BillQueryUseCase.BillResponseValues
                    val that: PurchaseBFragment = view as PurchaseBFragment
                    if (!that.isAdded) return
                    val billId = responseValues.billId
                    that.onPaySuccess(ucid, billId)
                    val callback = responseValues.callback
                    if (callback != null) that.showDialogInfo(callback)
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.onPayFailed(ucid, code, msg)
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    fun payWithWeChat(ucid: String, sid: String, cid: String) {

        // Requests a WeChat order for sid and cid; ucid is used only when reporting errors through
        // onApiError.
        val requestValues = WeChatOrderUseCase.WeChatOrderRequestValues(sid, cid)
        useCaseHandler.execute(
            weChatOrderUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    val responseValue =
                        response as WeChatOrderUseCase.WeChatOrderResponse
                    val that = view as PurchaseBFragment
                    // This early return makes the later isAdded test always pass, so only
                    // purchaseActivity decides whether the WeChat request is sent.
                    if (!that.isAdded) return
                    val appId = responseValue.appId
                    val billId = responseValue.billId
                    val reference = responseValue.reference
                    if (that.isAdded && that.purchaseActivity != null) {
                        // The fragment becomes the SessionManager callback only when a SessionManager
                        // instance already exists.
                        if (SessionManager.getInstance() != null) {
                            SessionManager.getInstance()!!.callback = that
                        }

                        // cachedKey keeps the billId from the response, which is also logged
                        // as the transaction id.
                        that.cachedKey = billId

                        // sid and price come from selectedPlan, which must be set or the !!
                        // throws; the local sid shadows the method argument from here on.
                        val sid = that.selectedPlan!!.itemId.toString()
                        val price = that.selectedPlan!!.price
                        val planLevel = that.planLevel

                        // Firebase log api success
                        val apiSuccess = Bundle()
                        apiSuccess.putString("User", LetsApplication.apiAgent?.rid)
                        apiSuccess.putString("Device", LetsApplication.apiAgent?.gid)
                        apiSuccess.putLong("Stamp", System.currentTimeMillis())
                        apiSuccess.putLong("Time", System.currentTimeMillis() - that.openTime)
                        apiSuccess.putString("origin", that.sourceTag)
                        apiSuccess.putString("destination", "wechat")
                        apiSuccess.putLong(
                            "RTT", System.currentTimeMillis() -
                                    (that.purchaseStartTime)
                        )
                        apiSuccess.putString("Result", "success")
                        apiSuccess.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("API_SUCCESS_BUY", apiSuccess)

                        // Firebase log event
                        val beginCheckout = Bundle()
                        beginCheckout.putString("User", LetsApplication.apiAgent?.rid)
                        beginCheckout.putString("Device", LetsApplication.apiAgent?.gid)
                        beginCheckout.putLong("Stamp", System.currentTimeMillis())
                        beginCheckout.putLong("Time", System.currentTimeMillis() - that.openTime)
                        beginCheckout.putString("origin", that.sourceTag)
                        beginCheckout.putString("destination", "wechat")
                        beginCheckout.putInt("start_date", that.startDate)
                        beginCheckout.putString("transaction_id", billId)
                        beginCheckout.putString("currency", "USD")
                        beginCheckout.putDouble("value", price)
                        beginCheckout.putString("item_id", sid)
                        beginCheckout.putString("item_name", planLevel)
                        beginCheckout.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity).logEvent(
                            "begin_checkout",
                            beginCheckout
                        )

                        // The API object is created with the appId from the server, and the same
                        // id is stored globally in AppConfig.wxAppId before registration.
                        val api =
                            WXAPIFactory.createWXAPI(that.purchaseActivity, appId)
                        AppConfig.wxAppId = appId
                        try {
                            api.registerApp(appId)
                            // reference must be a JSON object string; its appid, partnerid,
                            // prepayid, package, noncestr, timestamp and sign fields are copied
                            // into the PayReq. optString gives "" for a missing field, while
                            // malformed JSON throws JSONException, which skips sendReq and
                            // pendingTime.
                            val json = JSONObject(reference)
                            val request = PayReq()
                            request.appId = json.optString("appid")
                            request.partnerId = json.optString("partnerid")
                            request.prepayId = json.optString("prepayid")
                            request.packageValue = json.optString("package")
                            request.nonceStr = json.optString("noncestr")
                            request.timeStamp = json.optString("timestamp")
                            request.sign = json.optString("sign")
                            api.sendReq(request)
                            // pendingTime is set only after sendReq returns, marking when the
                            // WeChat request went out; a parse failure leaves it unchanged.
                            that.pendingTime = System.currentTimeMillis()
                        } catch (ignored: JSONException) {
                        }
                    }
                    // result is the optional server message and is shown even when
                    // purchaseActivity was null and no WeChat request was sent.
                    val callback = responseValue.result
                    if (callback != null) that.showDialogInfo(callback)
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.onApiError(ucid, code, msg)
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    /**
     * Creates a server-side card payment for cid, cardId and sid. On success it saves billId,
     * clientSecret and pubKey in "Lets_events" and hands the confirmation to payWithStripe through
     * the fragment's presenter.
     */
    fun payWithStripeCard(cid: String, cardId: String, sid: String) {
        val requestValues = CardSourceUseCase.CardSourceRequestValues(cid, cardId, sid)
        useCaseHandler.execute(
            stripePayUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {

                    val responseValue = response as CardSourceUseCase.CardSourceResponse
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    val billId = responseValue.billId
                    val pubKey = responseValue.publishKey
                    val clientSecret = responseValue.clientSecret
                    val sourceId = responseValue.source
                    if (that.isAdded) {
                        // Firebase log api success
                        val apiSuccess = Bundle()
                        apiSuccess.putString("User", LetsApplication.apiAgent?.rid)
                        apiSuccess.putString("Device", LetsApplication.apiAgent?.gid)
                        apiSuccess.putLong("Stamp", System.currentTimeMillis())
                        apiSuccess.putLong("Time", System.currentTimeMillis() - that.openTime)
                        apiSuccess.putString("origin", that.sourceTag)
                        apiSuccess.putString("destination", "stripe")
                        // Stripe events measure RTT from stripeStartTime rather than
                        // purchaseStartTime, and this one is logged before any of the response
                        // fields are checked.
                        apiSuccess.putLong("RTT", System.currentTimeMillis() - that.stripeStartTime)
                        apiSuccess.putString("Result", "success")
                        apiSuccess.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("API_SUCCESS_BUY", apiSuccess)

                        // The local sid read from selectedPlan shadows the method's sid argument
                        // and is what goes into the return URL below.
                        val sid = that.selectedPlan!!.itemId.toString()
                        val price = that.selectedPlan!!.price
                        // Firebase log event
                        val beginCheckout = Bundle()
                        beginCheckout.putString("User", LetsApplication.apiAgent?.rid)
                        beginCheckout.putString("Device", LetsApplication.apiAgent?.gid)
                        beginCheckout.putLong("Stamp", System.currentTimeMillis())
                        beginCheckout.putLong("Time", System.currentTimeMillis() - that.openTime)
                        beginCheckout.putString("origin", that.sourceTag)
                        beginCheckout.putString("destination", "stripe")
                        beginCheckout.putInt("start_date", that.startDate)
                        beginCheckout.putString("transaction_id", billId)
                        beginCheckout.putString("currency", "USD")
                        beginCheckout.putDouble("value", price)
                        beginCheckout.putString("item_id", sid)
                        beginCheckout.putString("item_name", that.planLevel)
                        beginCheckout.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("begin_checkout", beginCheckout)


                        // If any of pubKey, clientSecret or sourceId is null or empty, only the
                        // loading dialog is hidden and no confirmation starts; both analytics
                        // events above have already been logged.
                        if (TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(clientSecret)
                            || TextUtils.isEmpty(sourceId)
                        ) {
                            that.purchaseActivity.hideLoadingDialog()
                        } else {
                            // The three values are written with separate edit and apply calls,
                            // each applied asynchronously; payWithStripe later reads billIdKey
                            // back to confirm the bill with the server.
                            that.purchaseActivity
                                .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                                .edit()
                                .putString(PurchaseBFragment.billIdKey, billId!!)
                                .apply()
                            that.purchaseActivity
                                .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                                .edit()
                                .putString(PurchaseBFragment.clientSecretKey, clientSecret!!)
                                .apply()
                            that.purchaseActivity
                                .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                                .edit()
                                .putString(PurchaseBFragment.pubKeyKey, pubKey!!)
                                .apply()
                            val returnUrl = "letsvpn://purchase/?sid=$sid"
                            val params: PaymentIntentParams =
                                    PaymentIntentParams.createConfirmPaymentIntentWithSourceIdParams(
                                            sourceId,
                                            clientSecret, returnUrl
                                    )

                            // A new Stripe instance is built from the activity for each payment,
                            // and useGPay is passed as false.
                            val stripe = Stripe(that.purchaseActivity)

                            // Confirmation is routed through the fragment's presenter rather than
                            // this instance.
                            that.presenter.payWithStripe(false, stripe, pubKey, params)
                        }
                    }
                    val callback = responseValue.sourceResult
                    // sourceResult is the optional server message, shown after the attempt even
                    // when confirmation was skipped for missing fields.
                    if (callback != null) that.showDialogInfo(callback)
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    if (that.isAdded) {
                        // The loading dialog is hidden first, then the Result label is built from
                        // the code and an API_ERROR_BUY event is logged with RTT measured from
                        // stripeStartTime.
                        that.purchaseActivity.hideLoadingDialog()
                        // Uses the same label mapping as verifyGooglePurchase: "client N" for -10, -20
                        // and -30, "status N" below 300, and "http N" otherwise.
                        val label = when {
                            code == -10 || code == -20 || code == -30 -> "client $code"
                            code < 300 -> "status $code"
                            else -> "http $code"
                        }
                        // Firebase log api error
                        val apiError = Bundle()
                        apiError.putString("User", LetsApplication.apiAgent?.rid)
                        apiError.putString("Device", LetsApplication.apiAgent?.gid)
                        apiError.putLong("Stamp", System.currentTimeMillis())
                        apiError.putLong("Time", System.currentTimeMillis() - that.openTime)
                        apiError.putString("origin", that.sourceTag)
                        apiError.putString("destination", "alipay")
                        apiError.putLong(
                            "RTT",
                            System.currentTimeMillis() - (that.stripeStartTime)
                        )
                        apiError.putString("Result", label)
                        apiError.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("API_ERROR_BUY", apiError)
                        // msg is shown only when it is non-empty; a null or empty message leaves
                        // the user with just the hidden dialog.
                        if (!TextUtils.isEmpty(msg)) {
                            that.showPlanBMessage(msg!!)
                        }
                    }
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }

    /**
     * Confirms a Stripe payment intent through the use case. A null redirectUri is handled as a
     * finished payment: a purchase event is logged and the stored bill id is confirmed. A non-null
     * one is opened with ACTION_VIEW.
     */
    fun payWithStripe(
        useGPay: Boolean,
        stripe: Stripe,
        pubKey: String,
        paymentIntentParams: PaymentIntentParams
    ) {
        val requestValues = ConfirmPaymentIntentUseCase.ConfirmPaymentIntentRequestValues(
            useGPay, stripe, pubKey, paymentIntentParams
        )
        useCaseHandler.execute(
            stripePayConfirmUseCase,
            requestValues,
            object : AsyncTask.TaskCallback<AsyncTask.TaskResult?> {
                override fun onSuccess(response: AsyncTask.TaskResult?) {
                    val responseValue =
                        response as ConfirmPaymentIntentUseCase.ConfirmPaymentIntentResponse
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    val returnUrl = responseValue.redirectUri
                    // The response status is logged as the Purchase_SDK Result on every success,
                    // before the redirect is checked.
                    val transId = responseValue.status
                    if (that.isAdded) {
                        val sdkResult = Bundle()
                        sdkResult.putString("User", LetsApplication.apiAgent?.rid)
                        sdkResult.putString("Device", LetsApplication.apiAgent?.gid)
                        sdkResult.putLong("Stamp", System.currentTimeMillis())
                        sdkResult.putLong("Time", System.currentTimeMillis() - that.openTime)
                        sdkResult.putString("origin", that.sourceTag)
                        sdkResult.putString("destination", "stripe")
                        sdkResult.putString("Result", transId)
                        sdkResult.putLong(
                            "RTT", System.currentTimeMillis() -
                                    (that.stripeStartTime)
                        )
                        sdkResult.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("Purchase_SDK", sdkResult)
                        // Without a redirect URI the payment is handled as complete, so
                        // ecommerce_purchase is logged and the server confirmation starts.
                        if (returnUrl == null) {
                            val sid = that.selectedPlan!!.itemId.toString()
                            val price = that.selectedPlan!!.price
                            val ecommercePurchase = Bundle()
                            ecommercePurchase.putString("User", LetsApplication.apiAgent?.rid)
                            ecommercePurchase.putString("Device", LetsApplication.apiAgent?.gid)
                            ecommercePurchase.putLong("Stamp", System.currentTimeMillis())
                            ecommercePurchase.putLong(
                                "Time",
                                System.currentTimeMillis() - that.openTime
                            )
                            ecommercePurchase.putString("origin", that.sourceTag)
                            ecommercePurchase.putString("destination", "stripe")
                            ecommercePurchase.putString("Level", that.planLevel)
                            ecommercePurchase.putString("currency", "USD")
                            ecommercePurchase.putInt("start_date", that.startDate)
                            ecommercePurchase.putString("transaction_id", sid)
                            ecommercePurchase.putDouble("value", price)
                            ecommercePurchase.putString("item_name", that.planLevel)
                            ecommercePurchase.putString("item_id", sid)

                            FirebaseAnalytics.getInstance(that.purchaseActivity).logEvent(
                                "ecommerce_purchase",
                                ecommercePurchase
                            )
                            // Marks the Analytics user with the property Purchase set to
                            // "clientpay" after the purchase event.
                            FirebaseAnalytics.getInstance(that.purchaseActivity)
                                .setUserProperty("Purchase", "clientpay")

                            // Reads the bill id saved by payWithStripeCard; when it is missing or
                            // empty, no confirmation request is sent and the flow stops here.
                            val billId = that.purchaseActivity
                                    .getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                                    .getString(PurchaseBFragment.billIdKey, "")
                            if (!TextUtils.isEmpty(billId)) {
                                // Confirmation goes through the fragment's presenter with ucid
                                // "stripe", so its success or failure reaches onPaySuccess or
                                // onPayFailed under that channel.
                                that.presenter.confirmPayResult(
                                    billId!!,
                                    "stripe"
                                )
                            }
                        } else {
                            that.purchaseActivity.hideLoadingDialog()
                            val intent =
                                Intent(Intent.ACTION_VIEW, returnUrl)
                            // The intent is started only if some activity resolves it with
                            // MATCH_DEFAULT_ONLY; otherwise nothing follows after the loading
                            // dialog is hidden.
                            if (intent.resolveActivityInfo(
                                    that.purchaseActivity.packageManager,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                ) != null
                            ) {
                                that.startActivity(intent)
                            }
                        }
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    if (that.isAdded) {
                        // Every error hides the loading dialog and logs Purchase_SDK, with msg as
                        // the Result and RTT since stripeStartTime.
                        that.purchaseActivity.hideLoadingDialog()
                        val sdkResult = Bundle()
                        sdkResult.putString("User", LetsApplication.apiAgent?.rid)
                        sdkResult.putString("Device", LetsApplication.apiAgent?.gid)
                        sdkResult.putLong("Stamp", System.currentTimeMillis())
                        sdkResult.putLong("Time", System.currentTimeMillis() - that.openTime)
                        sdkResult.putString("origin", that.sourceTag)
                        sdkResult.putString("destination", "stripe")
                        sdkResult.putString("Result", msg)
                        sdkResult.putLong(
                            "RTT", System.currentTimeMillis() -
                                    (that.stripeStartTime)
                        )
                        sdkResult.putString("Level", that.planLevel)
                        FirebaseAnalytics.getInstance(that.purchaseActivity)
                            .logEvent("Purchase_SDK", sdkResult)

                        // Only codes -1 and -11 show the retry message; any other code ends after
                        // the dialog is hidden and the event is logged.
                        if (code == -1 || code == -11) {
                            that.showPlanBMessage(
                                that.purchaseActivity.getString(R.string.toast_pay_try_agin)
                            )
                        }
                    }
                }

                override fun onStart() {
                    val that = view as PurchaseBFragment
                    if (!that.isAdded) return
                    that.stopRefreshing()
                }
            }
        )
    }
}

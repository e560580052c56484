/*
 * Shows a full-screen dialog that lists payment channels for a purchase, lets the user pick one
 * and sends the pick back to the fragment that opened it. onCreate reads the launch arguments and
 * builds the use cases and a presenter, and apply stores that presenter for onResume and onRefresh
 * to use. populateChannels turns the loaded accounts into CardItem rows, marking the remembered
 * choice from the "Lets_events" preferences, and hands them to a ChannelAdapter. Picking a row
 * leads to saveSelectionAndFinish, which stores the choice, dismisses the dialog and reports the
 * item to the target fragment. The add-card dialog built in onClick collects new card input, and
 * onPayError writes errors into that dialog.
 */
package app.payment.channel

import app.core.util.requireView
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.model.DialogInfo
import account.remote.PurchaseServiceImpl
import app.account.service.PayManager
import app.account.storage.ServiceDataCache
import app.core.TaskRunner
import app.config.AppConfig
import app.pay.card.model.CardItem
import app.pay.card.usecase.ChannelListUseCase
import app.pay.card.usecase.ChannelRefreshUseCase
import app.pay.card.usecase.CreateCardTokenUseCase
import app.pay.card.usecase.DeleteCardUseCase
import app.purchase.PurchaseBFragment
import app.purchase.model.PaymentAccount as Account
import app.purchase.model.PaymentCard as Card
import com.google.firebase.analytics.FirebaseAnalytics
import com.stripe.android.view.CardMultilineWidget
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.prima.vpn.android.pro.R

/**
 * One object serves as the click handler for its own buttons, the adapter's selection listener,
 * the view the presenter drives and the pull-to-refresh handler, so all callbacks land on this
 * instance and share its fields.
 */
class ChannelSelectFragment : DialogFragment(), View.OnClickListener,
    ChannelAdapter.ChannelSelectListener, ChannelSelectView,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument keys read in onCreate; a caller must put its values under these exact strings, and
     * a missing key falls back to the Bundle defaults of false, 0 or null.
     */
    val supportGooglePlayKey = "supportGooglePlay"
    val isPlatinumKey = "isPlatinum"
    val purchaseTimeKey = "inputPurchaseTime"
    val purchaseFromKey = "intentPurchaseFrom"
    val purchaseLevelKey = "inputPurchaseLevel"

    /**
     * supportGooglePlay decides whether a "googleplay" account becomes a row at all; isPlatinum is
     * passed to the adapter and to deleteCard.
     */
    var supportGooglePlay: Boolean = false
    var purchaseTime: Long = 0
    var purchaseFrom: String? = null
    var purchaseLevel: String? = null
    var isPlatinum: Boolean = false

    var isAddingCard: Boolean = false
    var isCardAdded = false
    /**
     * Set just before deleteCard is called in submitPayment, and read by trackEvent to compute the
     * RTT it logs.
     */
    var requestStartTime = 0L

    /**
     * These stay null until the add-card button is pressed; each press builds a new dialog and
     * replaces them, and onPayError checks errorTipText and errorIcon for null before writing to
     * them.
     */
    var addCardDialog: Dialog? = null
    var cardInputWidget: CardMultilineWidget? = null
    var channels: List<Account>? = null
    /**
     * Rebuilt from scratch on every populateChannels call, so rows from an earlier load never
     * carry over.
     */
    var channelItems: MutableList<CardItem>? = null
    var channelAdapter: ChannelAdapter? = null
    var presenter: ChannelSelectPresenter? = null
    var errorTipText: TextView? = null
    var errorIcon: ImageView? = null

    /**
     * Turns the spinner on first; with no presenter, nothing would load, so it is switched off
     * again at once. Otherwise finishRefreshing or onPayError are the shown places that clear it.
     */
    override fun onRefresh() {
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing =
            true
        if (presenter != null) {
            presenter!!.loadChannels(true)
        } else {
            this.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing =
                false
        }
    }

    /**
     * Returns false when the fragment is detached or has no activity. The cast to PurchaseActivity
     * sits inside the outer try, so a host of another type also gives false instead of throwing.
     */
    fun isWechatAvailable(): Boolean {
        val activity = this.activity
        if (activity != null && this.isAdded) {
            if (activity.packageManager != null) {
                return try {
                    val api = WXAPIFactory.createWXAPI(this.activity as PurchaseActivity, null)
                    try {
                        api.isWXAppInstalled
                    } catch (e: Exception) {
                        false
                    }
                } catch (e: Exception) {
                    false
                }
            }
        }
        return false
    }

    fun hideProgress() {
        // With a host that is not a PurchaseActivity, or no host at all, this does nothing.
        val activity = this.activity as? PurchaseActivity
        if (activity != null)
            activity.hideLoadingDialog()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val dialog = this.dialog
        if (dialog != null) {
            // Must run before super.onActivityCreated, which puts the view into the dialog; a
            // window feature cannot be requested after content is set.
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        super.onActivityCreated(savedInstanceState)
        if (this.dialog != null) {
            val window = this.dialog!!.window
            if (window != null) {
                // The dialog fills the screen with no decor padding.
                this.dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                this.dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                this.dialog!!.window!!.decorView.setPadding(0, 0, 0, 0)
            }
        }

    }

    /**
     * Dispatches on the view id; ids other than the add-card and close buttons are ignored.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.add_extra_card_bottom -> if (this.isAdded && this.activity != null) {
                val activity = this.activity as? PurchaseActivity
                if (activity != null) {
                    // A fresh Dialog is created on every press, and the fields for the widget and
                    // error views are overwritten, so later error messages go to the newest
                    // dialog.
                    this.addCardDialog = Dialog(activity)
                    // The no-title feature must be requested before setContentView, for the same
                    // reason as in onActivityCreated.
                    addCardDialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
                    addCardDialog!!.setContentView(R.layout.add_stripe_card)
                    // These hard casts throw if the add_stripe_card layout lacks these ids or they
                    // hold other view types.
                    this.cardInputWidget =
                        addCardDialog!!.findViewById(R.id.add_stripe_card_msg) as CardMultilineWidget
                    val addCardButton =
                        addCardDialog!!.findViewById(R.id.sure_stripe_card) as Button
                    errorTipText = addCardDialog!!.findViewById(R.id.tv_add_card_error_tip) as TextView
                    errorIcon = addCardDialog!!.findViewById(R.id.iv_add_card_error) as ImageView
                    addCardButton.setTextColor(
                        ContextCompat.getColor(
                            activity, R.color.alert_dialog_bg
                        )
                    )
                    addCardButton.setBackgroundColor(
                        ContextCompat.getColor(
                            activity, R.color.dialog_leftbtn_color
                        )
                    )
                    // Each of the number, CVC and expiry fields gets its own watcher built with
                    // this fragment and the host activity; only the card-number watcher also
                    // receives the add button.
                    cardInputWidget!!.setCardNumberTextWatcher(
                        CardNumberWatcher(
                            this, activity, addCardButton
                        )
                    )
                    cardInputWidget!!.setCvcNumberTextWatcher(ErrorClearWatcher(this, activity))
                    cardInputWidget!!.setExpiryDateTextWatcher(CardInputWatcher(this, activity))
                    // Pressing the add button is handled by PayButtonClickListener, again given
                    // this fragment and the host activity.
                    addCardButton.setOnClickListener(
                        PayButtonClickListener(
                            this, activity
                        )
                    )
                    FirebaseAnalytics.getInstance(this.requireActivity())
                        .setCurrentScreen(this.requireActivity(), "InputCardDialog", null)
                    addCardDialog!!.show()

                    val source = this.requireActivity().resources

                    // Focus is requested after show(), once the dialog's window exists.
                    cardInputWidget!!.requestFocus()
                    // screen size class below "large"
                    if (source.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                        // For example, a phone at SCREENLAYOUT_SIZE_NORMAL is below LARGE, so
                        // PayDelayRunnable runs on a new plain thread; large and xlarge screens
                        // skip it.
                        val thread = Thread(PayDelayRunnable(this))
                        thread.start()
                    }

                    addCardDialog!!.setOnKeyListener(BackKeyListener(this))
                    // Touches outside do not close the add-card dialog; back-key handling goes to
                    // BackKeyListener.
                    addCardDialog!!.setCanceledOnTouchOutside(false)
                }
            }

            R.id.close_select_channel ->
                if (this.activity != null) {
                    // Closing goes through the tag lookup in dismissMoreChannels rather than
                    // dismissing this instance directly.
                    this.dismissMoreChannels(this.activity!!)
                }

            else -> {
            }
        }

    }

    /**
     * Without arguments the fields keep their defaults, so Google Play stays hidden and isPlatinum
     * stays false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = this.arguments
        if (bundle != null) {
            this.supportGooglePlay = bundle.getBoolean(this.supportGooglePlayKey)
            this.isPlatinum = bundle.getBoolean(this.isPlatinumKey)
            this.purchaseTime = bundle.getLong(this.purchaseTimeKey)
            this.purchaseFrom = bundle.getString(this.purchaseFromKey)
            this.purchaseLevel = bundle.getString(this.purchaseLevelKey)
        }

        // The forced unwraps throw at creation if the purchase service or the data cache singleton
        // is null.
        val purchaseService = PurchaseServiceImpl.Companion.getInstance()!!
        val payManager = PayManager.create(
            ServiceDataCache.getInstance()!!, purchaseService
        )

        val useCaseHandler = TaskRunner.getInstance()
        // The payManager!! here also covers the three use cases below, which reuse the same
        // manager.
        val sendTokenUseCase = CreateCardTokenUseCase(payManager!!)
        val updateServiceUseCase = ChannelRefreshUseCase(payManager)
        val getChannelUseCase = ChannelListUseCase(payManager)
        val removeCardUseCase = DeleteCardUseCase(payManager)
        // The new presenter is not kept here. The presenter field stays null until apply is
        // called, so onResume and onRefresh check it first.
        CardChannelPresenter(
            useCaseHandler, sendTokenUseCase, updateServiceUseCase, getChannelUseCase,
            removeCardUseCase, this
        )

    }

    /**
     * attachToRoot is false because the fragment system attaches the returned view itself.
     */
    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = layoutInflater.inflate(R.layout.channel_select_layout, viewGroup, false)

    /**
     * Runs on every resume, not only the first, so start is called again each time the dialog
     * comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()

        if (this.presenter != null) {
            this.presenter!!.start()
        }

    }

    /**
     * Wires the close and add-card buttons, sets up the channel list and back-key handling, then
     * shows the loading state until channels arrive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.close_select_channel).setOnClickListener(this)
        val recyclerView = this.requireView()
            .findViewById<RecyclerView>(R.id.channels_show_list)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = LinearLayoutManager(this.activity)
        // VERTICAL matches the LinearLayoutManager's default.
        val itemDecoration = DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL)
        val context = this.activity as Context
        // The forced unwrap throws if the divider drawable cannot be found.
        val drawable = ContextCompat.getDrawable(context, R.drawable.divider_line_style)
        itemDecoration.setDrawable(drawable!!)
        recyclerView.addItemDecoration(itemDecoration)
        // The list's size is declared fixed, so adapter changes do not trigger a relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true)
        requireView().findViewById<View>(R.id.add_extra_card_bottom)
            .setOnClickListener(this)

        val dialog = dialog
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the down event of back is consumed; the up event
                // falls through and returns false.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    if (activity != null)
                        dismissMoreChannels(activity!!)

                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
        FirebaseAnalytics.getInstance(activity!!)
            .setCurrentScreen(activity!!, "ChannelSelectFragment", null)
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list)
            .setOnRefreshListener(this)

        // Both the spinner and the host's loading dialog start on here; populateChannels hides the
        // loading dialog, and finishRefreshing or onPayError clear the spinner.
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing =
            true
        val purchaseActivity = this.activity as? PurchaseActivity
        // The forced unwrap throws if the host activity is not a PurchaseActivity.
        purchaseActivity!!.showLoadingDialog()
    }

    /**
     * Does nothing once detached; otherwise it clears the spinner if it is running and asks the
     * host to show its removed dialog.
     */
    override fun finishRefreshing() {
        if (!this.isAdded) {
            return
        } else {
            if (this.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing) {
                this.requireView()
                    .findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing =
                    false
            }

            val activity = this.activity as? PurchaseActivity
            if (activity != null) {
                activity.showRemovedDialog()
            }

        }
    }

    /**
     * The only place the presenter field is set; onResume, onRefresh and submitPayment all depend
     * on it.
     */
    override fun apply(p: ChannelSelectPresenter) {
        presenter = p
    }


    /**
     * Builds one row for each supported account, and for "stripe" one row for each saved card.
     * Accounts with other ids produce no row, and the rows keep the order of the input list. Ids
     * are matched ignoring case, but for most single rows the selected flag is a case-sensitive
     * compare against the remembered channel. For example, ucid "AliPay" gets a row, yet it is
     * marked only if the stored value is exactly "AliPay".
     */
    fun populateChannels(channels: List<Account>) {
        if (!this.isAdded) {
            return
        } else {
            this.channelItems = ArrayList()
            val activity: PurchaseActivity = activity as PurchaseActivity
            val preference: SharedPreferences =
                activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
            // The default is "", so on a first run nothing matches and no row starts out selected.
            val rememberedChannel: String? =
                preference.getString("remember_default_pay_channel", "")


            val channelCount = channels.size

            var isSelected: Boolean

            for (index in 0 until channelCount) {
                val c = channels[index]
                // A Google Play account is listed only when the launch arguments enabled it.
                if (c.ucid.equals("googleplay", true) && this.supportGooglePlay) {
                    isSelected = rememberedChannel!!.equals(c.ucid)
                    val gpItem =
                        CardItem(c.ucid, c.name, null, null, null, null, isSelected)
                    channelItems!!.add(gpItem)
                }

                if (c.ucid.equals("alipay", true)) {
                    isSelected = rememberedChannel!!.equals(c.ucid)
                    val aliItem =
                        CardItem(c.ucid, c.name, null, null, null, null, isSelected)
                    channelItems!!.add(aliItem)
                }

                if (c.ucid.equals("webmoney", true)) {
                    isSelected = rememberedChannel!!.equals(c.ucid)
                    val webItem = CardItem(
                        c.ucid,
                        c.name,
                        null,
                        null,
                        null,
                        null,
                        isSelected
                    )
                    channelItems!!.add(webItem)
                }

                if (c.ucid.equals("stripe", true)) {
                    val activity = this.activity as PurchaseActivity

                    val savedBrand: String? =
                        activity.getSharedPreferences(
                            "Lets_events", Context.MODE_PRIVATE
                        ).getString("user_select_pay_band", "")


                    val savedLast4: String? =
                        activity.getSharedPreferences(
                            "Lets_events", Context.MODE_PRIVATE
                        ).getString("user_select_band_last4", "")


                    // A stripe account with a null or empty card list adds no rows at all.
                    val extras: List<Card>? = c.cards
                    if (extras != null && extras.size > 0) {
                        val extraCount = extras.size

                        for (extraIndex in 0 until extraCount) {
                            val ex: Card = extras[extraIndex]

                            // All three must match. For example, with stored brand "visa", last4
                            // "4242" and channel "stripe", a card of brand "Visa" with last4
                            // "4242" is marked selected because brand and last4 ignore case; a
                            // second Visa card ending "1111" is not.
                            isSelected = savedBrand.equals(ex.brand, true) &&
                                savedLast4.equals(ex.last4, true) &&
                                rememberedChannel.equals(c.ucid, true)

                            val item = CardItem(
                                c.ucid, c.name, ex.cardId, ex.brand,
                                ex.last4, ex.status, isSelected
                            )
                            channelItems!!.add(item)
                        }
                    }
                }

                // A WeChat account is listed only when the WeChat app reports as installed.
                if (c.ucid.equals("wechat", true) && this.isWechatAvailable()) {
                    isSelected = rememberedChannel!!.equals(c.ucid)
                    val custom = CardItem(
                        c.ucid,
                        c.name,
                        null,
                        null,
                        null,
                        null,
                        isSelected
                    )
                    channelItems!!.add(custom)
                }

                if (c.ucid.equals("unionpay", true)) {
                    isSelected = rememberedChannel!!.equals(c.ucid)
                    val unionItem = CardItem(
                        c.ucid,
                        c.name,
                        null,
                        null,
                        null,
                        null,
                        isSelected
                    )
                    channelItems!!.add(unionItem)
                }
            }

            val purchaseActivity = this.activity as? PurchaseActivity
            // The loading dialog is hidden before the adapter is attached; the forced unwrap
            // throws if the host is not a PurchaseActivity.
            purchaseActivity!!.hideLoadingDialog()
            if (this.channelItems != null && this.activity != null) {
                // With zero rows no new adapter is set, so the list keeps whatever adapter it had
                // before, or none.
                if (channelItems!!.size > 0) {
                    channelAdapter = ChannelAdapter(
                        this.activity!!, isPlatinum
                    )
                    channelAdapter!!.setChannels(channelItems!!)
                    requireView().findViewById<RecyclerView>(R.id.channels_show_list).setAdapter(
                        channelAdapter
                    )
                    // The listener is set after the adapter is attached, which sends row
                    // selections back to submitPayment and saveSelectionAndFinish.
                    channelAdapter!!.selectListener = this
                }

            }
        }
    }

    /**
     * Acts only on rows that carry a cardId, which populateChannels gives only to stripe card
     * rows. It hides the progress dialog, stamps requestStartTime for the RTT later logged by
     * trackEvent, and passes the card id, addChannelType and isPlatinum to the presenter's
     * deleteCard.
     */
    override fun submitPayment(item: CardItem, addChannelType: Int, isPlatinum: Boolean) {
        if (this.isAdded) {
            if (this.presenter != null && item.cardId != null) {
                this.hideProgress()
                requestStartTime = System.currentTimeMillis()
                (presenter as CardChannelPresenter).deleteCard(
                    item.cardId!!, addChannelType, isPlatinum
                )
            }
        }
    }

    /**
     * Stores the chosen channel, then brand, last4 and cardId only when present. A null brand or
     * last4 leaves the earlier values in place. For example, picking "alipay" after a stripe card
     * keeps the old brand and last4, but the stripe row is not re-marked, because populateChannels
     * also requires the remembered channel to be "stripe".
     */
    override fun saveSelectionAndFinish(pay: CardItem, remember: Int) {
        if (!this.isAdded) {
            return
        } else {
            val activity = activity as PurchaseActivity

            activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                .edit()
                .putString("remember_default_pay_channel", pay.channel)
                .apply()

            if (pay.brand != null) {
                val activity = this.activity as PurchaseActivity
                activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_select_pay_band", pay.brand)
                    .apply()
            }

            if (pay.last4 != null) {
                val activity = this.activity as PurchaseActivity
                activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_select_band_last4", pay.last4)
                    .apply()
            }

            // An empty or null cardId is skipped, so the previously stored card id remains.
            if (!TextUtils.isEmpty(pay.cardId)) {
                val activity = this.activity as PurchaseActivity
                activity.getSharedPreferences("Lets_events", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user_select_cardID", pay.cardId)
                    .apply()
            }

            if (this.activity != null) {
                dismissMoreChannels(this.activity!!)
            }

            if (this.targetFragment != null) {
                val intent = Intent()
                intent.putExtra("select_channel", pay)
                // The request code and RESULT_OK go directly to the target
                // fragment, carrying the chosen CardItem under "select_channel". This runs after
                // the dismiss has been requested.
                this.targetFragment!!.onActivityResult(PurchaseBFragment.PURCHASE_CHANNEL_SELECT, Activity.RESULT_OK, intent)
            }

        }
    }

    /**
     * Clears the spinner first. Code -11 shows a fixed add-card failure text and is not logged.
     * Every other code is formatted, logged as "API_ERROR_CARD" and hides the progress dialog, and
     * its errorMessage is shown only when non-empty. In every case the text appears only if an
     * add-card dialog was opened, since errorTipText and errorIcon are otherwise null.
     */
    override fun onPayError(errorCode: Int, errorMessage: String?) {
        if (!this.isAdded) {
            return
        } else {
            if (this.requireView()
                    .findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing
            ) {
                this.requireView()
                    .findViewById<SwipeRefreshLayout>(R.id.refresh_channel_list).isRefreshing =
                    false
            }

            val msg: String
            if (errorCode == -11) {
                if (this.activity != null) {
                    if (errorTipText != null) {
                        msg = this.requireActivity().getString(R.string.toast_pay_add_card_fail)
                        errorTipText!!.text = msg
                        errorTipText!!.setTextColor(
                            ContextCompat.getColor(
                                requireActivity(), R.color.error_tip
                            )
                        )
                    }

                    if (errorIcon != null) {
                        errorIcon!!.background =
                            ContextCompat.getDrawable(
                                activity as Activity,
                                R.drawable.ic_error_tip_red
                            )
                    }

                } else if (!TextUtils.isEmpty(errorMessage)) {
                    if (errorTipText != null) {
                        errorTipText!!.text = errorMessage
                        errorTipText!!.setTextColor(
                            ContextCompat.getColor(
                                activity as Context, R.color.error_tip
                            )
                        )
                    }

                    if (errorIcon != null) {
                        errorIcon!!.background =
                            ContextCompat.getDrawable(activity as Activity, R.drawable.ic_error_tip_red)
                    }

                }
            } else {
                // For example, errorCode 402 becomes "http 402", which is logged with the
                // interface "services/cards".
                msg = formatErrorCode(errorCode)
                trackEvent("API_ERROR_CARD", msg, "services/cards")
                this.hideProgress()
                if (!TextUtils.isEmpty(errorMessage)) {
                    if (errorTipText != null) {
                        errorTipText!!.text = errorMessage
                        errorTipText!!.setTextColor(
                            ContextCompat.getColor(
                                activity as Context, R.color.error_tip
                            )
                        )
                    }

                    if (errorIcon != null) {
                        errorIcon!!.background =
                            ContextCompat.getDrawable(activity as Activity, R.drawable.ic_error_tip_red)
                    }

                }
            }
        }
    }

    /**
     * A null dialogInfo, a detached fragment or a host that is not a PurchaseActivity means
     * nothing is shown.
     */
    override fun showPaymentResult(dialogInfo: DialogInfo?) {
        if (!this.isAdded) {
            return
        } else {
            if (dialogInfo != null && this.activity != null) {
                val activity = this.activity as? PurchaseActivity
                activity?.showApiDialog(dialogInfo)
            }

        }
    }

    /**
     * Logs one analytics event with user and device ids, timing, purchase origin and level, the
     * result and the interface. For example, with Stamp 10000 and requestStartTime 9200, RTT is
     * 800 ms.
     */
    fun trackEvent(eventName: String, eventValue: String, requestURL: String) {
        val bundle = Bundle()
        bundle.putString("User", LetsApplication.apiAgent?.getRid())
        bundle.putString("Device", LetsApplication.apiAgent?.getGid())
        val stamp = System.currentTimeMillis()
        bundle.putLong("Stamp", stamp)
        // Time is the current stamp minus AppConfig.purchaseOpenTime.
        bundle.putLong("Time", stamp - AppConfig.purchaseOpenTime)
        bundle.putString("origin", AppConfig.purchaseOrigin)
        bundle.putString("destination", "stripe")
        bundle.putString("Level", AppConfig.purchaseLevel)
        bundle.putString("Result", eventValue)
        bundle.putLong("RTT", System.currentTimeMillis() - requestStartTime)
        bundle.putString("Interface", requestURL)
        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
            .logEvent(eventName, bundle)
    }

    /**
     * Logs the same user, device, timing, origin and level fields as trackEvent, without RTT or
     * Interface, under the fixed event name "Stripe_SDK".
     */
    fun logStripeResult(result: String?) {
        val fbBundleStripe = Bundle()
        fbBundleStripe.putString("User", LetsApplication.apiAgent?.getRid())
        fbBundleStripe.putString("Device", LetsApplication.apiAgent?.getGid())
        val stamp = System.currentTimeMillis()
        fbBundleStripe.putLong("Stamp", stamp)
        fbBundleStripe.putLong("Time", stamp - AppConfig.purchaseOpenTime)
        fbBundleStripe.putString("origin", AppConfig.purchaseOrigin)
        fbBundleStripe.putString("destination", "stripe")
        fbBundleStripe.putString("Level", AppConfig.purchaseLevel)
        fbBundleStripe.putString("Result", result)
        FirebaseAnalytics.getInstance(LetsApplication.instance!!)
            .logEvent("Stripe_SDK", fbBundleStripe)
    }

    /**
     * -10, -20 and -30 are labelled "client"; any other value below 300 is "status" and everything
     * else is "http". For example, -11 gives "status -11", 200 gives "status 200", 300 gives "http
     * 300" and 404 gives "http 404".
     */
    fun formatErrorCode(errorCode: Int): String {
        return when (errorCode) {
            -10, -20, -30 -> "client $errorCode"
            else ->
                if (errorCode < 300) {
                    "status $errorCode"
                } else {
                    "http $errorCode"
                }
        }

    }

    /**
     * The snackbar is anchored to this dialog's root layout; this throws if the host is not a
     * PurchaseActivity or the view is gone.
     */
    fun showMessage(message: String?) {
        val purchaseActivity = this.activity as PurchaseActivity
        val channelSelectRoot = this.requireView()
            .findViewById<LinearLayout>(R.id.channel_select_root_layout)
        purchaseActivity.showSnackbar(channelSelectRoot, message, null, false)
    }

    /**
     * Finds the dialog by the tag "more_channel_show" instead of dismissing this instance, so it
     * closes only when it was shown under that tag. dismissAllowingStateLoss lets it close even
     * after the host has saved its state; the cast throws if another fragment type holds that tag.
     */
    fun dismissMoreChannels(activity: FragmentActivity) {
        if (!this.isAdded) {
            return
        } else {
            val fragment = activity.supportFragmentManager.findFragmentByTag("more_channel_show")
            if (fragment != null) {
                (fragment as ChannelSelectFragment).dismissAllowingStateLoss()
            }

        }
    }

    companion object {

        @JvmStatic
        fun showSoftKeyboard(fragment: ChannelSelectFragment) {
            // Does nothing while the fragment has no activity.
            if (fragment.activity != null) {
                val inputMethodManager = fragment.activity!!
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The call toggles the keyboard, so it shows it only while it is hidden.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

}

/*
 * Receives WeChat pay SDK callbacks. onCreate creates the API and passes it the launch intent,
 * onNewIntent passes later intents, and the SDK then calls onResp with this activity as handler.
 * onResp fetches the current SessionManager callback and acts only when it is a PurchaseBFragment
 * that is still added: it hides the loading dialog, logs Firebase events from the fragment's
 * timing and plan fields and, on success, asks the fragment's presenter to confirm the payment by
 * cachedKey. finish runs after every response, so the activity closes after one callback.
 */
package world.letsgo.booster.android.pro.wxapi

import app.config.AppConfig
import app.purchase.PurchaseBFragment
import app.core.util.FileLogger
import app.session.SessionCallback
import app.session.SessionManager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.google.firebase.analytics.FirebaseAnalytics

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import world.letsgo.booster.android.application.LetsApplication

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Null until onCreate runs.
     */
    private var wxApi : IWXAPI? = null
    /**
     * Re-read from SessionManager on each response rather than kept across calls.
     */
    private var purchaseFragment: SessionCallback? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created on every onCreate from AppConfig.wxAppId, then handed the launch intent with this
        // activity as callback.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId)
        wxApi?.handleIntent(intent,this)
    }

    override fun onNewIntent(intent : Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent before the SDK parses it.
        setIntent(intent)
        wxApi?.handleIntent(intent,this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // A null response is only logged, and the activity still finishes below.
        resp?.let {
            purchaseFragment = SessionManager.getInstance()?.callback
            FileLogger.enqueue("WXPay Result Code: ${it.errCode} ${it.transaction} ${it.errStr} ${it.openId}")
            // 5 is the WeChat pay response type
            if (it.type == 5) {
                // 0 is handled as success and -2 as cancellation (a cancel dialog is shown); every
                // other code goes to the error branch.
                when (it.errCode) {
                    0 -> {
                        purchaseFragment?.let { fragment ->
                            if (fragment is PurchaseBFragment) {
                                // return@let leaves only this lambda, so a detached fragment skips
                                // the UI and analytics work but finish still runs.
                                if (!fragment.isAdded) {
                                    return@let
                                }
                                fragment.purchaseActivity?.hideLoadingDialog()
                                // purchaseActivity must be non-null here, or the !! throws.
                                FirebaseAnalytics.getInstance((fragment.purchaseActivity)!!).setUserProperty("Purchase", "clientpay")
                                //event
                                Bundle().apply {
                                    putString("User", LetsApplication.apiAgent?.getRid())
                                    putString("Device", LetsApplication.apiAgent?.getGid())
                                    putLong("Stamp", System.currentTimeMillis())
                                    // Time is elapsed since checkout started, e.g. 12_500 − 10_000
                                    // = 2_500 when checkoutStartTime is 10_000.
                                    putLong("Time", System.currentTimeMillis()-fragment.checkoutStartTime)
                                    putString("origin", fragment.sourceTag)
                                    putString("destination", "wechat")
                                    putString("Result", "sdk success")
                                    // RTT is measured from pendingTime the same way.
                                    putLong("RTT", System.currentTimeMillis()-fragment.pendingTime)
                                    putString("Level", fragment.planLevel)
                                }.let { bundle ->
                                    FirebaseAnalytics.getInstance((fragment.purchaseActivity)!!).logEvent("Purchase_SDK", bundle)
                                }
                                // selectedPlan must be set; price goes into the event as a double
                                // value and itemId as a string.
                                val price = (fragment.selectedPlan)!!.price
                                val id = fragment.selectedPlan!!.itemId.toString()
                                val name = fragment.planLevel
                                Bundle().apply {
                                    putString("User", LetsApplication.apiAgent?.getRid())
                                    putString("Device", LetsApplication.apiAgent?.getGid())
                                    putLong("Stamp", System.currentTimeMillis())
                                    putLong("Time", System.currentTimeMillis()-fragment.checkoutStartTime)
                                    putString("origin", fragment.sourceTag)
                                    putString("destination", "wechat")
                                    putInt("start_date", fragment.startDate)
                                    // transaction_id is cachedKey, the same key later sent for
                                    // confirmation, and may be null in the event.
                                    putString("transaction_id", fragment.cachedKey)
                                    // Currency is always reported as USD, whatever the plan's
                                    // price unit.
                                    putString("currency", "USD")
                                    putDouble("value", price)
                                    putString("item_name", name)
                                    putString("item_id", id)
                                    putString("Level", fragment.planLevel)
                                }.let { bundle ->
                                    FirebaseAnalytics.getInstance((fragment.purchaseActivity)!!).logEvent("ecommerce_purchase", bundle)
                                }
                                // Confirmation is requested only when both a presenter and a
                                // non-empty cachedKey exist; otherwise only the events are logged.
                                if (fragment.presenter != null && !TextUtils.isEmpty(fragment.cachedKey)) {
                                    // wechatStartTime is stamped just before the confirmation
                                    // request goes out.
                                    fragment.wechatStartTime = System.currentTimeMillis()
                                    // The isEmpty check above ensures cachedKey is non-null here.
                                    fragment.presenter?.confirmPayResult(fragment.cachedKey!!, "wechat")
                                }
                            }
                        }
                    }
                    -2 -> {
                        // Cancel branch: hides loading, shows the cancel dialog and logs Result as
                        // "sdk -2".
                        purchaseFragment?.let { fragment ->
                            if (fragment is PurchaseBFragment) {
                                if (!fragment.isAdded) {
                                    return@let
                                }
                                fragment.purchaseActivity?.hideLoadingDialog()
                                fragment.showCancelDialog()
                                Bundle().apply {
                                    putString("User", LetsApplication.apiAgent?.getRid())
                                    putString("Device", LetsApplication.apiAgent?.getGid())
                                    putLong("Stamp", System.currentTimeMillis())
                                    putLong("Time", System.currentTimeMillis()-fragment.checkoutStartTime)
                                    putString("origin", fragment.sourceTag)
                                    putString("destination", "wechat")
                                    putString("Result", "sdk ${it.errCode}")
                                    putLong("RTT", System.currentTimeMillis()-fragment.pendingTime)
                                    putString("Level", fragment.planLevel)
                                }.let { bundle ->
                                    FirebaseAnalytics.getInstance((fragment.purchaseActivity)!!).logEvent("Purchase_SDK", bundle)
                                }
                            }
                        }
                    }
                    else -> {
                        // Any other code, for example -1, logs Result as "sdk -1"; reason is read
                        // from errStr.
                        purchaseFragment?.let { fragment ->
                            val reason = it.errStr
                            if (fragment is PurchaseBFragment) {
                                if (!fragment.isAdded) {
                                    return@let
                                }
                                fragment.purchaseActivity?.hideLoadingDialog()
                                // A message is shown only when the SDK supplied a non-empty
                                // errStr.
                                if (!TextUtils.isEmpty(reason)) {
                                    fragment.showPlanBMessage(reason!!)
                                }
                                Bundle().apply {
                                    putString("User", LetsApplication.apiAgent?.getRid())
                                    putString("Device", LetsApplication.apiAgent?.getGid())
                                    putLong("Stamp", System.currentTimeMillis())
                                    putLong("Time", System.currentTimeMillis()-fragment.checkoutStartTime)
                                    putString("origin", fragment.sourceTag)
                                    putString("destination", "wechat")
                                    putString("Result", "sdk ${it.errCode}")
                                    putLong("RTT", System.currentTimeMillis()-fragment.pendingTime)
                                    putString("Level", fragment.planLevel)
                                }.let { bundle ->
                                    FirebaseAnalytics.getInstance((fragment.purchaseActivity)!!).logEvent("Purchase_SDK", bundle)
                                }
                            }
                        }
                    }
                }
            }
        } ?: run {
            FileLogger.enqueue("WXPay resp is null")
        }
        // Runs for every response, including null and non-pay types.
        finish()
    }
}

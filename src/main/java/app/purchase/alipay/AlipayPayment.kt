/*
 * Turns a raw Alipay result, delivered as a message to its handler, into screen updates and
 * analytics events. AlipayPayTask posts the result string with what set to messageWhat, and
 * handleMessage parses it with AlipayResult and branches on resultStatus. Status 9000 asks the
 * fragment's presenter to confirm the transaction and logs two Firebase events. Any other status
 * goes to the listener's onAlipayResult. mResponseListener must be assigned before any message
 * arrives.
 */
package app.purchase.alipay

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import app.core.util.FileLogger
import app.purchase.PurchaseBFragment
import com.google.firebase.analytics.FirebaseAnalytics
import world.letsgo.booster.android.application.LetsApplication
import java.lang.ref.WeakReference

/**
 * activity is handed to PayTask by AlipayPayTask and to FirebaseAnalytics in the success branch.
 */
class AlipayPayment(var activity: Activity) {
    /**
     * Held weakly, so a collected fragment yields null and every branch then skips the listener
     * calls; being lateinit, reading it before assignment throws.
     */
    lateinit var mResponseListener: WeakReference<AlipayResultListener>
    /**
     * Tag shared with AlipayPayTask; messages with any other what are ignored.
     */
    val messageWhat = 1

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * handleMessage runs there rather than on the thread that ran PayTask.
     */
    @SuppressLint("HandlerLeak")
    val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {
                // msg.obj holds the raw string PayTask returned; AlipayResult splits it into
                // resultStatus, memo and result.
                val result = AlipayResult(msg.obj.toString())
                val resultStatus = result.resultStatus
                val listener = mResponseListener.get()
                // Every result, success or not, is logged before branching.
                FileLogger.enqueue(
                    "AliPay code: " +
                            resultStatus + " resp: " + result.memo
                )
// 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Set on status 9000 even when the listener is gone or the fragment is
                    // detached.
                    FirebaseAnalytics.getInstance(activity).setUserProperty("Purchase", "clientpay")
                    if (listener != null) {
                        result.toString()
                        // The listener must be a PurchaseBFragment, or this cast throws
                        // ClassCastException.
                        val fragment = listener as PurchaseBFragment
                        // A fragment no longer added gets no confirmation, no dialog change and no
                        // events.
                        if (fragment.isAdded) {
                            // Without a transactionId nothing is confirmed, but the loading dialog
                            // is still hidden and both events are still logged.
                            if (fragment.transactionId != null) {
                                // Stamped right before confirmPayResult, marking when the confirm
                                // request starts.
                                fragment.alipayStartTime = System.currentTimeMillis()
                                fragment.presenter.confirmPayResult(fragment.transactionId!!, "alipay")
                            }
                            fragment.purchaseActivity.hideLoadingDialog()
                            val bundle = Bundle()
                            // rid and gid are null when apiAgent is null, and the bundle then
                            // holds null strings.
                            bundle.putString("User", LetsApplication.apiAgent?.rid)
                            bundle.putString("Device", LetsApplication.apiAgent?.gid)
                            bundle.putLong("Stamp", System.currentTimeMillis())
                            // Time counts from fragment.checkoutStartTime and RTT from
                            // fragment.alipaySdkStartTime, both in milliseconds. For example, startTime
                            // 1000 and now 4500 give Time 3500.
                            bundle.putLong("Time", System.currentTimeMillis() - fragment.checkoutStartTime)
                            bundle.putString("origin", fragment.sourceTag)
                            bundle.putString("destination", "alipay")
                            bundle.putString("Result", "sdk success")
                            // With alipaySdkStartTime 2000 and now 4500, RTT is 2500.
                            bundle.putLong("RTT", System.currentTimeMillis() - fragment.alipaySdkStartTime)
                            bundle.putString("Level", fragment.planLevel)
                            FirebaseAnalytics.getInstance(fragment.purchaseActivity)
                                .logEvent("Purchase_SDK", bundle)
                            // selectedPlan must be non-null here, or this line throws.
                            val item = fragment.selectedPlan!!
                            // price is sent as value and itemId, as a string, as item_id; currency
                            // is always USD here.
                            val value = item.price
                            val itemId = item.itemId.toString()
                            val purchaseBundle = Bundle()
                            purchaseBundle.putString("User", LetsApplication.apiAgent?.rid)
                            purchaseBundle.putString("Device", LetsApplication.apiAgent?.gid)
                            // Each System.currentTimeMillis call reads the clock anew, so Stamp
                            // and Time here can differ slightly from those in the first bundle.
                            purchaseBundle.putLong("Stamp", System.currentTimeMillis())
                            purchaseBundle.putLong("Time", System.currentTimeMillis() - fragment.checkoutStartTime)
                            purchaseBundle.putString("origin", fragment.sourceTag)
                            purchaseBundle.putString("destination", "alipay")
                            purchaseBundle.putInt("start_date", fragment.startDate)
                            purchaseBundle.putString("transaction_id", fragment.transactionId)
                            purchaseBundle.putString("currency", "USD")
                            purchaseBundle.putDouble("value", value)
                            purchaseBundle.putString("item_name", fragment.planLevel)
                            purchaseBundle.putString("item_id", itemId)
                            purchaseBundle.putString("Level", fragment.planLevel)
                            FirebaseAnalytics.getInstance(fragment.purchaseActivity)
                                .logEvent("ecommerce_purchase", purchaseBundle)
                        }
                    }
                } else if (TextUtils.equals(resultStatus, "6001")) { //"支付取消"
                    // Cancel and other failures build the same "status (memo)" text and differ
                    // only in the fallback reason used when memo is empty. For example, status
                    // 6001 with memo "user left" gives callType "6001 (user left)" and message
                    // "user left". With a null memo it gives "6001 (null)" and "cancel".
                    if (listener != null) {
                        (listener as PurchaseBFragment).onAlipayResult(
                            resultStatus, java.lang.String.format(
                                "%s (%s)",
                                resultStatus,
                                result.memo
                            ),
                            if (TextUtils.isEmpty(result.memo)) "cancel" else result.memo
                        )
                    }
                } else {
//"支付失败"
                    if (listener != null) {
                        (listener as PurchaseBFragment).onAlipayResult(
                            resultStatus, java.lang.String.format(
                                "%s (%s)",
                                resultStatus,
                                result.memo
                            ),
                            if (TextUtils.isEmpty(result.memo)) "fail" else result.memo
                        )
                    }
                }
            }
        }
    }
}

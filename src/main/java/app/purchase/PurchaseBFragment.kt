package app.purchase

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.purchase.model.Order.OrderItem
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import kotlin.jvm.internal.Ref
import world.letsgo.booster.android.application.LetsApplication

class PurchaseBFragment : BaseFragment() {


    private var purchaseActivity: PurchaseActivity?=null

    private var cancelAgain = false
    private var selectedPlan:OrderItem?=null

    private var planLevel = ""


    // id 0 handles the cancel button, id 1 the purchase button of the cancel dialog
    class PurchaseConfirmListener(private val id:Int,private val purchaseFragment: PurchaseBFragment, private val start: Any, private val dialog:Any) : View.OnClickListener {
        override fun onClick(v: View) {
             when (id) {
                 0 -> {
                     val bundle = Bundle()
                     bundle.putString("User", LetsApplication.apiAgent?.getRid())
                     bundle.putString("Device", LetsApplication.apiAgent?.getGid())
                     bundle.putLong("Stamp", System.currentTimeMillis())
                     bundle.putString("Clicked", "Cancel")
                     // For id 0, start must be the Ref.LongRef and dialog the Dialog, or the casts
                     // throw ClassCastException.
                     bundle.putLong("RTT", System.currentTimeMillis() - (start as Ref.LongRef).element)
                     bundle.putString("Level", purchaseFragment.planLevel)
                     // Falls back to the literal "null" when the activity or preference is
                     // missing, so the event always carries a string.
                     bundle.putString("destination", purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", 0)?.getString("remember_default_pay_channel", "null") ?: "null")
                     // A true cancelAgain marks the second round of the dialog: the event is
                     // logged as DLG_Purchase_Intercom and the flag resets, so the next cancel
                     // logs as a plain cancel.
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
                     bundle.putString("destination", purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", 0)?.getString("remember_default_pay_channel", "null") ?: "null")
                     if (purchaseFragment.cancelAgain) {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Intercom", bundle)

                     } else {
                         FirebaseAnalytics.getInstance(purchaseFragment.purchaseActivity)
                                 .logEvent("DLG_Purchase_Cancel", bundle)
                     }
                     // Purchase taps alternate: the first retries payment on the remembered
                     // channel and sets cancelAgain, the next opens the Intercom composer and
                     // clears it.
                     if (purchaseFragment.cancelAgain) {
                         purchaseFragment.cancelAgain = false
                         Intercom.client().displayMessageComposer()
                     } else {
                         purchaseFragment.cancelAgain = true
                         // Defaults to "" rather than "null" here, so the isEmpty check skips the
                         // retry when no channel was remembered.
                         val payChannel = purchaseFragment.purchaseActivity?.getSharedPreferences("Lets_events", 0)?.getString("remember_default_pay_channel", "")?:""
                         // With no selected plan, an empty channel or an unmatched channel name,
                         // nothing is launched, yet cancelAgain stays true.
                         if (purchaseFragment.selectedPlan != null && !TextUtils.isEmpty(payChannel)) {
                             if ("googleplay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 val plan = purchaseFragment.selectedPlan!!
                                 purchaseFragment.launchGooglePlayPurchase(plan.itemId.toString())
                             } else if ("alipay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 // purchaseStartTime is stamped only for the presenter-driven
                                 // channels, not for the Google Play or Stripe branches.
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithAlipay("alipay", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.quantity.toString())
                             } else if ("stripe".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 purchaseFragment.startStripePayment()
                             } else if ("webmoney".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 // webmoney and unionpay both go through payWithPayssion; the
                                 // first argument selects the channel.
                                 purchaseFragment.presenter.payWithPayssion("webmoney", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.quantity.toString())
                             } else if ("wechat".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithWeChat("wechat", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.quantity.toString())
                             } else if ("unionpay".equals(payChannel, ignoreCase = true)) {
                                 if (purchaseFragment.purchaseActivity != null) {
                                     purchaseFragment.purchaseActivity!!.showCancelDialog()
                                 }
                                 purchaseFragment.purchaseStartTime = System.currentTimeMillis()
                                 purchaseFragment.presenter.payWithPayssion("unionpay", purchaseFragment.selectedPlan!!.itemId.toString(), purchaseFragment.selectedPlan!!.quantity.toString())
                             }
                         }
                     }

                 }
            }
        }
    }

    /**
     * Both ids behave the same: dismiss only while the dialog is showing, so a tap after it closed
     * does nothing.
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
     * Dismisses without checking isShowing.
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
}

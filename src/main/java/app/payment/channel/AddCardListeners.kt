/*
 * Wires the add-card dialog to ChannelSelectFragment. The text watchers clear the fragment's error
 * tip on each edit, and the number watcher also recolours the add button. The click listener
 * tokenises the card with Stripe and passes the token to the fragment's CardChannelPresenter. The
 * fragment's isAddingCard flag and requestStartTime are the state a click shares with its token
 * callback.
 */
package app.payment.channel

import android.content.DialogInterface
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.SourceParams
import world.letsgo.booster.android.purchase.PurchaseActivity
import world.prima.vpn.android.pro.R

/** Clears the add-card dialog's error tip while the user types. */
open class ErrorClearWatcher(val fragment: ChannelSelectFragment, val activity: PurchaseActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        fragment.errorTipText?.text = ""
        fragment.errorIcon?.background = null
    }
}

/** The expiry field's watcher. */
class CardInputWatcher(fragment: ChannelSelectFragment, activity: PurchaseActivity) : ErrorClearWatcher(fragment, activity)

/** The card number's watcher: the add button takes the accent colour once a number is typed. */
class CardNumberWatcher(fragment: ChannelSelectFragment, activity: PurchaseActivity, private val addCardButton: Button) :
    ErrorClearWatcher(fragment, activity) {
    override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        // Example: typing the first digit turns the button colorPrimary, and deleting back to an
        // empty field turns it dialog_leftbtn_color again.
        val colour = if (s.isNullOrEmpty()) R.color.dialog_leftbtn_color else R.color.colorPrimary
        addCardButton.setBackgroundColor(ContextCompat.getColor(activity, colour))
    }
}

/** The add button: tokenises the card with Stripe and saves it through the presenter. */
class PayButtonClickListener(private val fragment: ChannelSelectFragment, private val activity: PurchaseActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val card = fragment.cardInputWidget?.card
        // A missing widget and a widget without a complete card both give null here; that is
        // reported as error -11 and no request starts.
        if (card == null) {
            fragment.onPayError(-11, null)
            return
        }
        // A repeated tap during a token request returns here; the token callback clears the flag
        // before submitting.
        if (fragment.isAddingCard) return
        fragment.isAddingCard = true
        activity.showLoadingDialog()
        fragment.requestStartTime = System.currentTimeMillis()
        val stripe = Stripe(activity)
        // The callback submits with the same Stripe instance and with source params built from the
        // same card that was tokenised; a null presenter skips the submit.
        stripe.createToken(card, TokenCallback { token ->
            fragment.isAddingCard = false
            fragment.logStripeResult("token")
            (fragment.presenter as CardChannelPresenter?)?.submitCard(stripe, token, SourceParams.createCardParams(card))
        })
    }
}

/** Opens the soft keyboard shortly after the add-card dialog shows (small screens). */
class PayDelayRunnable(private val fragment: ChannelSelectFragment) : Runnable {
    override fun run() {
        // The sleep blocks the calling thread, so this runnable belongs on a background thread; a
        // detached fragment has a null activity and then nothing is shown.
        SystemClock.sleep(200L)
        fragment.activity?.runOnUiThread { ChannelSelectFragment.showSoftKeyboard(fragment) }
    }
}

/** Back closes the add-card dialog. */
class BackKeyListener(private val fragment: ChannelSelectFragment) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only back's down event closes the dialog and is consumed; any other key, and back's up
        // event, return false and get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event?.action != KeyEvent.ACTION_DOWN) return false
        fragment.addCardDialog?.dismiss()
        return true
    }
}

/*
 * Runs one synchronous Stripe call on the worker thread, choosing retrieve or confirm by the
 * retrieve flag, and reports the intent's redirect URL and status.
 */
package app.payment.billing

import android.net.Uri
import app.core.AsyncTask
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentIntentParams

/**
 * Confirms a card payment intent with Stripe, or (retrieve) reads it back after a 3-D Secure page.
 */
class ConfirmPaymentIntentUseCase : AsyncTask<AsyncTask.TaskParams, AsyncTask.TaskResult>() {

    override fun doInBackground(params: TaskParams) {
        val values = params as ConfirmPaymentIntentRequestValues
        try {
            val intent = if (values.retrieve) values.stripe.retrievePaymentIntentSynchronous(values.params, values.pubKey)
            else values.stripe.confirmPaymentIntentSynchronous(values.params, values.pubKey)
            // onSuccess is called inside the try, so an exception thrown by the callback itself
            // also ends up in onError.
            callback.onSuccess(ConfirmPaymentIntentResponse(intent.redirectUrl, intent.status))
        } catch (e: Exception) {
            // Every Exception from either call becomes onError with code -1 and the exception's
            // message, which may be null. Errors are not caught here.
            callback.onError(-1, e.message)
        }
    }

    class ConfirmPaymentIntentRequestValues(val retrieve: Boolean, val stripe: Stripe, val pubKey: String,
                                            val params: PaymentIntentParams) : TaskParams

    class ConfirmPaymentIntentResponse(val redirectUri: Uri?, val status: String) : TaskResult
}

// Stand-in for the Stripe Android SDK's Stripe client (com.stripe.android, not served here). Cards
// are tokenised in process; a payment intent is never paid here: confirming or retrieving one answers
// "requires_payment_method" with no 3-D Secure redirect.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentIntentParams;
import com.stripe.android.model.SourceParams;

public class Stripe {
    private static int nextId = 1;

    public Stripe(Context context) {}

    public void createToken(final Card card, final TokenCallback callback) {
        // The id is made locally from a counter and the card's last four digits, whereas Stripe's
        // servers issue real tokens.
        final String id = "tok_" + (nextId++) + card.getLast4();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(id));
    }

    /** The id of a card source made from the params. */
    public String createSourceSynchronous(SourceParams params) {
        return "src_" + (nextId++);
    }

    public PaymentIntent confirmPaymentIntentSynchronous(PaymentIntentParams params, String publishableKey) {
        return new PaymentIntent(null, "requires_payment_method");
    }

    public PaymentIntent retrievePaymentIntentSynchronous(PaymentIntentParams params, String publishableKey) {
        return new PaymentIntent(null, "requires_payment_method");
    }
}

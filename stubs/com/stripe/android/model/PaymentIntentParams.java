// Stand-in for the Stripe Android SDK's PaymentIntentParams (not served here).
package com.stripe.android.model;

public class PaymentIntentParams {
    private final String clientSecret;

    private PaymentIntentParams(String clientSecret) { this.clientSecret = clientSecret; }

    public static PaymentIntentParams createRetrievePaymentIntentParams(String clientSecret) {
        return new PaymentIntentParams(clientSecret);
    }

    public static PaymentIntentParams createConfirmPaymentIntentWithSourceIdParams(String sourceId,
            String clientSecret, String returnUrl) {
        // In this stub the source id and return URL are dropped, whereas Stripe sends both.
        return new PaymentIntentParams(clientSecret);
    }
}

// Stand-in for the Stripe Android SDK's PaymentIntent (not served here): status and 3-D Secure redirect.
package com.stripe.android.model;

import android.net.Uri;

public class PaymentIntent {
    private final Uri redirectUrl;
    private final String status;

    public PaymentIntent(Uri redirectUrl, String status) {
        this.redirectUrl = redirectUrl;
        this.status = status;
    }

    public Uri getRedirectUrl() { return redirectUrl; }
    public String getStatus() { return status; }
}

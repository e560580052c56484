// Stand-in for the Stripe Android SDK's token callback (not served here): the new token's id.
package com.stripe.android;

public interface TokenCallback {
    void onSuccess(String tokenId);
}

// Stand-in for Google Play Billing's BillingFlowParams (not served here).
package com.android.billingclient.api;

/**
 * Unlike Play Billing: same instance, no SkuDetails check.
 */
public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();
        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return params; }
    }
}

// Stand-in for Google Play Billing's ConsumeParams (not served here).
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();
        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }
        /**
         * The payload is ignored in this stub, while Play Billing keeps it in the consume params.
         */
        public Builder setDeveloperPayload(String payload) { return this; }
        public ConsumeParams build() { return params; }
    }
}

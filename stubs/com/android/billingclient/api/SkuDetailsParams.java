// Stand-in for Google Play Billing's SkuDetailsParams (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();
        public Builder setSkusList(List<String> skus) { params.skus.addAll(skus); return this; }
        /**
         * The type is ignored in this stub, while Play Billing stores it in the params.
         */
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return params; }
    }
}

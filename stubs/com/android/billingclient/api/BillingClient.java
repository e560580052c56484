// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, not served here).
// A plain store: it knows every product asked for, and the purchase sheet answers "cancelled" unless a
// test's own call (payNextPurchase) has set the next purchase to paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;
    }
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
    public static final class FeatureType {
        public static final String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        Builder(Context context) { this.context = context; }
        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Builds even without a listener or enablePendingPurchases(), where Play Billing's build()
         * throws. The test's queryPurchases client relies on this.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Purchases bought and not consumed yet, as a store keeps them. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static String nextPurchaseToken;

    /** Test hook: the next purchase sheet is paid and yields a purchase with this token. */
    public static void payNextPurchase(String purchaseToken) { nextPurchaseToken = purchaseToken; }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() { return ready; }

    /**
     * Answers OK for every feature, where Play Billing can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) { return new BillingResult(BillingResponseCode.OK); }

    /**
     * Returns details for every SKU asked, where Play Billing returns only products set up for the
     * app.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) list.add(new SkuDetails(sku));
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    /**
     * Shows no purchase sheet. The result is posted to the main looper, so the listener runs only
     * when a test idles it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String token = nextPurchaseToken;
        nextPurchaseToken = null;
        main.post(() -> {
            if (token == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(params.skuDetails.getSku(), token);
            synchronized (owned) { owned.add(purchase); }
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
        }
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        synchronized (owned) { owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken)); }
        main.post(() -> l.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }
}

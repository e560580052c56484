// Stand-in for Google Play Billing's Purchase (not served here): product id, token and the purchase
// JSON the store signs (productId, purchaseToken, orderId).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku, purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }
    public String getPurchaseToken() { return purchaseToken; }
    /**
     * In this stub the order id is built from the token, whereas Play Billing reads it from the
     * purchase JSON the store sent.
     */
    public String getOrderId() { return "GPA." + purchaseToken; }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + getOrderId() + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\""
                + purchaseToken + "\"}";
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() { return billingResult; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}

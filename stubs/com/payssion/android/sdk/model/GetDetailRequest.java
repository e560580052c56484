// Stand-in for the Payssion SDK's GetDetailRequest (not served here).
package com.payssion.android.sdk.model;

public class GetDetailRequest {
    private String orderId, transactionId;

    public GetDetailRequest setOrderId(String orderId) { this.orderId = orderId; return this; }
    public GetDetailRequest setTransactionId(String transactionId) { this.transactionId = transactionId; return this; }
    /**
     * These setters ignore their argument; Payssion's request carries them.
     */
    public GetDetailRequest setAPIKey(String apiKey) { return this; }
    public GetDetailRequest setSecretKey(String secretKey) { return this; }
    public GetDetailRequest setLiveMode(boolean liveMode) { return this; }
}

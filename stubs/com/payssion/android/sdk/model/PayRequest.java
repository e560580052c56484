// Stand-in for the Payssion SDK's PayRequest (not served here): the order handed to its screen.
package com.payssion.android.sdk.model;

import java.io.Serializable;

public class PayRequest implements Serializable {
    private boolean liveMode;
    private String apiKey, secretKey, currency, orderId, description, pmId;
    private double amount;

    public PayRequest setLiveMode(boolean liveMode) { this.liveMode = liveMode; return this; }
    public PayRequest setAPIKey(String apiKey) { this.apiKey = apiKey; return this; }
    public PayRequest setSecretKey(String secretKey) { this.secretKey = secretKey; return this; }
    public PayRequest setAmount(double amount) { this.amount = amount; return this; }
    public PayRequest setCurrency(String currency) { this.currency = currency; return this; }
    public PayRequest setOrderId(String orderId) { this.orderId = orderId; return this; }
    public PayRequest setDescription(String description) { this.description = description; return this; }
    public PayRequest setPMId(String pmId) { this.pmId = pmId; return this; }
    public String getOrderId() { return orderId; }
}

// Stand-in for the Payssion SDK's PayResponse (not served here): what its screen returns.
package com.payssion.android.sdk.model;

import java.io.Serializable;

public class PayResponse implements Serializable {
    private final String transactionId, orderId, pmId;
    private final int state;

    public PayResponse(String transactionId, String orderId, String pmId, int state) {
        this.transactionId = transactionId;
        this.orderId = orderId;
        this.pmId = pmId;
        this.state = state;
    }

    public String getTransactionId() { return transactionId; }
    public String getOrderId() { return orderId; }
    public String getPMId() { return pmId; }
    public int getState() { return state; }
}

// Stand-in for the Payssion SDK's PayssionResponse (not served here).
package com.payssion.android.sdk.model;

public class PayssionResponse {
    public boolean isSuccess() { return true; }
}

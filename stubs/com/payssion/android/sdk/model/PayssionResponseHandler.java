// Stand-in for the Payssion SDK's PayssionResponseHandler (not served here).
package com.payssion.android.sdk.model;

public abstract class PayssionResponseHandler {
    public abstract void onStart();
    public abstract void onSuccess(PayssionResponse response);
    public abstract void onError(int errorCode, String message, Throwable throwable);
    public abstract void onFinish();
}

// Stand-in for the Payssion SDK's order query (not served here): no transaction has been paid, so
// every order reads as unpaid (state 0).
package com.payssion.android.sdk;

import android.os.Handler;
import android.os.Looper;

import com.payssion.android.sdk.model.GetDetailRequest;
import com.payssion.android.sdk.model.GetDetailResponse;
import com.payssion.android.sdk.model.PayssionResponseHandler;

public final class Payssion {
    private Payssion() {}

    public static void getDetail(GetDetailRequest request, final PayssionResponseHandler handler) {
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.onStart();
            handler.onSuccess(new GetDetailResponse(0));
            handler.onFinish();
        });
    }
}

// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk, not served here). The cashier answers
// "cancelled" (6001) unless a test's own call (payNextOrder) has set the next order to paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean payNext;

    /** Test hook: the next pay() call answers paid. */
    public static void payNextOrder() { payNext = true; }

    public PayTask(Activity activity) {}

    /**
     * Ignores both arguments and answers at once, unlike Alipay's SDK, which opens its cashier
     * before answering.
     */
    public String pay(String orderInfo, boolean showLoading) {
        boolean paid = payNext;
        payNext = false;
        return paid ? "resultStatus={9000};memo={};result={}" : "resultStatus={6001};memo={cancelled};result={}";
    }
}

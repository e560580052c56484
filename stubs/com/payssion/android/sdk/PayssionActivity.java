// Stand-in for the Payssion SDK's payment screen (com.payssion.android.sdk, not served here): the
// payer leaves without paying, so it finishes at once with the SDK's "cancelled" result (771).
package com.payssion.android.sdk;

import android.app.Activity;
import android.os.Bundle;

public class PayssionActivity extends Activity {
    public static final int RESULT_CANCELED = 771;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}

// Stand-in for the ads SDK's AdsManager (lib.ads.sdk, not served here): there are no ads, so no
// ad is ever shown and a launch intent is left to the activity's own handling.
package lib.ads.sdk.core;

import android.app.Activity;
import android.content.Intent;

public final class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    private AdsManager() {
    }

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public static void handleIntent(Activity activity, Intent intent, Class<?> launcher) {
    }
}

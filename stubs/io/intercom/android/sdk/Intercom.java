// Stand-in for the Intercom messenger SDK (not served here): it keeps the registered user and
// opens no messenger; the app's help links still work through their URLs.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    private static Intercom client;

    private Registration user;

    private Intercom() {
    }

    /**
     * The API key and app id are ignored here; Intercom's own initialize sets up its SDK with
     * them.
     */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) client = new Intercom();
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
    }

    public void displayMessageComposer() {
    }
}

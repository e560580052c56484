// The VPN service's interface to the app's activities (ProxyService's binder).
package world.letsgo.booster.android.aidl;

import world.letsgo.booster.android.aidl.IProxyServiceCallback;

interface IProxyService {
    int getState();
    void registerCallback(IProxyServiceCallback cb);
    void unregisterCallback(IProxyServiceCallback cb);
    void start(boolean isSmart, String address, String gid, String rid, String hostname, String path, String country, String lineVersion, boolean isUpdate);
    void stop();
    void setLogLevel(int level);
}

// Events the VPN service reports to a registered activity.
package world.letsgo.booster.android.aidl;

oneway interface IProxyServiceCallback {
    void stateChanged(int stateCode);
    void trafficUpdated(long upSpeed, long downSpeed, long upTotal, long downTotal);
    void log(String content);
    void saveNodeList(String nodeList);
    void onDealFailed(String status, String params);
    void onDealSucceed(String status, String params);
    void startProxyResult(boolean forceStart, boolean lastHandlerResult, String params, String error);
}

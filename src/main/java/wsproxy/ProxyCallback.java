/*
 * Every event arrives as strings, except the traffic update, which carries upload and download
 * amounts and their totals as four longs.
 */
package wsproxy;

/**
 * Implemented by the app: receives the engine's state, node list, traffic and deal events.
 */
public interface ProxyCallback {
    public void onStateChanged(String state, String detail);
    public void onNodeChanged(String node);
    public void onTrafficUpdated(long upload, long download, long uploadTotal, long downloadTotal);
    public void onDealSucceed(String protocol, String detail);
    public void onDealFailed(String protocol, String detail);
}

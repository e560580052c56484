// Stand-in for the app's backend server, which cannot be had here: the in-memory backend that the
// falconapi stand-in (ApiAgent.callApi) answers from, and that the VPN engine stand-in asks whether
// an account may connect.
package falconapi;

public final class Backend {
    private static Backend instance;

    public static synchronized Backend getInstance() {
        if (instance == null) instance = new Backend();
        return instance;
    }

    /**
     * Whether the account of the device (gid, rid) may connect now: 0 when it may, 101 when the
     * device or account is unknown, 102 when the account has no paid time left.
     */
    public int connectStatus(String gid, String rid) {
        throw new UnsupportedOperationException("the backend stand-in is not written yet");
    }
}

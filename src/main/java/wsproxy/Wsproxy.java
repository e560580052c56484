/*
 * Entry point for the native library. Its static block sets up Seq and then the native side, and
 * each handle class calls the empty touch method from its own static block so that this setup has
 * run before any native call. The class also holds state, protocol, log-level and address
 * constants, paired get/set accessors for named error values, the factories newFalcon and
 * newFalconContext, and nested proxy classes that let Java hold native implementations of the
 * callback interfaces.
 */
package wsproxy;

import go.Seq;

public abstract class Wsproxy {
    /**
     * Strings that arrive from native code are separate objects, so match them against these
     * constants with equals, not ==.
     */
    public static final String DealStateConnect = "connect";
    public static final String DealStateDisconnect = "disconnect";
    public static final String DealStateInConnection = "in-connection";
    public static final long FakeAddrTestPort = 17883L;
    public static final String FakeAddressPrex = "26.26.26";
    public static final long FakeAddressRange = 50L;
    public static final String FalconSDKVersion = "2.0.6";
    /**
     * Log levels rise from Trace 0 to Error 4 but are declared out of numeric order; they are
     * longs to match the setLogLevel parameters.
     */
    public static final long LogLevelDebug = 1L;
    public static final long LogLevelError = 4L;
    public static final long LogLevelInfo = 2L;
    public static final long LogLevelTrace = 0L;
    public static final long LogLevelWarn = 3L;
    /**
     * Plain protocol-name strings, the same type as the protocol parameter of onDealSucceed and
     * onDealFailed.
     */
    public static final String ProtocolDNS = "dns";
    public static final String ProtocolINF = "inf";
    public static final String ProtocolTCP = "tcp";
    public static final String StateConnected = "connected";
    public static final String StateConnecting = "connecting";
    public static final String StateDisconnected = "disconnected";
    public static final String StateDisconnecting = "disconnecting";
    /**
     * The value is the literal idel, so matching must use that exact string.
     */
    public static final String StateIDEL = "idel";
    public static final String TunFakeDNS = "26.26.26.53";

    static {
        // Seq.touch runs first so that Seq's own setup is finished before _init makes the first
        // native call.
        Seq.touch();
        _init();
    }

    public static native void _init();

    /**
     * Error values come in get/set pairs, one pair per name. All of them are static and native, so
     * they act on state shared across the process rather than on any one Falcon instance.
     */
    public static native Exception getErrDNSChanClosed();

    public static native Exception getErrDNSChanFull();

    public static native Exception getErrDNSFail();

    public static native Exception getErrDNSTimeout();

    public static native Exception getErrDNSUnique();

    public static native Exception getErrDnsInUpdating();

    public static native Exception getErrDnsRepSt();

    public static native Exception getErrDnsUpdateLater();

    public static native Exception getErrEmptyQuestion();

    public static native Exception getErrHTTP301();

    public static native Exception getErrHTTP400();

    public static native Exception getErrHTTP401();

    public static native Exception getErrHTTP402();

    public static native Exception getErrHTTP403();

    public static native Exception getErrHTTP404();

    public static native Exception getErrHTTP408();

    public static native Exception getErrHTTP500();

    public static native Exception getErrHTTP502();

    public static native Exception getErrHTTP504();

    public static native Exception getErrHTTP506();

    public static native Exception getErrHTTP599();

    public static native Exception getErrINFDownload();

    public static native Exception getErrINFNoAvailableServer();

    public static native Exception getErrINFProtocol();

    public static native Exception getErrINFTimeout();

    public static native Exception getErrINFWebSocket();

    public static native Exception getErrReDNSRequest();

    public static native Exception getErrTunStartFailed();

    /**
     * Read and written through the native side, unlike the TunFakeDNS constant, which is fixed at
     * compile time.
     */
    public static native String getTunFakeAddress();

    /**
     * Takes the same five arguments as Falcon's public constructor.
     */
    public static native Falcon newFalcon(Protector protector, ProxyCallback callback, TunController controller, CacheOP cacheOp, String config);

    public static native FalconContext newFalconContext();

    public static native void setErrDNSChanClosed(Exception error);

    public static native void setErrDNSChanFull(Exception error);

    public static native void setErrDNSFail(Exception error);

    public static native void setErrDNSTimeout(Exception error);

    public static native void setErrDNSUnique(Exception error);

    public static native void setErrDnsInUpdating(Exception error);

    public static native void setErrDnsRepSt(Exception error);

    public static native void setErrDnsUpdateLater(Exception error);

    public static native void setErrEmptyQuestion(Exception error);

    public static native void setErrHTTP301(Exception error);

    public static native void setErrHTTP400(Exception error);

    public static native void setErrHTTP401(Exception error);

    public static native void setErrHTTP402(Exception error);

    public static native void setErrHTTP403(Exception error);

    public static native void setErrHTTP404(Exception error);

    public static native void setErrHTTP408(Exception error);

    public static native void setErrHTTP500(Exception error);

    public static native void setErrHTTP502(Exception error);

    public static native void setErrHTTP504(Exception error);

    public static native void setErrHTTP506(Exception error);

    public static native void setErrHTTP599(Exception error);

    public static native void setErrINFDownload(Exception error);

    public static native void setErrINFNoAvailableServer(Exception error);

    public static native void setErrINFProtocol(Exception error);

    public static native void setErrINFTimeout(Exception error);

    public static native void setErrINFWebSocket(Exception error);

    public static native void setErrReDNSRequest(Exception error);

    public static native void setErrTunStartFailed(Exception error);

    public static native void setTunFakeAddress(String address);

    /**
     * Empty; its only effect is that any call first triggers this class's static initializer, so
     * Seq and _init have already run.
     */
    public static void touch() {
    }

    /**
     * Java-side handle for a native CacheOP implementation; calls made through the interface go to
     * native code using refnum.
     */
    public static final class proxyCacheOP implements Seq.Proxy, CacheOP {
        public final int refnum;

        /**
         * Registers the proxy with Seq under the given reference number, in the same way as the
         * handle classes.
         */
        public proxyCacheOP(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        /**
         * Raises the Go reference count and returns the same number, so one proxy can be handed to
         * native code more than once.
         */
        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native void saveCache(String key, byte[] data);

        @Override
        public native byte[] readCache(String key);
    }

    /**
     * Lets native code supply a CrashOP; callback passes the message across to that
     * implementation.
     */
    public static final class proxyCrashOP implements Seq.Proxy, CrashOP {
        public final int refnum;

        public proxyCrashOP(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native void callback(String message);
    }

    /**
     * write returns a long count and may throw, so a native write error reaches Java as an
     * exception.
     */
    public static final class proxyLogger implements Seq.Proxy, Logger {
        public final int refnum;

        public proxyLogger(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native long write(byte[] data) throws Exception;
    }

    /**
     * protectFd takes a raw int file descriptor and returns a boolean; localAddr returns a string.
     */
    public static final class proxyProtector implements Seq.Proxy, Protector {
        public final int refnum;

        public proxyProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native boolean protectFd(int fd);

        @Override
        public native String localAddr();
    }

    /**
     * Five callbacks cover state changes, node changes, traffic counters and per-protocol deal
     * results, and each is delivered to the native implementation.
     */
    public static final class proxyProxyCallback implements Seq.Proxy, ProxyCallback {
        public final int refnum;

        public proxyProxyCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native void onStateChanged(String state, String detail);

        @Override
        public native void onNodeChanged(String node);

        /**
         * Four longs: upload and download, followed by their running totals.
         */
        @Override
        public native void onTrafficUpdated(long upload, long download, long uploadTotal, long downloadTotal);

        @Override
        public native void onDealSucceed(String protocol, String detail);

        @Override
        public native void onDealFailed(String protocol, String detail);
    }

    /**
     * read takes a long size and returns bytes, while write receives the length separately from
     * the byte array.
     */
    public static final class proxyTunController implements Seq.Proxy, TunController {
        public final int refnum;

        public proxyTunController(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native boolean start(String address, String dns);

        @Override
        public native boolean stop();

        @Override
        public native byte[] read(long size);

        @Override
        public native void write(byte[] data, long length);

        /**
         * Returns the descriptor as a long, wider than the int descriptor that protectFd takes.
         */
        @Override
        public native long getAndroidTunFD();
    }
}

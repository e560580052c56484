// Stand-in for the native VPN engine behind the wsproxy bindings (a gomobile library, absent here):
// a plain engine and device stand-in, run by Robolectric in place of Falcon's natives
// (src/test/resources/robolectric.properties). It connects nowhere: it reads the config it is
// given, asks the backend stand-in whether the account may connect, takes a node of the chosen
// country, opens the tun through the app's TunController and reports through the app's callbacks.
package shadows.engine;

import falconapi.Backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import wsproxy.CacheOP;
import wsproxy.CrashOP;
import wsproxy.Falcon;
import wsproxy.Logger;
import wsproxy.Protector;
import wsproxy.ProxyCallback;
import wsproxy.TunController;
import wsproxy.Wsproxy;

@Implements(value = Falcon.class, isInAndroidSdk = false)
public class ShadowFalcon {
    /** The engine's error code when the chosen country has no node. */
    static final int ERRNO_NO_NODE = 107;
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};

    private static final Map<Integer, Engine> engines = new HashMap<>();
    private static int nextRefnum = 1;

    @RealObject private Falcon real;

    private static final class Engine {
        final ProxyCallback callback;
        final TunController tun;
        Logger logger;
        CrashOP crashCallback;
        long logLevel = Wsproxy.LogLevelInfo;
        String state = Wsproxy.StateIDEL;
        String config;
        String address;
        String linkInfo = "";
        long upTotal;
        long downTotal;

        Engine(ProxyCallback callback, TunController tun) {
            this.callback = callback;
            this.tun = tun;
        }

        void log(long level, String line) {
            if (logger == null || level < logLevel) return;
            try {
                logger.write((LEVELS[(int) level] + " " + line).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }

        void setState(String next) {
            String old = state;
            state = next;
            log(Wsproxy.LogLevelInfo, "state " + old + " -> " + next);
            callback.onStateChanged(next, old);
        }

        void fail(int errno) throws Exception {
            log(Wsproxy.LogLevelWarn, "connect refused, errno " + errno);
            callback.onDealFailed(Wsproxy.DealStateConnect, new JSONObject().put("errno", errno).toString());
        }

        /** Reports the link to the node (a [country, ip] pair) and the bytes the exchange took. */
        void connected(String[] node, String request) throws Exception {
            JSONObject info = new JSONObject()
                    .put("location", new JSONObject()
                            .put("country", Locale.getDefault().getCountry().toLowerCase(Locale.ROOT))
                            .put("ip", address))
                    .put("remote", new JSONObject().put("country", node[0]).put("ip", node[1]));
            linkInfo = info.toString();
            log(Wsproxy.LogLevelInfo, "linked to " + node[1] + " (" + node[0] + ")");
            callback.onDealSucceed(Wsproxy.DealStateConnect, linkInfo);
            upTotal += request.length();
            downTotal += linkInfo.length();
            callback.onTrafficUpdated(request.length(), linkInfo.length(), upTotal, downTotal);
        }
    }

    @Implementation
    protected static synchronized int __NewFalcon(Protector protector, ProxyCallback callback, TunController controller, CacheOP cacheOp, String config) {
        // Unlike the gomobile binding, whose native __NewFalcon makes a Go object and returns that
        // object's refnum, this shadow makes no Go object: it hands out numbers counting up from 1
        // and keeps an Engine under each one. Because reset sets the counter back to 1, the same
        // refnums come up again in each test.
        int refnum = nextRefnum++;
        engines.put(refnum, new Engine(callback, controller));
        return refnum;
    }

    @Implementation
    protected boolean start(String config) throws Exception {
        Engine e = engine();
        JSONObject c = new JSONObject(config);
        e.config = config;
        e.log(Wsproxy.LogLevelTrace, "start " + config);
        JSONArray dns = c.getJSONObject("client").optJSONArray("dns");
        e.log(Wsproxy.LogLevelDebug, dns != null && dns.length() > 0 ? "smart: local dns " + dns : "global: all dns through the node");
        e.setState(Wsproxy.StateConnecting);
        JSONObject account = c.getJSONObject("account");
        int errno = Backend.getInstance().connectStatus(account.optString("gid"), account.optString("rid"));
        String[] node = errno == 0 ? pickNode(c) : null;
        if (errno == 0 && node == null) errno = ERRNO_NO_NODE;
        if (errno != 0) {
            e.fail(errno);
            e.setState(Wsproxy.StateDisconnected);
            return false;
        }
        e.address = Wsproxy.FakeAddressPrex + ".2";
        if (!e.tun.start(e.address, Wsproxy.TunFakeDNS) || e.tun.getAndroidTunFD() < 0) {
            e.log(Wsproxy.LogLevelError, "tun start failed");
            e.setState(Wsproxy.StateDisconnected);
            throw new Exception("Tun start failed");
        }
        e.setState(Wsproxy.StateConnected);
        e.connected(node, account.toString());
        return true;
    }

    @Implementation
    protected boolean updateConfig(String config) throws Exception {
        Engine e = engine();
        e.log(Wsproxy.LogLevelTrace, "update " + config);
        if (!Wsproxy.StateConnected.equals(e.state)) return false;
        e.config = config;
        String[] node = pickNode(new JSONObject(config));
        if (node == null) {
            e.fail(ERRNO_NO_NODE);
            return false;
        }
        e.connected(node, config);
        return true;
    }

    @Implementation
    protected void stop() {
        Engine e = engine();
        if (!Wsproxy.StateConnected.equals(e.state) && !Wsproxy.StateConnecting.equals(e.state)) return;
        e.setState(Wsproxy.StateDisconnecting);
        e.tun.stop();
        e.linkInfo = "";
        e.setState(Wsproxy.StateDisconnected);
    }

    @Implementation
    protected String getState() {
        return engine().state;
    }

    @Implementation
    protected String getLinkInfo() {
        return engine().linkInfo;
    }

    @Implementation
    protected void setLogLevel(long level) {
        if (level >= Wsproxy.LogLevelTrace && level <= Wsproxy.LogLevelError) engine().logLevel = level;
    }

    @Implementation
    protected void setLogger(Logger logger) {
        engine().logger = logger;
    }

    @Implementation
    protected void setCrashCallback(CrashOP callback) {
        engine().crashCallback = callback;
    }

    /** The config last given to start or taken by updateConfig, for tests. */
    public String config() {
        return engine().config;
    }

    /** The level below which log lines are dropped, for tests. */
    public long logLevel() {
        return engine().logLevel;
    }

    /** A [country, ip] node of server.nodes.country, or of any country for auto ("00"); null if none. */
    private static String[] pickNode(JSONObject config) throws JSONException {
        JSONObject nodes = config.getJSONObject("server").getJSONObject("nodes");
        JSONObject list = nodes.getJSONObject("list");
        String country = nodes.optString("country");
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            String cc = it.next();
            JSONArray ips = list.optJSONArray(cc);
            boolean wanted = country.isEmpty() || country.equals("00") || country.equalsIgnoreCase(cc);
            if (wanted && ips != null && ips.length() > 0) return new String[] {cc, ips.optString(0)};
        }
        return null;
    }

    private Engine engine() {
        synchronized (ShadowFalcon.class) {
            return engines.get(real.refnum);
        }
    }

    /** Forgets every engine; run after each test by {@link EngineShadowProvider}. */
    public static synchronized void reset() {
        engines.clear();
        nextRefnum = 1;
    }
}

/*
 * Binds ProxyService under Robolectric the way a client would, registers a callback that records
 * each broadcast as a short string, and then drives start, stop, log level and network changes
 * through the IProxyService binder. Every test gets a fresh binding from bind(), a paid ApiAgent
 * device, and the ShadowFalcon engine behind the service. The engine's config() and logLevel()
 * show what the service handed over. Binder calls and broadcasts settle on the main looper, so
 * each step that should produce callbacks is followed by idle() before events or the status
 * notification are checked.
 */
package world.letsgo.booster.android.proxy;

import world.letsgo.booster.android.TestSupportKt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import falconapi.ApiAgent;
import falconapi.ApiResult;
import falconapi.Backend;
import falconapi.Falconapi;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.proxy.notify.ProxyBroadcastTask;
import kotlin.jvm.internal.Ref;
import shadows.engine.ShadowFalcon;

import world.letsgo.booster.android.aidl.IProxyService;
import world.letsgo.booster.android.aidl.IProxyServiceCallback;

/** ProxyService's binder, driven as the activities drive it, with the engine stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "de-rDE")
public class ProxyServiceTest {
    /**
     * One host per country key, so the remote ip in a connect report tells which country the
     * service picked, and the config's node list can be checked for the other key.
     */
    static final String NODES = "{\"de\":[\"node-de.example\"],\"id\":[\"node-id.example\"]}";

    /**
     * Ordered log of callback traffic that tests match by position and prefix; it is cleared
     * between phases of a test.
     */
    final List<String> events = new ArrayList<>();
    IProxyService service;
    ProxyService proxy;
    ShadowFalcon engine;
    Application app;
    ApiAgent paid;

    /**
     * Only state changes, traffic (total upload only), deal reports and start results are
     * recorded; log and saveNodeList calls leave events untouched.
     */
    final IProxyServiceCallback callback = new IProxyServiceCallback.Stub() {
        @Override public void stateChanged(int code) { events.add("state " + code); }
        @Override public void trafficUpdated(long up, long down, long upTotal, long downTotal) { events.add("traffic " + upTotal); }
        @Override public void log(String content) { }
        @Override public void saveNodeList(String nodeList) { }
        @Override public void onDealFailed(String status, String params) { events.add("failed " + status + " " + params); }
        @Override public void onDealSucceed(String status, String params) { events.add("deal " + status + " " + params); }
        @Override public void startProxyResult(boolean forceStart, boolean result, String params, String error) { events.add("result " + forceStart + " " + result); }
    };

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        proxy = TestSupportKt.bindProxyService();
        engine = TestSupportKt.engineOf(proxy);
        Intent intent = new Intent(app, ProxyService.class).setAction("start");
        // The connection is delivered through the main looper; the idle() that follows lets
        // service be set before registerCallback uses it.
        app.bindService(intent, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder b) { service = IProxyService.Stub.asInterface(b); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        idle();
        service.registerCallback(callback);
        // Created after the callback is registered; making the device talks only to the backend,
        // not to the service.
        paid = device(true);
    }

    /** A device the backend stand-in knows, with 30 days paid for (paid) or none. */
    static ApiAgent device(boolean paid) throws Exception {
        // Registers a new device with POST android30/device. For a paid one it fetches a bill for
        // cid 2 and sid 1, marks that bill id paid in Backend, and only then settles it with PUT
        // on the bill's own uri.
        ApiAgent agent = Falconapi.newApiAgent("{}", null, null, null);
        call(agent, "POST", "android30/device", "{}");
        if (paid) {
            String bill = new JSONObject(call(agent, "GET", "android30/services/bill", "{\"cid\":\"2\",\"sid\":\"1\"}")).getString("billid");
            Backend.getInstance().setPaid(bill);
            call(agent, "PUT", "android30/services/bill/" + bill, "{}");
        }
        return agent;
    }

    /**
     * Turns ApiAgent's callback into a blocking call. The request JSON carries method, uri and
     * body, the callback completes the future, and get waits up to five seconds, throwing
     * TimeoutException if no answer comes, before the body text is returned.
     */
    static String call(ApiAgent agent, String method, String uri, String body) throws Exception {
        CompletableFuture<ApiResult> answer = new CompletableFuture<>();
        agent.callApi(new JSONObject().put("method", method).put("classify", "general").put("uri", uri).put("body", body).toString(), answer::complete);
        return answer.get(5, TimeUnit.SECONDS).getBody();
    }

    void start(boolean smart, ApiAgent device, String country, boolean isUpdate) throws Exception {
        // smart picks the mode whose config carries DNS servers. isUpdate marks a switch while
        // connected, and startProxyResult reports it back as forceStart: a normal start ends in
        // "result false true", a switch in "result true true".
        service.start(smart, NODES, device.getGid(), device.getRid(), "www.apple.com", "falcon", country, "v1", isUpdate);
        idle();
    }

    /**
     * Runs the tasks due on the main looper, where the service's binder work and broadcasts land.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Notification status() {
        // The status notification is looked up by id 101; it is null once the service has
        // cancelled it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    JSONObject config() throws Exception { return new JSONObject(engine.config()); }

    @Test
    public void connectsSwitchesNodeAndStops() throws Exception {
        start(true, paid, "de", false);
        // Each transition's broadcast carries its own state, though both run once connected.
        assertEquals(List.of("state 1", "state 2"), events.subList(0, 2));
        // The third event is the connect report; its payload after the prefix is JSON whose
        // location and remote fields show that country de chose node-de.example.
        JSONObject link = new JSONObject(events.get(2).substring("deal connect ".length()));
        assertEquals("de", link.getJSONObject("location").getString("country"));
        assertEquals("node-de.example", link.getJSONObject("remote").getString("ip"));
        assertTrue(events.contains("result false true"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("traffic ")));
        assertEquals("Connected", status().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, service.getState());

        // The log level reaches the engine without idling the looper.
        service.setLogLevel(0);
        assertEquals(0, engine.logLevel());
        events.clear();
        // Switching to country id while connected: the first new event already names
        // node-id.example, and the engine's config now selects country id.
        start(true, paid, "id", true);
        assertTrue(events.get(0).contains("\"ip\":\"node-id.example\""));
        assertTrue(events.contains("result true true"));
        assertEquals("id", config().getJSONObject("server").getJSONObject("nodes").getString("country"));

        events.clear();
        // Stopping reports state 3 and then state 4, and removes the status notification.
        service.stop();
        idle();
        assertEquals(List.of("state 3", "state 4"), events);
        assertNull(status());
    }

    @Test
    public void expiredAccountGetsTheExpiredCode() throws Exception {
        // An unpaid device fails: events run state 1, a failed connect whose JSON errno is 102,
        // state 4, and then a result with both flags false.
        start(true, device(false), "de", false);
        assertEquals(102, new JSONObject(events.get(1).substring("failed connect ".length())).getInt("errno"));
        assertEquals(List.of("state 1", "state 4", "result false false"), List.of(events.get(0), events.get(2), events.get(3)));
    }

    @Test
    public void configCarriesAccountNodesAndDnsByMode() throws Exception {
        // Smart mode puts the two DNS addresses into client.dns and the whole NODES map under
        // server.nodes.list. A non-smart start leaves dns empty.
        start(true, paid, "de", false);
        JSONObject config = config();
        assertEquals(paid.getRid(), config.getJSONObject("account").getString("rid"));
        assertEquals("node-id.example", config.getJSONObject("server").getJSONObject("nodes").getJSONObject("list").getJSONArray("id").get(0));
        assertEquals("[\"223.5.5.5\",\"223.6.6.6\"]", config.getJSONObject("client").getJSONArray("dns").toString());
        // No idle() after stop; the next start's idle() runs both.
        service.stop();
        start(false, paid, "de", false);
        assertEquals(0, config().getJSONObject("client").getJSONArray("dns").length());
    }

    @Test
    public void networkChangeReappliesTheConfigWhileConnected() throws Exception {
        start(true, paid, "de", false);
        events.clear();
        // A connectivity broadcast while connected makes a fresh connect report the first event.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(events.get(0).startsWith("deal connect "));
    }

    @Test
    public void reportsWithoutLocationOrResultStillReachClients() throws Exception {
        // Both reports run before any start and without location or result data, yet the client
        // still gets the disconnect report with its {} params and a false, false result. A later
        // start still succeeds.
        proxy.onDealSucceed("disconnect", "{}");
        idle();
        new ProxyBroadcastTask(proxy, false, new Ref.ObjectRef<>(), new Ref.ObjectRef<>(), new Ref.ObjectRef<>()).run();
        start(true, paid, "de", false);
        assertEquals(List.of("deal disconnect {}", "result false false"), events.subList(0, 2));
        assertTrue(events.contains("result false true"));
    }

    @Test
    public void statusFollowsTheLinkWithNoScreenBound() throws Exception {
        // With no callback registered, the foreground notification still tracks the link: it is
        // set on connect and gone after stop.
        service.unregisterCallback(callback);
        start(true, paid, "de", false);
        assertTrue(shadowOf(proxy).getLastForegroundNotification() != null);
        service.stop();
        idle();
        assertNull(status());
    }

    @Test
    public void cacheReadsBackTheBytesSaved() throws Exception {
        // The prefix {"nodes":" is 10 bytes, plus 1013 bytes of a, gives 1023, so the two-byte é
        // spans offsets 1023 and 1024. readCache must return it byte for byte.
        byte[] saved = ("{\"nodes\":\"" + "a".repeat(1013) + "é\"}").getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/nodes.cache")) { out.write(saved); }
        assertArrayEquals(saved, proxy.readCache("nodes.cache"));
    }

    @Test
    public void destroyStopsTheAliveTimer() {
        proxy.onDestroy();
        // After onDestroy the private timer must be cancelled, and Timer.schedule on a cancelled
        // timer throws IllegalStateException.
        Timer timer = ReflectionHelpers.getField(proxy, "timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 0));
    }
}

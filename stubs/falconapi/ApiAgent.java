// Stand-in for falconapi.ApiAgent of the backend client library (a native binding, absent). There is
// no network here: each request envelope {"method","classify","uri","body"} is answered in process
// by the in-memory Backend, on the agent's own thread, through the caller's AsyncCallback. The agent
// keeps the device's ids (gid/rid): from its storage, else from its config, then from any answer that
// hands out new ones, and writes them back to its storage.
package falconapi;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiAgent {
    private final Logger logger;
    private final PersistentStorageOP storage;
    private final CrashCb crashCb;
    private final String clientVersion;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "falconapi");
        t.setDaemon(true);
        return t;
    });
    private String gid = "0";
    private String rid = "0";
    private JSONObject hostnames = new JSONObject();

    ApiAgent(String config, Logger logger, PersistentStorageOP storage, CrashCb crashCb) {
        this.logger = logger;
        this.storage = storage;
        this.crashCb = crashCb;
        JSONObject conf = parse(config);
        JSONObject client = conf.optJSONObject("client");
        clientVersion = client == null ? "" : client.optString("version");
        // The stored ids are the newest (an answer may have changed them since the config was made).
        byte[] saved = storage != null && storage.isExist() ? storage.read() : null;
        JSONObject ids = saved == null ? conf.optJSONObject("user") : parse(new String(saved, StandardCharsets.UTF_8));
        if (ids != null) takeIds(ids);
    }

    public synchronized String getGid() { return gid; }

    public synchronized String getRid() { return rid; }

    /** Takes the host groups ({"hostnames":{"init":{"hostname","ips"},...}}); returns how many. */
    public synchronized long warmAPI(String hosts) {
        JSONObject groups = parse(hosts).optJSONObject("hostnames");
        if (groups != null) hostnames = groups;
        log("warmAPI " + hostnames.length() + " host groups");
        return hostnames.length();
    }

    /** Returns at once; the answer comes later, on the agent's thread, through cb. */
    public ApiResult callApi(String request, AsyncCallback cb) {
        final JSONObject req = parse(request);
        worker.execute(() -> {
            String sentGid, sentRid;
            synchronized (this) {
                sentGid = gid;
                sentRid = rid;
            }
            ApiResult result = Backend.getInstance().answer(sentGid, sentRid, clientVersion,
                    req.optString("method"), req.optString("classify"), req.optString("uri"),
                    parse(req.optString("body", "{}")));
            log(req.optString("method") + " " + req.optString("uri") + " -> " + result);
            takeIds(parse(result.getBody()));
            try {
                cb.callback(result);
            } catch (RuntimeException e) {
                if (crashCb != null) crashCb.callback("callback failed: " + e);
                throw e;
            }
        });
        return new ApiResult(true, 0, "", null, null);
    }

    /** Adopts ids that an answer or a config hands out ({"gid","rid"} both present) and stores them. */
    private synchronized void takeIds(JSONObject json) {
        String newGid = json.optString("gid", null);
        String newRid = json.optString("rid", null);
        if (newGid == null || newRid == null) return;
        gid = newGid;
        rid = newRid;
        if (storage != null) {
            try {
                storage.write(new JSONObject().put("gid", gid).put("rid", rid).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ignored) {
            }
        }
    }

    private void log(String line) {
        if (logger != null) logger.write(line.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
}

// Stand-in for the app's backend server, which cannot be had here: the in-memory backend that the
// falconapi stand-in (ApiAgent.callApi) answers from, and that the VPN engine stand-in asks whether
// an account may connect. It does the server's work: devices (gid) and their accounts (rid), user
// names and passwords, referrers, the node list (loopback addresses only), upgrade info, pay
// services, bills and cards. Paid time is added only when a bill (or a Google purchase) that a
// payment stand-in marked paid (setPaid, on a test's own call) is confirmed; nothing is free.
// Like a server it keeps its data between runs when the system property backend.data names a file
// (the start driver sets it); tests keep it in memory.
package falconapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Backend implements Serializable {
    /** Answer statuses (body "status"); 101 and 102 are also connectStatus's answers. */
    static final int UNKNOWN = 101, NO_PAID_TIME = 102, DEVICE_LIMIT = 103, OWN_ID = 104,
            WRONG_LOGIN = 105, NAME_TAKEN = 106, NOT_PAID = 107, NOT_FOUND = 108, BAD_PARAMS = 109,
            CHANGED = 110;
    static final int MAX_DEVICES = 5;
    static final String NODES_VERSION = "1";
    /** Node list: country code, then addresses (loopback range only). */
    static final String[][] NODES = {
            {"us", "127.0.10.1", "127.0.10.2"}, {"jp", "127.0.20.1"}, {"de", "127.0.30.1"},
            {"sg", "127.0.40.1"}, {"uk", "127.0.50.1"}};
    /** Pay channels: cid, ucid, name. */
    static final String[][] CHANNELS = {
            {"1", "googleplay", "Google Play"}, {"2", "alipay", "Alipay"}, {"3", "wechat", "WeChat Pay"},
            {"4", "stripe", "Card"}, {"5", "webmoney", "WebMoney"}};
    /** Plans: sid, level, days, total price (USD). */
    static final Object[][] PLANS = {
            {1, "standard", 30, 4.99}, {2, "standard", 90, 12.99}, {3, "standard", 365, 39.99},
            {11, "platinum", 30, 7.99}, {12, "platinum", 90, 19.99}, {13, "platinum", 365, 59.99}};

    private static Backend instance;

    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Bill> bills = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Set<String> credited = new HashSet<>();
    private long nextId = 10001;
    /** The published version's upgrade info, as JSON text. */
    private String upgrade;

    static final class Device implements Serializable {
        long gid, rid;
        String androidId, alias, brand, type;
        final List<String> logs = new ArrayList<>();
    }

    static final class Account implements Serializable {
        long rid, edate, inviter, invitedAt, givenHours;
        String username, password, plan = "";
        boolean purchased;
        transient Map<String, JSONObject> cards = new LinkedHashMap<>();

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(new JSONArray(cards.values()).toString());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            cards = new LinkedHashMap<>();
            try {
                JSONArray list = new JSONArray((String) in.readObject());
                for (int i = 0; i < list.length(); i++) cards.put(list.getJSONObject(i).getString("card_id"), list.getJSONObject(i));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    static final class Bill implements Serializable {
        String id;
        long rid;
        Object[] plan;
    }

    public static synchronized Backend getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Backend load() {
        Path file = dataFile();
        if (file != null && Files.isRegularFile(file)) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                return (Backend) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // An unreadable file is a fresh server.
            }
        }
        return new Backend();
    }

    private void save() {
        Path file = dataFile();
        if (file == null) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(this);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot keep the backend's data in " + file, e);
        }
    }

    private static Path dataFile() {
        String name = System.getProperty("backend.data");
        return name == null ? null : Paths.get(name);
    }

    /**
     * Whether the account of the device (gid, rid) may connect now: 0 when it may, 101 when the
     * device or account is unknown, 102 when the account has no paid time left.
     */
    public synchronized int connectStatus(String gid, String rid) {
        Device d = devices.get(toLong(gid));
        if (d == null || d.rid != toLong(rid)) return UNKNOWN;
        return accounts.get(d.rid).edate > now() ? 0 : NO_PAID_TIME;
    }

    /** The payment stand-ins' report that a bill id (or a Google purchase token) has been paid. */
    public synchronized void setPaid(String billIdOrPurchaseToken) {
        paid.add(billIdOrPurchaseToken);
        save();
    }

    /** Publishes a newer app version (on a test's own call); until then the upgrade check finds none. */
    public synchronized void publishVersion(String version, String title, String desc, String url) throws JSONException {
        upgrade = new JSONObject().put("version", version).put("title", title).put("desc", desc).put("url", url)
                .put("md5", "").put("size", 0).toString();
        save();
    }

    synchronized ApiResult answer(String gid, String rid, String clientVersion, String method,
                                  String classify, String uri, JSONObject body) {
        ApiResult result = answerRequest(gid, rid, clientVersion, method, uri, body);
        save();
        return result;
    }

    private ApiResult answerRequest(String gid, String rid, String clientVersion, String method,
                                    String uri, JSONObject body) {
        try {
            String path = uri.split("\\?")[0];
            String route = method + " " + path;
            if (route.equals("POST android30/device")) return bindDevice(toLong(gid), body);
            Device d = devices.get(toLong(gid));
            if (d == null) return ok(error(UNKNOWN, "Unknown device"));
            if (d.rid != toLong(rid)) {
                return new ApiResult(false, 409, ids(new JSONObject().put("status", CHANGED), d).toString(),
                        "changed", "changed");
            }
            Account a = accounts.get(d.rid);
            switch (route) {
                case "GET android30/device": return ok(accountInfo(d, a));
                case "GET android30/user/devices": return ok(deviceList(a));
                case "POST android30/user/devices": return bindAccount(d, body);
                case "POST android30/user": return register(d, a, body);
                case "GET android30/user":
                    return ok(a.username == null ? error(NOT_FOUND, "No registered account")
                            : new JSONObject().put("password", a.password));
                case "PUT android30/user":
                    if (body.optString("password").isEmpty()) return ok(error(BAD_PARAMS, "Empty password"));
                    a.password = body.optString("password");
                    return ok(new JSONObject());
                case "GET android30/device/promotion": return ok(promotion(a));
                case "POST android30/app/log":
                    d.logs.add(body.optString("log"));
                    return ok(new JSONObject());
                case "GET android30/nodes": return nodes(body);
                case "GET android30/app/upgrade":
                    JSONObject info = upgrade == null ? null : new JSONObject(upgrade);
                    return ok(info == null || info.optString("version").equals(clientVersion)
                            ? error(NOT_FOUND, "You have the latest version") : info);
                case "GET android30/services": return ok(services(a));
                case "GET android30/services/bill": return newBill(a, body);
                case "PUT android30/services/bill/google": return confirmGoogle(a, body);
                case "POST android30/services/cards": return addCard(a, body);
                default:
            }
            String tail = path.substring(path.lastIndexOf('/') + 1);
            if (route.startsWith("DELETE android30/user/devices/")) return removeDevice(a, toLong(tail));
            if (route.startsWith("POST android30/device/inviter/")) return inviter(a, toLong(tail));
            if (route.startsWith("PUT android30/services/bill/")) return confirmBill(a, tail);
            if (route.startsWith("DELETE android30/services/cards/")) {
                return ok(a.cards.remove(tail) == null ? error(NOT_FOUND, "Unknown card") : new JSONObject());
            }
            return new ApiResult(false, 404, new JSONObject().put("error", "Not found: " + route).toString(),
                    "server", "404");
        } catch (JSONException e) {
            return new ApiResult(false, 500, "", "server", e.getMessage());
        }
    }

    private ApiResult bindDevice(long gid, JSONObject body) throws JSONException {
        Device d = devices.get(gid);
        String androidId = body.optString("android_id");
        if (d == null && !androidId.isEmpty()) {
            for (Device x : devices.values()) if (androidId.equals(x.androidId)) d = x;
        }
        int status = 1;
        if (d == null) {
            status = 0;
            d = new Device();
            d.gid = nextId++;
            d.androidId = androidId;
            d.rid = newAccount().rid;
            devices.put(d.gid, d);
        }
        d.alias = body.optString("alias");
        d.brand = body.optString("brand");
        d.type = body.optString("type");
        Account a = accounts.get(d.rid);
        String tip = status == 0 ? "Welcome! Invite your friends: you get 20% of the time they buy." : "";
        return ok(ids(new JSONObject().put("status", status).put("error", tip), d)
                .put("username", a.username == null ? "" : a.username)
                .put("edate", a.edate).put("level", level(a)));
    }

    private ApiResult register(Device d, Account a, JSONObject body) throws JSONException {
        String name = body.optString("username"), password = body.optString("password");
        if (name.isEmpty() || password.isEmpty()) return ok(error(BAD_PARAMS, "Enter a user name and a password"));
        if (findAccount(name) != null) return ok(error(NAME_TAKEN, "This user name is already taken"));
        if (a.username != null) {
            a = newAccount();
            d.rid = a.rid;
        }
        a.username = name;
        a.password = password;
        return ok(ids(new JSONObject().put("username", name), d));
    }

    private ApiResult bindAccount(Device d, JSONObject body) throws JSONException {
        Account a = findAccount(body.optString("username"));
        if (a == null || !a.password.equals(body.optString("password"))) {
            return ok(error(WRONG_LOGIN, "Wrong user name or password"));
        }
        if (d.rid != a.rid && devicesOf(a).size() >= MAX_DEVICES) {
            return ok(error(DEVICE_LIMIT, "This account already has " + MAX_DEVICES + " devices"));
        }
        d.rid = a.rid;
        return ok(ids(new JSONObject().put("username", a.username), d));
    }

    private ApiResult removeDevice(Account a, long gid) throws JSONException {
        Device d = devices.get(gid);
        if (d == null || d.rid != a.rid) return ok(error(NOT_FOUND, "Unknown device"));
        d.rid = newAccount().rid;
        return ok(deviceList(a));
    }

    private ApiResult inviter(Account a, long code) throws JSONException {
        if (!accounts.containsKey(code)) return ok(error(UNKNOWN, "Unknown referrer ID"));
        if (code == a.rid) return ok(error(OWN_ID, "This is your own referrer ID"));
        if (a.inviter != 0) return ok(error(1, "A referrer is already set").put("edate", a.edate));
        a.inviter = code;
        a.invitedAt = now();
        return ok(new JSONObject().put("error", "Your inviter ID is accepted. Your inviter gets 20% of the time you buy.")
                .put("edate", a.edate));
    }

    /** The account's invitees, each with the hours its purchases gave this account, and a share text. */
    private JSONObject promotion(Account a) throws JSONException {
        JSONArray referrers = new JSONArray();
        long hours = 0;
        for (Account x : accounts.values()) {
            if (x.inviter != a.rid) continue;
            hours += x.givenHours;
            referrers.put(new JSONObject().put("user", x.username == null ? String.valueOf(x.rid) : x.username)
                    .put("hours", x.givenHours).put("timestamp", x.invitedAt));
        }
        return new JSONObject().put("code", String.valueOf(a.rid)).put("invitees", referrers.length())
                .put("hours", hours).put("referrers", referrers)
                .put("share_msg", "Get a fast VPN: install the app and enter my inviter ID " + a.rid + ".");
    }

    private ApiResult nodes(JSONObject body) throws JSONException {
        if (NODES_VERSION.equals(body.optString("version", null))) {
            return new ApiResult(true, 304, "", null, "304");
        }
        JSONArray list = new JSONArray();
        for (String[] country : NODES) {
            for (int i = 1; i < country.length; i++) {
                list.put(new JSONObject().put("ip", country[i]).put("country", country[0]));
            }
        }
        return ok(new JSONObject().put("version", NODES_VERSION).put("list", list));
    }

    private JSONObject services(Account a) throws JSONException {
        JSONArray channels = new JSONArray();
        for (String[] c : CHANNELS) {
            JSONObject channel = new JSONObject().put("cid", Integer.parseInt(c[0])).put("ucid", c[1])
                    .put("name", c[2]);
            for (String level : new String[]{"standard", "platinum"}) {
                JSONArray items = new JSONArray();
                double monthly = 0;
                for (Object[] p : PLANS) {
                    if (!p[1].equals(level)) continue;
                    double total = (Double) p[3];
                    if ((Integer) p[2] == 30) monthly = total;
                    items.put(new JSONObject().put("sid", p[0]).put("day", p[2]).put("total_prices", total)
                            .put("price", Math.round(total * 100 / (Integer) p[2]) / 100.0)
                            .put("subscription", new JSONArray()));
                }
                channel.put(level, new JSONObject().put("price", monthly).put("items", items));
            }
            if (c[1].equals("stripe")) channel.put("card_list", new JSONArray(a.cards.values()));
            channels.put(channel);
        }
        return new JSONObject().put("version", "1").put("currency", "USD").put("default_day", 30)
                .put("channels", channels);
    }

    private ApiResult newBill(Account a, JSONObject body) throws JSONException {
        String cid = body.optString("cid");
        String[] channel = null;
        for (String[] c : CHANNELS) if (c[0].equals(cid)) channel = c;
        Object[] plan = plan(body.optString("sid"));
        if (channel == null || plan == null) return ok(error(NOT_FOUND, "Unknown channel or plan"));
        JSONObject ext = body.optJSONObject("extension");
        JSONObject extension = null;
        if (ext != null) {
            if (!a.cards.containsKey(ext.optString("card_id"))) return ok(error(NOT_FOUND, "Unknown card"));
            extension = new JSONObject().put("card_id", ext.optString("card_id")).put("source", ext.optString("card_id"))
                    .put("publish_key", "pk_local").put("client_secret", "pi_B" + nextId + "_secret");
        } else if (channel[1].equals("webmoney")) {
            extension = new JSONObject().put("api_key", "").put("secret_key", "").put("production", false)
                    .put("currency", "USD").put("amount", plan[3]).put("description", plan[1] + " " + plan[2] + " days")
                    .put("pm_id", channel[1]);
        }
        Bill bill = new Bill();
        bill.id = "B" + nextId++;
        bill.rid = a.rid;
        bill.plan = plan;
        bills.put(bill.id, bill);
        return ok(new JSONObject().put("billid", bill.id).put("callback", "").put("appid", "")
                .put("name", a.username == null ? "" : a.username).put("edate", a.edate).put("level", level(a))
                .put("extension", extension == null ? JSONObject.NULL : extension));
    }

    private ApiResult confirmBill(Account a, String billId) throws JSONException {
        Bill bill = bills.get(billId);
        if (bill == null || bill.rid != a.rid) return ok(error(NOT_FOUND, "Unknown bill"));
        if (!paid.contains(billId)) return ok(error(NOT_PAID, "The payment has not been received"));
        if (credited.add(billId)) credit(a, bill.plan);
        return ok(new JSONObject().put("level", level(a)).put("edate", a.edate));
    }

    private ApiResult confirmGoogle(Account a, JSONObject body) throws JSONException {
        JSONObject purchase = body.optJSONObject("purchase_data");
        Object[] plan = purchase == null ? null : plan(purchase.optString("productId"));
        String token = purchase == null ? "" : purchase.optString("purchaseToken");
        if (plan == null) return ok(error(NOT_FOUND, "Unknown product"));
        if (!paid.contains(token)) return ok(error(NOT_PAID, "The payment has not been received"));
        if (!credited.add(token)) return ok(error(1, "This purchase is already credited"));
        credit(a, plan);
        return ok(new JSONObject().put("level", level(a)).put("edate", a.edate));
    }

    private ApiResult addCard(Account a, JSONObject body) throws JSONException {
        String token = body.optString("token");
        if (token.length() < 4) return ok(error(BAD_PARAMS, "No card token"));
        JSONObject card = new JSONObject().put("card_id", "card_" + nextId++).put("brand", "card")
                .put("last4", token.substring(token.length() - 4)).put("card_status", "active");
        a.cards.put(card.getString("card_id"), card);
        return ok(new JSONObject(card.toString()));
    }

    private void credit(Account a, Object[] plan) {
        a.edate = Math.max(a.edate, now()) + (Integer) plan[2] * 86400L;
        a.plan = (String) plan[1];
        a.purchased = true;
        Account inviter = accounts.get(a.inviter);
        if (inviter != null) {
            // The inviter gets 20% of the bought time.
            long hours = (Integer) plan[2] * 24L / 5;
            a.givenHours += hours;
            inviter.edate = Math.max(inviter.edate, now()) + hours * 3600;
            if (inviter.plan.isEmpty()) inviter.plan = "standard";
        }
    }

    private JSONObject accountInfo(Device d, Account a) throws JSONException {
        return ids(new JSONObject(), d).put("name", a.username == null ? "" : a.username)
                .put("edate", a.edate).put("level", level(a))
                .put("previous_level", a.plan.equals("platinum") ? 3 : a.plan.equals("standard") ? 2 : 0)
                .put("purchased", a.purchased).put("domain", new JSONObject().put("help", "help.example"));
    }

    private JSONObject deviceList(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : devicesOf(a)) {
            list.put(new JSONObject().put("device_id", String.valueOf(d.gid)).put("alias", d.alias)
                    .put("brand", d.brand).put("type", d.type).put("system", "android"));
        }
        return new JSONObject().put("username", a.username == null ? "" : a.username)
                .put("level", level(a)).put("edate", a.edate).put("devices", list);
    }

    private List<Device> devicesOf(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) if (d.rid == a.rid) list.add(d);
        return list;
    }

    private Account findAccount(String name) {
        for (Account a : accounts.values()) {
            if (a.username != null && a.username.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return a;
        }
        return null;
    }

    /** A new account has no paid time: edate 0, level "expired". */
    private Account newAccount() {
        Account a = new Account();
        a.rid = nextId++;
        accounts.put(a.rid, a);
        return a;
    }

    private static Object[] plan(String sid) {
        for (Object[] p : PLANS) if (String.valueOf(p[0]).equals(sid)) return p;
        return null;
    }

    private static String level(Account a) {
        return a.edate > now() ? a.plan : "expired";
    }

    private static JSONObject ids(JSONObject json, Device d) throws JSONException {
        return json.put("gid", String.valueOf(d.gid)).put("rid", String.valueOf(d.rid));
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error", message);
    }

    private static ApiResult ok(JSONObject body) {
        return new ApiResult(true, 200, body.toString(), null, null);
    }

    private static long toLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

/*
 * Stand-in for the app's web service (tools/Data.kt), written from the app's callers: a small
 * working server on a loopback port that keeps the warehouses, applies, plans and drum labels of
 * a seed file (wasteserver-seed.json) in memory and applies each operation to them.
 *
 * Protocol (tools/Net.kt getPut): POST http://127.0.0.1:PORT/webservice/interface/NAME, the body
 * is the URL-encoded JSON argument text; the reply is {"success":"true"|"false","message":…,"data":…}.
 *
 * Run by itself: java -cp <gson.jar>:target/test-classes wasteserver.WasteServer PORT [seed.json]
 */
package wasteserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WasteServer {
    private final JsonObject seed;
    private final Map<String, JsonObject> labels = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer http;
    private int serial = 0;

    public WasteServer(Reader seedFile) {
        seed = JsonParser.parseReader(seedFile).getAsJsonObject();
        String now = now();
        for (JsonElement e : seed.getAsJsonArray("labels")) {
            JsonObject l = e.getAsJsonObject();
            l.addProperty("updateTime", now);
            labels.put(l.get("qrCode").getAsString(), l);
        }
        for (JsonElement e : seed.getAsJsonArray("transferApplies")) e.getAsJsonObject().addProperty("updateTime", now);
        for (JsonElement e : seed.getAsJsonArray("outwardPlans")) {
            JsonObject p = e.getAsJsonObject();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, p.get("outwardDays").getAsInt());
            p.addProperty("outwardDate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
            p.addProperty("updateTime", now);
        }
    }

    /** The seed file that ships beside this class. */
    public WasteServer() {
        this(new InputStreamReader(WasteServer.class.getResourceAsStream("/wasteserver-seed.json"), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        WasteServer s = args.length > 1
                ? new WasteServer(Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8))
                : new WasteServer();
        s.start(port);
        System.out.println("web service stand-in: http://127.0.0.1:" + s.port() + "/webservice/interface/");
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public WasteServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/webservice/interface/", this::handle);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/webservice/interface/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A label as the server holds it, for checks. */
    public synchronized JsonObject label(String code) {
        return labels.get(code);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/webservice/interface/".length());
        JsonObject reply;
        try (InputStream in = ex.getRequestBody()) {
            String body = URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            reply = call(name, body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
        } catch (Exception e) {
            reply = fail("请求错误：" + e);
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized JsonObject call(String name, JsonObject a) {
        if (name.equals("login")) return login(a);
        String token = s(a, "token");
        boolean cacheCall = name.equals("sync") || name.equals("version") || name.equals("repository")
                || name.equals("transferApply") || name.equals("outwardPlan") || name.equals("getLabels");
        if (!tokens.containsKey(token) && !(cacheCall && token.equals(seed.get("syncToken").getAsString())))
            return fail("未登录或登录已过期");
        switch (name) {
            case "sync": {
                JsonObject d = new JsonObject();
                d.addProperty("dateTime", now());
                d.add("sync", seed.get("sync"));
                return ok(d);
            }
            case "version": return ok(seed.get("version"));
            case "repository": {
                JsonArray r = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("repositories")) {
                    JsonObject o = e.getAsJsonObject();
                    if (s(a, "enterpriseId").isEmpty() || s(a, "enterpriseId").equals(s(o, "enterpriseId"))) r.add(o);
                }
                return ok(r);
            }
            case "transferApply": return ok(changedAfter(seed.getAsJsonArray("transferApplies"), s(a, "updateTime")));
            case "outwardPlan": return ok(changedAfter(seed.getAsJsonArray("outwardPlans"), s(a, "updateTime")));
            case "getLabels": {
                List<JsonObject> changed = new ArrayList<>();
                for (JsonObject l : labels.values()) if (s(l, "updateTime").compareTo(s(a, "updateTime")) >= 0) changed.add(l);
                changed.sort((x, y) -> s(x, "updateTime").compareTo(s(y, "updateTime")));
                int start = Integer.parseInt(s(a, "start")), limit = Integer.parseInt(s(a, "limit"));
                JsonArray page = new JsonArray();
                for (int i = start; i < Math.min(changed.size(), start + limit); i++) page.add(changed.get(i));
                return ok(page);
            }
            case "queryLabel": {
                JsonObject l = labels.get(s(a, "label"));
                return l == null ? fail("无此条码") : ok(l);
            }
            case "getWasteName": {
                JsonArray r = new JsonArray();
                for (JsonObject w : wastes(s(a, "enterpriseId"))) {
                    JsonObject o = new JsonObject();
                    o.add("wasteCode", w.get("wasteCode"));
                    o.add("wasteName", w.get("wasteName"));
                    r.add(o);
                }
                return ok(r);
            }
            case "rfid": return rfid(a);
            case "printLabel": return printLabel(a, tokens.get(token));
            default: return change(name, a);
        }
    }

    private JsonObject login(JsonObject a) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (s(u, "username").equals(s(a, "username"))) {
                if (!s(u, "password").equals(s(a, "password"))) return fail("密码错误");
                String token = UUID.randomUUID().toString();
                tokens.put(token, s(u, "username"));
                JsonObject r = ok(new JsonPrimitive(token));
                r.addProperty("enterpriseId", s(u, "enterpriseId"));
                return r;
            }
        }
        return fail("用户不存在");
    }

    private JsonObject rfid(JsonObject a) {
        String e1 = null, e2 = null;
        for (JsonElement e : seed.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            if (s(b, "rfid").equals(s(a, "rfid1"))) e1 = s(b, "enterpriseId");
            if (s(b, "rfid").equals(s(a, "rfid2"))) e2 = s(b, "enterpriseId");
        }
        if (e1 == null || e2 == null) return fail("工牌未登记");
        if (s(a, "rfid1").equals(s(a, "rfid2"))) return fail("请刷两张不同的工牌");
        if (!e1.equals(e2)) return fail("两张工牌不属于同一单位");
        return ok(new JsonPrimitive(e1));
    }

    private JsonObject printLabel(JsonObject a, String user) {
        JsonObject waste = null;
        for (JsonObject w : wastes(s(a, "enterpriseId")))
            if (s(w, "wasteCode").equals(s(a, "wasteCode")) && s(w, "wasteName").equals(s(a, "wasteName"))) waste = w;
        if (waste == null) return fail("无此危废");
        JsonObject ent = enterprise(s(a, "enterpriseId"));
        JsonArray infos = new JsonArray();
        int n = Integer.parseInt(s(a, "printNumber"));
        for (int i = 0; i < n; i++) {
            String code;
            do {
                code = "LB" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++serial);
            } while (labels.containsKey(code));
            JsonObject l = new JsonObject();
            l.addProperty("qrCode", code);
            for (String k : new String[]{"wasteName", "wasteCode", "packageType", "component", "dangerous", "measures", "wac"})
                l.add(k, waste.get(k));
            l.addProperty("labelStatus", "未产生");
            stamp(l);
            labels.put(code, l);
            JsonObject info = new JsonObject();
            info.addProperty("brCode", code);
            for (String k : new String[]{"wasteName", "wasteCode", "component", "para1", "para2", "para3", "para4", "para5", "para6", "para7", "para8"})
                info.add(k, waste.get(k));
            for (String k : new String[]{"enterpriseName", "address", "linkMan", "tel"}) info.add(k, ent.get(k));
            info.addProperty("createBy", user);
            infos.add(info);
        }
        return ok(infos);
    }

    /** The state changes: each code is checked by the app's own rules before anything changes. */
    private JsonObject change(String name, JsonObject a) {
        List<String> codes = new ArrayList<>();
        Map<String, String> weights = new HashMap<>();
        if (a.has("labels")) for (JsonElement e : a.getAsJsonArray("labels")) {
            if (e.isJsonObject()) {
                codes.add(s(e.getAsJsonObject(), "label"));
                weights.put(s(e.getAsJsonObject(), "label"), s(e.getAsJsonObject(), "weight"));
            } else codes.add(e.getAsString());
        }
        String rule;
        switch (name) {
            case "generate": rule = "gene"; break;
            case "ruku": rule = "ruku"; break;
            case "cuku": case "batchCuku": case "changeRepo": rule = "chuku"; break;
            case "cancelCuku": rule = "cancel"; break;
            case "mergeLabel": rule = "mergeOld"; break;
            case "replaceLabel": rule = "replaceOld"; codes.add(s(a, "replaceLabel")); break;
            default: return fail("未知接口：" + name);
        }
        if (codes.isEmpty()) return fail("没有标签");
        for (String c : codes) {
            String info = check(c, rule);
            if (!info.isEmpty()) return fail(c + "：" + info);
        }
        if (name.equals("mergeLabel") || name.equals("replaceLabel")) {
            String info = check(s(a, "label"), name.equals("mergeLabel") ? "mergeNew" : "replaceNew");
            if (!info.isEmpty()) return fail(s(a, "label") + "：" + info);
        }
        String person = s(a, "person"), number = String.format("%06d", ++serial);
        JsonArray changed = new JsonArray();
        JsonObject replaced = name.equals("replaceLabel") ? labels.get(s(a, "replaceLabel")).deepCopy() : null;
        for (String c : codes) {
            JsonObject l = labels.get(c);
            switch (name) {
                case "generate":
                    l.addProperty("isChansheng", 1);
                    l.addProperty("weight", weights.get(c));
                    l.addProperty("changshengNumber", "CS" + number);
                    l.addProperty("changshengDate", s(a, "generateDate"));
                    l.addProperty("changshengPerson", person);
                    l.addProperty("changshengWeight", weights.get(c));
                    l.addProperty("labelStatus", "已产生");
                    break;
                case "ruku":
                    l.addProperty("isRuku", 1);
                    l.addProperty("repositoryName", s(a, "repositoryName"));
                    l.addProperty("applyNumber", s(a, "applyNumber"));
                    l.addProperty("rukuNumber", "RK" + number);
                    l.addProperty("rukuDate", s(a, "rukuDate"));
                    l.addProperty("rukuPerson", s(a, "rukuPerson"));
                    l.addProperty("labelStatus", "已入库");
                    break;
                case "cuku": case "batchCuku":
                    String out = name.equals("cuku") && !s(a, "outwardNumber").isEmpty() ? s(a, "outwardNumber") : "CK" + number;
                    l.addProperty("isCuku", 1);
                    l.addProperty("cukuNumber", out);
                    l.addProperty("chukuNumber", out);
                    l.addProperty("cukuDate", s(a, "cukuDate"));
                    l.addProperty("cukuPerson", s(a, "cukuPerson"));
                    l.addProperty("chukuWeight", name.equals("cuku") ? weights.get(c) : s(a, "weight"));
                    l.addProperty("labelStatus", "已出库");
                    break;
                case "cancelCuku":
                    l.addProperty("isCuku", 0);
                    for (String k : new String[]{"cukuNumber", "chukuNumber", "cukuDate", "cukuPerson", "chukuWeight"}) l.addProperty(k, "");
                    l.addProperty("labelStatus", "已入库");
                    break;
                case "changeRepo":
                    l.addProperty("repositoryName", s(a, "repo"));
                    break;
                case "mergeLabel":
                    l.addProperty("isMerge", 1);
                    l.addProperty("labelStatus", "已合并");
                    break;
                case "replaceLabel":
                    l.addProperty("isBaofei", 1);
                    l.addProperty("labelStatus", "已报废");
                    break;
            }
            stamp(l);
            changed.add(l);
        }
        if (name.equals("mergeLabel")) {
            JsonObject first = labels.get(codes.get(0)), n = labels.get(s(a, "label"));
            double sum = 0;
            for (String c : codes) sum += parse(s(labels.get(c), "weight"));
            for (String k : new String[]{"wasteName", "wasteCode", "packageType", "component", "dangerous", "measures", "wac", "apparatusInfo", "productionLink", "repositoryName", "rukuNumber", "rukuDate", "rukuPerson"})
                n.add(k, first.get(k));
            n.addProperty("weight", String.valueOf(sum));
            n.addProperty("isRuku", 1);
            n.addProperty("labelStatus", "已入库");
            stamp(n);
            changed.add(n);
        } else if (name.equals("replaceLabel")) {
            replaced.addProperty("qrCode", s(a, "label"));
            stamp(replaced);
            labels.put(s(a, "label"), replaced);
            changed.add(replaced);
        }
        return ok(changed);
    }

    /** Mirrors model/Label.kt checkLabel_*: later failing conditions overwrite earlier ones. */
    private String check(String code, String rule) {
        JsonObject l = labels.get(code);
        if (l == null) return "无此条码";
        int merge = i(l, "isMerge"), baofei = i(l, "isBaofei"), ruku = i(l, "isRuku"), cuku = i(l, "isCuku"), chan = i(l, "isChansheng");
        String info = "";
        switch (rule) {
            case "ruku":
                if (merge == 1) info = "此条码被合并";
                if (baofei == 1) info = "此条码已报废";
                if (ruku == 1) info = cuku == 1 ? "已出库" : "已入库";
                if (chan != 1) info = "未产生";
                break;
            case "chuku":
                if (ruku == 0) info = "未入库";
                if (ruku == 1 && cuku == 1) info = "已出库";
                if (merge == 1) info = "此条码被合并";
                if (baofei == 1) info = "此条码已报废";
                break;
            case "cancel":
                if (merge == 1) info = "此条码被合并";
                if (baofei == 1) info = "此条码已报废";
                if (ruku == 0) info = "未入库";
                if (cuku == 0) info = "未出库";
                break;
            case "mergeOld":
                if (merge == 1) info = "此条码被合并";
                if (ruku == 0) info = "未入库的标签不能合并";
                if (baofei == 1) info = "此条码已报废";
                if (ruku == 1 && cuku == 1) info = "已出库的标签不能合并";
                break;
            case "mergeNew":
                if (merge == 1) info = "此条码被合并";
                if (baofei == 1) info = "此条码已报废";
                if (cuku == 1) info = "已出库";
                if (chan != 1) info = "未产生";
                break;
            case "replaceOld":
                if (baofei == 1) info = "此条码已报废";
                break;
            case "replaceNew":
                if (merge == 1) info = "不是一个新条码";
                if (baofei == 1) info = "此条码已报废";
                if (ruku == 1) info = "不是一个新条码";
                break;
        }
        return info;
    }

    private List<JsonObject> wastes(String enterpriseId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("wastes"))
            if (s(e.getAsJsonObject(), "enterpriseId").equals(enterpriseId)) r.add(e.getAsJsonObject());
        return r;
    }

    private JsonObject enterprise(String id) {
        for (JsonElement e : seed.getAsJsonArray("enterprises"))
            if (s(e.getAsJsonObject(), "enterpriseId").equals(id)) return e.getAsJsonObject();
        return new JsonObject();
    }

    private static JsonArray changedAfter(JsonArray all, String updateTime) {
        JsonArray r = new JsonArray();
        for (JsonElement e : all) if (s(e.getAsJsonObject(), "updateTime").compareTo(updateTime) >= 0) r.add(e);
        return r;
    }

    private static void stamp(JsonObject l) {
        l.addProperty("updateTime", now());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static double parse(String v) {
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int i(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("success", "true");
        r.addProperty("message", "");
        r.add("data", data);
        return r;
    }

    private static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", "false");
        r.addProperty("message", message);
        r.addProperty("data", "");
        return r;
    }
}

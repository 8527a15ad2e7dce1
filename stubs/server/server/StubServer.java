package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN for the app vendor's server (the one MyProfile.APIHOST names), which can't be had here.
 * Plain Java on com.sun.net.httpserver, loopback only, everything in memory: accounts with passwords
 * and session ids, bound bags, scenes, settings, uploaded photos. Sending an SMS is an outside
 * service: verification codes are printed to stdout instead and kept for lastCode(mobile).
 *
 * Requests: POST, form-encoded (as HttpRequestApi sends them, body "s=SESSION&k=v..."), a JSON object
 * body, or multipart/form-data (/fileupload); query parameters count too. A nested object (the
 * Lock.onLock "network") may come as a JSON string. A value "null" counts as absent.
 * Replies: {"data": ...}. An error is {"data":{"errorCode":n,"errorMsg":"..."},"errorCode":n,"errorMsg":"..."},
 * so callers that read data (flag true) and callers that read the whole reply (flag false) both see it.
 * Codes: 1001 session refused, 1002 wrong account or password, 1003 mobile already registered,
 * 1004 wrong verification code, 1005 bag bound to another account, 1006 not found, 1007 bad request,
 * 1008 duplicate scene.
 * Other requests: /user.login {account|mobile, password}; /user.register {mobile, password, code,
 * name, and optionally name2, mobile2, safeLevel, tag+location("lat,lon")+locationName (echoed once as
 * TAG/LOCATION/LOCATION_NAME so User.login saves that scene)}; both take an optional bag to bind
 * {address, bagName, spec}, echoed as BINDID/BINDNAME/SPEC while not yet bound to the account.
 * /user.updateUser takes changeUser (JSON: name, name2, mobile2, deviceId, mobile + code, password +
 * oldPassword); /User.updateUser the same keys as plain fields. /fileupload needs the session as
 * field or query "s"; the photo is then served at LOGO_HREF + USERID + ".jpg".
 *
 * /Lock.onLock, the scene decision, from the request's own fields (latitude, longitude, network
 * {wifi, bSsid}, safeLevel, isIndoor, time "HH:mm", unLockTime, tag, locationName, runType):
 * - The current scene is this account's scene with the same wifi (bssid), else its nearest scene within
 *   50 m (a scene of wifi type 9 "only wifi" matches by wifi alone).
 * - Inside a scheduled unlock time (unLockTime holds "HH:mm-HH:mm" ranges; a lone "HH:mm" counts for
 *   30 minutes) -> unlock. At a scene marked safe (ISSAFE 1) -> unlock. At an unsafe scene -> lock.
 * - No scene: safeLevel 1 (cautious) -> lock, 3 (relaxed) -> unlock, 2 -> lock unless indoor (isIndoor 1).
 * Reply data (the decision; the app hands it to the registered LockerCallback):
 *   lock      true = lock, false = unlock. Absent on an error reply and for runType "get": no decision.
 *   isSafe    1 when the place counts as safe, else 0.
 *   result    the text for the tip line and the log.
 *   scene     the current scene (OUID, NAME, TAG, WIFI, WIFITYPE, LATITUDE, LONGITUDE, ISSAFE, MOVETYPE,
 *             LOCATIONOUID, UPDATETIME, SAFETY, RISK) or, with none, the place (NAME, TAG, LATITUDE,
 *             LONGITUDE) for a new scene; plus isWarring (1 at a scene marked unsafe, else 0) and
 *             DESC (定时开锁, 场景开锁, 场景上锁, 自动开锁 or 自动上锁).
 *   canClick  true when the entry can open the scene editor (a scene or a known place).
 *   uuid      a new id for the log entry.   runType   the request's runType.
 * runType "get" (SceneActivity's cloud safety) decides nothing and answers {isSafe, scene:{p, total,
 * validNum}, runType}: total = every account's scenes at the place (same rule), p = percent marked
 * safe, validNum = VALID_NUM, the count from which the data is enough; isSafe = the account's own
 * mark, else the majority once enough, else the safeLevel rule above.
 * While deciding, the place is stored as the last location (DEVICELOCATION "lat,lon~time") of the
 * account's current bag (the deviceId of /user.updateUser).
 */
public class StubServer implements HttpHandler {
    public static final int VALID_NUM = 3;
    private static final Object NO_PATH = new Object();
    private static final Pattern TIMES = Pattern.compile("(\\d{1,2}):(\\d{2})(?:\\s*[-~至到]\\s*(\\d{1,2}):(\\d{2}))?");

    private final HttpServer http;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();    // by mobile
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();       // by session id
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();  // by DEVICEID
    private final List<Map<String, Object>> scenes = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();                       // mobile -> code
    private final Map<String, byte[]> photos = new HashMap<>();                      // USERID -> image
    private final Random random = new Random();
    private int nextId = 10000;

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts on the port the system property obdenor.apihost already names, else a free one, and sets
     * the property. MyProfile reads it once, so every test class that reaches the server starts it this
     * way (and stops it after).
     */
    public static StubServer startForApp() {
        String host = System.getProperty("obdenor.apihost", "");
        StubServer s = start(host.startsWith("http://127.0.0.1:") ? Integer.parseInt(host.substring(17)) : 0);
        System.setProperty("obdenor.apihost", s.getBaseUrl());
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    /** The last verification code sent to mobile and not yet used, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** Registers an account as /user.register does (without the code); returns the user map with ID. */
    public synchronized Map<String, Object> register(String mobile, String password, String name) {
        return signUp(map("mobile", mobile, "password", password, "name", name));
    }

    /** Runs an endpoint in-process; params as the app sends them (session under "s"). Null: no such path. */
    public synchronized Map<String, Object> call(String path, Map<String, ?> params) {
        Map<String, Object> p = new HashMap<>(params);
        try {
            Object data = run(path, p);
            return data == NO_PATH ? null : map("data", data);
        } catch (RuntimeException x) {
            Refused e = x instanceof Refused ? (Refused) x : new Refused(1007, "请求有误：" + x);
            Map<String, Object> err = map("errorCode", e.code, "errorMsg", e.getMessage());
            Map<String, Object> reply = new LinkedHashMap<>(err);
            reply.put("data", err);
            return reply;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes(), out;
        String path = ex.getRequestURI().getPath(), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (path.startsWith("/icon/photo/")) {
            synchronized (this) {
                out = photos.get(path.substring(12).replace(".jpg", ""));
            }
        } else {
            Map<String, Object> p = new HashMap<>();
            form(p, ex.getRequestURI().getRawQuery());
            String text = new String(body, UTF_8).trim();
            if (type.startsWith("multipart/")) {
                multipart(p, body, type);
            } else if (text.startsWith("{")) {
                p.putAll(JSON.parseObject(text));
            } else {
                form(p, text);
            }
            Map<String, Object> reply = call(path, p);
            out = reply == null ? null : JSON.toJSONString(reply, SerializerFeature.BrowserCompatible).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private Object run(String path, Map<String, Object> p) {
        switch (path) {
            case "/user.login": {
                Map<String, Object> u = users.get(str(p, "account", "mobile"));
                if (u == null || !u.get("PASSWORD").equals(str(p, "password"))) throw new Refused(1002, "账号或密码错误");
                return offerBag(view(u, newSession(u)), u, p);
            }
            case "/user.register":
                checkCode(str(p, "mobile"), str(p, "code"));
                return signUp(p);
            case "/user.getSession":
                return view(user(p), str(p, "s", "sid"));
            case "/user.sendVerification": {
                String mobile = str(p, "mobile");
                if (mobile == null || !mobile.matches("\\d{11}")) throw new Refused(1007, "手机号格式不正确");
                if ("true".equals(str(p, "isRegister")) && users.containsKey(mobile)) throw new Refused(1003, "该手机号已注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("[server stand-in] SMS to " + mobile + ": verification code " + code);
                return true;
            }
            case "/user.updateUser":
            case "/User.updateUser":
                return updateUser(user(p), p);
            case "/user.bind":
            case "/User.bindDevice":
                return bind(user(p), p);
            case "/user.canBind": {
                Map<String, Object> u = optionalUser(p), d = devices.get(str(p, "id"));
                boolean own = d != null && u != null && u.get("USERID").equals(d.get("OWNER"));
                if (own && str(p, "location") != null) d.put("DEVICELOCATION", str(p, "location") + "~" + now());
                return d == null || own;
            }
            case "/User.getBindDevice": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> d : bags(user(p))) {
                    if (str(p, "id") == null || d.get("DEVICEID").equals(str(p, "id"))) list.add(d);
                }
                return list;
            }
            case "/User.unBind": {
                Map<String, Object> u = user(p), d = ownBag(u, str(p, "id"));
                devices.remove(d.get("DEVICEID"));
                if (d.get("DEVICEID").equals(u.get("DEVICEID"))) u.remove("DEVICEID");
                return true;
            }
            case "/Device.getDeviceInfo": {
                Map<String, Object> u = optionalUser(p), d = devices.get(str(p, "address"));
                String state = d == null ? "未绑定，可添加到您的账户" : u != null && u.get("USERID").equals(d.get("OWNER")) ? "已绑定到您的账户" : "已被绑定";
                return map("title", str(p, "name") == null ? "ZUIPRO" : str(p, "name"), "value", "地址 " + str(p, "address") + "，" + state);
            }
            case "/Device.getDeviceDetail": {
                Map<String, Object> d = ownBag(user(p), str(p, "address"));
                String loc = (String) d.get("DEVICELOCATION");
                return Arrays.asList(map("title", "地址", "value", d.get("DEVICEID"), "key", "address"),
                        map("title", "绑定时间", "value", d.get("BINDTIME"), "key", "bindTime"),
                        map("title", "最后位置", "value", loc == null ? "暂无" : loc.replace('~', ' '), "key", "location"));
            }
            case "/user.getSettings": {
                Map<String, Object> u = user(p);
                return Arrays.asList(map("USERID", u.get("USERID"), "SETTINGS", u.get("SETTINGS")));
            }
            case "/user.saveSettings": {
                Map<String, Object> u = user(p);
                String settings = str(p, "settings");
                try {
                    JSON.parseObject(settings.replaceAll("(^')|('$)", "")).size();
                } catch (RuntimeException e) {
                    throw new Refused(1007, "设置格式错误");
                }
                u.put("SETTINGS", settings);
                return now();
            }
            case "/user.saveScenario":
                return saveScene(user(p), p);
            case "/user.updateScenario": {
                Map<String, Object> sc = ownScene(user(p), str(p, "ouid"));
                if (str(p, "isSafe") != null) sc.put("ISSAFE", num(p.get("isSafe"), 0));
                if (str(p, "tag") != null) sc.put("TAG", str(p, "tag"));
                if (str(p, "moveType") != null) sc.put("MOVETYPE", num(p.get("moveType"), 0));
                sc.put("UPDATETIME", now());
                return sceneView(sc);
            }
            case "/user.deleteScenario":
                scenes.remove(ownScene(user(p), str(p, "ouid")));
                return true;
            case "/fileupload": {
                Map<String, Object> u = user(p);
                byte[] file = (byte[]) p.get("file");
                if (file == null || file.length == 0) throw new Refused(1007, "没有收到文件");
                photos.put((String) u.get("USERID"), file);
                return map("success", true, "uuid", str(p, "qquuid"), "name", str(p, "qqfilename", "filename"), "size", file.length);
            }
            case "/Lock.onLock":
                return onLock(user(p), p);
            default:
                return NO_PATH;
        }
    }

    private Map<String, Object> signUp(Map<String, Object> p) {
        String mobile = str(p, "mobile"), password = str(p, "password");
        if (mobile == null || password == null) throw new Refused(1007, "请输入手机号和密码");
        if (users.containsKey(mobile)) throw new Refused(1003, "该手机号已注册");
        String name = str(p, "name");
        Map<String, Object> u = map("USERID", String.valueOf(++nextId), "NAME", name == null ? "用户" + mobile.substring(Math.max(0, mobile.length() - 4)) : name,
                "MOBILE", mobile, "ACCOUNT", mobile, "PASSWORD", password, "POINT", 0, "NAME2", str(p, "name2"), "MOBILE2", str(p, "mobile2"));
        users.put(mobile, u);
        Map<String, Object> view = view(u, newSession(u));
        view.put("SHOW_TIP", 1);
        view.put("SAFELEVEL", num(p.get("safeLevel"), 2));
        if (str(p, "tag") != null) {
            view.putAll(map("TAG", str(p, "tag"), "LOCATION", str(p, "location"), "LOCATION_NAME", str(p, "locationName")));
        }
        return offerBag(view, u, p);
    }

    private String newSession(Map<String, Object> u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u);
        return sid;
    }

    /** The user map User.login reads. */
    private Map<String, Object> view(Map<String, Object> u, String sid) {
        Map<String, Object> v = map("ID", sid);
        for (String k : new String[]{"USERID", "NAME", "MOBILE", "ACCOUNT", "POINT", "NAME2", "MOBILE2"}) {
            if (u.get(k) != null) v.put(k, u.get(k));
        }
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> sc : scenes) {
            if (sc.get("USERID").equals(u.get("USERID"))) own.add(sceneView(sc));
        }
        v.put("BINDLIST", bags(u));
        v.put("SCENARIOLIST", own);
        return v;
    }

    private Map<String, Object> offerBag(Map<String, Object> view, Map<String, Object> u, Map<String, Object> p) {
        Map<String, Object> d = devices.get(str(p, "address"));
        if (str(p, "address") != null && d == null) {
            view.putAll(map("BINDID", str(p, "address"), "BINDNAME", str(p, "bagName") == null ? "ZUIPRO" : str(p, "bagName"), "SPEC", str(p, "spec")));
        }
        return view;
    }

    private Map<String, Object> user(Map<String, Object> p) {
        Map<String, Object> u = optionalUser(p);
        if (u == null) throw new Refused(1001, "登录已失效，请重新登录");
        return u;
    }

    private Map<String, Object> optionalUser(Map<String, Object> p) {
        String sid = str(p, "s", "sid");
        return sid == null ? null : sessions.get(sid);
    }

    private void checkCode(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) throw new Refused(1004, "验证码输入错误");
        codes.remove(mobile);
    }

    private Object updateUser(Map<String, Object> u, Map<String, Object> p) {
        Map<String, Object> c = str(p, "changeUser") != null ? JSON.parseObject(str(p, "changeUser")) : p;
        String mobile = str(c, "mobile"), password = str(c, "password"), deviceId = str(c, "deviceId");
        if (mobile != null && !mobile.equals(u.get("MOBILE"))) {
            if (users.containsKey(mobile)) throw new Refused(1003, "该手机号已注册");
            checkCode(mobile, str(p, "code"));
            users.remove(u.get("MOBILE"));
            u.put("MOBILE", mobile);
            u.put("ACCOUNT", mobile);
            users.put(mobile, u);
        }
        if (password != null) {
            if (!u.get("PASSWORD").equals(str(c, "oldPassword"))) throw new Refused(1002, "原密码错误");
            u.put("PASSWORD", password);
        }
        if (deviceId != null) u.put("DEVICEID", ownBag(u, deviceId).get("DEVICEID"));
        for (String k : new String[]{"name", "name2", "mobile2"}) {
            if (str(c, k) != null) u.put(k.toUpperCase(), str(c, k));
        }
        return true;
    }

    private Object bind(Map<String, Object> u, Map<String, Object> p) {
        String id = str(p, "id", "BINDID", "DEVICEID"), name = str(p, "name", "BINDNAME", "DEVICENAME");
        if (id == null) throw new Refused(1007, "缺少设备地址");
        Map<String, Object> d = devices.get(id);
        if (d != null && !u.get("USERID").equals(d.get("OWNER"))) throw new Refused(1005, "该设备已被其他账户绑定");
        if (d == null) devices.put(id, d = map("DEVICEID", id, "OWNER", u.get("USERID"), "BINDTIME", now()));
        d.put("DEVICENAME", name == null ? "ZUIPRO" : name);
        String description = str(p, "DEVICEDESCRIPTION"), spec = str(p, "spec", "DEVICESPEC", "SPEC");
        if (description != null || d.get("DEVICEDESCRIPTION") == null) d.put("DEVICEDESCRIPTION", description == null ? d.get("DEVICENAME") : description);
        if (spec != null) d.put("DEVICESPEC", spec);
        return bagView(d);
    }

    private List<Map<String, Object>> bags(Map<String, Object> u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> d : devices.values()) {
            if (u.get("USERID").equals(d.get("OWNER"))) list.add(bagView(d));
        }
        return list;
    }

    private Map<String, Object> bagView(Map<String, Object> d) {
        Map<String, Object> v = new LinkedHashMap<>(d);
        v.remove("OWNER");
        return v;
    }

    private Map<String, Object> ownBag(Map<String, Object> u, String id) {
        Map<String, Object> d = devices.get(id);
        if (d == null || !u.get("USERID").equals(d.get("OWNER"))) throw new Refused(1006, "未找到该设备");
        return d;
    }

    private Object saveScene(Map<String, Object> u, Map<String, Object> p) {
        double lat = dbl(p.get("lat")), lon = dbl(p.get("lon"));
        String wifi = str(p, "wifi") == null ? "" : str(p, "wifi");
        for (Map<String, Object> sc : scenes) {
            if (sc.get("USERID").equals(u.get("USERID")) && wifi.equals(sc.get("WIFI")) && distance(sc, lat, lon) < 50) {
                throw new Refused(1008, "已有当前WiFi和地点的场景");
            }
        }
        String place = null;
        for (Map<String, Object> sc : scenes) {
            if (distance(sc, lat, lon) <= 50) place = (String) sc.get("LOCATIONOUID");
        }
        String tag = str(p, "tag");
        Map<String, Object> sc = map("OUID", "S" + (++nextId), "USERID", u.get("USERID"), "NAME", str(p, "name") == null ? tag : str(p, "name"),
                "TAG", tag, "CATEGORY", str(p, "category"), "WIFI", wifi, "WIFITYPE", num(p.get("wifiType"), 0), "LATITUDE", lat, "LONGITUDE", lon,
                "ISSAFE", num(p.get("isSafe"), 0), "MOVETYPE", num(p.get("moveType"), 0), "ISOUTDOOR", num(p.get("isOutdoor"), 1),
                "LOCATIONOUID", place == null ? "L" + (++nextId) : place, "UPDATETIME", now());
        scenes.add(sc);
        return sceneView(sc);
    }

    private Map<String, Object> ownScene(Map<String, Object> u, String ouid) {
        for (Map<String, Object> sc : scenes) {
            if (sc.get("OUID").equals(ouid) && sc.get("USERID").equals(u.get("USERID"))) return sc;
        }
        throw new Refused(1006, "未找到该场景");
    }

    /** A scene as the app reads it: with SAFETY and RISK, every account's safe and unsafe marks there. */
    private Map<String, Object> sceneView(Map<String, Object> sc) {
        Map<String, Object> v = new LinkedHashMap<>(sc);
        int[] marks = marks(dbl(sc.get("LATITUDE")), dbl(sc.get("LONGITUDE")), bssid((String) sc.get("WIFI")));
        v.put("SAFETY", marks[0]);
        v.put("RISK", marks[1]);
        return v;
    }

    /** The decision rule at the top of this file. */
    private Object onLock(Map<String, Object> u, Map<String, Object> p) {
        double lat = dbl(p.get("latitude")), lon = dbl(p.get("longitude"));
        Map<String, Object> net = p.get("network") instanceof Map ? (Map<String, Object>) p.get("network")
                : str(p, "network") != null && str(p, "network").startsWith("{") ? JSON.parseObject(str(p, "network")) : new HashMap<>();
        String bssid = "";
        for (String k : net.keySet()) {
            if (k.equalsIgnoreCase("bssid") && "true".equals(String.valueOf(net.get("wifi")))) bssid = String.valueOf(net.get(k));
        }
        Map<String, Object> scene = null;
        double best = 50;
        for (Map<String, Object> sc : scenes) {
            if (!sc.get("USERID").equals(u.get("USERID"))) continue;
            if (!bssid.isEmpty() && bssid.equals(bssid((String) sc.get("WIFI")))) {
                scene = sc;
                break;
            }
            if (num(sc.get("WIFITYPE"), 0) != 9 && (lat != 0 || lon != 0) && distance(sc, lat, lon) <= best) {
                best = distance(sc, lat, lon);
                scene = sc;
            }
        }
        int level = num(p.get("safeLevel"), 2);
        boolean indoor = num(p.get("isIndoor"), 0) == 1, ruleSafe = level == 3 || (level == 2 && indoor);
        String runType = str(p, "runType");
        if ("get".equals(runType)) {
            int[] marks = marks(lat, lon, bssid);
            int total = marks[0] + marks[1], pct = total > 0 ? Math.round(100f * marks[0] / total) : 0;
            int isSafe = scene != null ? num(scene.get("ISSAFE"), 0) : total >= VALID_NUM ? (pct >= 50 ? 1 : 0) : (ruleSafe ? 1 : 0);
            return map("isSafe", isSafe, "scene", map("p", pct, "total", total, "validNum", VALID_NUM), "runType", runType);
        }
        String window = unlockWindow(str(p, "unLockTime"), str(p, "time") == null ? new SimpleDateFormat("HH:mm").format(new Date()) : str(p, "time"));
        boolean lock;
        String why, desc;
        if (window != null) {
            lock = false;
            why = "定时开锁时段 " + window;
            desc = "定时开锁";
        } else if (scene != null) {
            lock = num(scene.get("ISSAFE"), 0) != 1;
            why = (lock ? "不安全场景「" : "安全场景「") + (scene.get("NAME") == null ? scene.get("TAG") : scene.get("NAME")) + "」";
            desc = lock ? "场景上锁" : "场景开锁";
        } else {
            lock = !ruleSafe;
            why = "未知场景，风险偏好" + (level == 1 ? "谨慎" : level == 3 ? "轻松" : indoor ? "一般，在室内" : "一般，在室外");
            desc = lock ? "自动上锁" : "自动开锁";
        }
        if ((lat != 0 || lon != 0) && u.get("DEVICEID") != null && devices.containsKey(u.get("DEVICEID"))) {
            devices.get(u.get("DEVICEID")).put("DEVICELOCATION", lat + "," + lon + "~" + now());
        }
        Map<String, Object> sv = scene != null ? sceneView(scene)
                : map("NAME", str(p, "locationName"), "TAG", str(p, "tag"), "LATITUDE", lat, "LONGITUDE", lon);
        sv.put("isWarring", lock && scene != null ? 1 : 0);
        sv.put("DESC", desc);
        return map("lock", lock, "isSafe", lock ? 0 : 1, "result", why + (lock ? "，已上锁" : "，保持开锁"), "scene", sv,
                "canClick", scene != null || lat != 0 || lon != 0, "uuid", UUID.randomUUID().toString(), "runType", runType);
    }

    /** The unLockTime range that holds time ("HH:mm"), or null. */
    static String unlockWindow(String unLockTime, String time) {
        if (unLockTime == null) return null;
        Matcher t = TIMES.matcher(time), m = TIMES.matcher(unLockTime);
        if (!t.find()) return null;
        int now = minutes(t, 1);
        while (m.find()) {
            int from = minutes(m, 1), to = (m.group(3) == null ? from + 30 : minutes(m, 3)) % 1440;
            if (from <= to ? now >= from && now < to : now >= from || now < to) return m.group();
        }
        return null;
    }

    private static int minutes(Matcher m, int group) {
        return Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1));
    }

    /** {safe, unsafe}: every account's marks at the place (same bssid, or within 50 m). */
    private int[] marks(double lat, double lon, String bssid) {
        int[] marks = new int[2];
        for (Map<String, Object> sc : scenes) {
            if ((!bssid.isEmpty() && bssid.equals(bssid((String) sc.get("WIFI")))) || ((lat != 0 || lon != 0) && distance(sc, lat, lon) <= 50)) {
                marks[num(sc.get("ISSAFE"), 0) == 1 ? 0 : 1]++;
            }
        }
        return marks;
    }

    private static String bssid(String wifi) {
        return wifi == null || !wifi.contains("|") ? "" : wifi.substring(0, wifi.indexOf('|'));
    }

    private static double distance(Map<String, Object> sc, double lat, double lon) {
        double r = Math.PI / 180, lat0 = dbl(sc.get("LATITUDE")), lon0 = dbl(sc.get("LONGITUDE"));
        double a = Math.pow(Math.sin((lat - lat0) * r / 2), 2) + Math.cos(lat0 * r) * Math.cos(lat * r) * Math.pow(Math.sin((lon - lon0) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The first of keys with a value; "null" and "" count as none. */
    private static String str(Map<String, ?> p, String... keys) {
        for (String k : keys) {
            Object v = p.get(k);
            if (v != null && !"null".equals(v.toString()) && !v.toString().isEmpty()) return v.toString();
        }
        return null;
    }

    private static int num(Object v, int def) {
        try {
            return v == null ? def : (int) Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dbl(Object v) {
        try {
            return v == null ? 0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void form(Map<String, Object> p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    /** multipart/form-data: text fields by name, the file part under "file" (bytes) and "filename". */
    private static void multipart(Map<String, Object> p, byte[] body, String type) {
        String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), all = new String(body, ISO_8859_1);
        for (int i = all.indexOf(b); i >= 0; ) {
            int head = i + b.length() + 2, end = all.indexOf("\r\n\r\n", head), next = end < 0 ? -1 : all.indexOf("\r\n" + b, end);
            if (next < 0) break;
            String h = all.substring(head, end);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h), n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(h);
            byte[] v = Arrays.copyOfRange(body, end + 4, next);
            if (f.find()) {
                p.put("file", v);
                p.put("filename", f.group(1));
            } else if (n.find()) {
                p.put(n.group(1), new String(v, UTF_8));
            }
            i = next + 2;
        }
    }
}

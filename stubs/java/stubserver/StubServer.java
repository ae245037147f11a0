// Stand-in for the app's backend: the user service (api-mobile/), the map API (api/, maps/api/)
// and WeChat's OAuth API (sns/), as BaseHttpClient calls them. One HTTP server, state in memory.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Start alone with {@code java stubserver.StubServer <port>} (serves on 127.0.0.1), or in-process
 * with {@link #start(int)}. Point the app at {@link #baseUrl()}: BASE_USER_HTTP_URL = base +
 * "api-mobile/", BASE_HTTP_URL = base, BASE_API_URL = base + "api/", BASE_WEIXIN_API_URL = base +
 * "sns/". Every request and every "SMS" verification code is written to System.out.
 * <p>
 * Application errors answer HTTP 200 with {"result":false,"error":{"message":...}}.
 */
public final class StubServer implements HttpHandler {
    private static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000;
    private static final String PLACES_RESOURCE = "/geocoding.tsv";

    /** An account of the user service, with at most one WeChat binding. */
    private static class Account {
        String profileNo;
        String mobile;
        String passwordMd5;
        String token;
        long expire;
        JSONObject thirdUser;
        int thirdType;
    }

    private final HttpServer server;
    private final Random random = new SecureRandom();
    /** country id, name, full name, longitude, latitude */
    private final List<String[]> places;

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Account> byMobile = new HashMap<>();
    private final Map<String, Account> byProfile = new HashMap<>();
    private final Map<String, Long> tokenExpire = new HashMap<>();
    private long nextProfileNo = 10000001;

    private final Map<Long, JSONObject> collections = new TreeMap<>();
    private final Map<Long, JSONObject> tracks = new TreeMap<>();
    private final Map<Long, JSONArray> trackPoints = new HashMap<>();
    private long nextCollectionId = 1;
    private long nextTrackId = 1;

    /** WeChat access token -> the WeChat user it was issued for */
    private final Map<String, JSONObject> weixinTokens = new HashMap<>();

    private StubServer(int port) throws IOException {
        places = loadPlaces();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        log("listening on " + stub.baseUrl());
        return stub;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code sent to mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    private static void log(String message) {
        System.out.println("[StubServer] " + message);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        log(method + " " + ex.getRequestURI());
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            JSONObject body = in.length == 0 ? new JSONObject() : JSON.parseObject(new String(in, StandardCharsets.UTF_8));
            Object answer = route(method, path, parseQuery(ex.getRequestURI().getRawQuery()), body,
                    ex.getRequestHeaders().getFirst("Host"));
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(ex, 200, "image/jpeg", (byte[]) answer);
            } else {
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body, String host) {
        if (path.startsWith("/api-mobile/")) {
            return user(path.substring("/api-mobile/".length()), body);
        } else if (path.startsWith("/api/v1/collectionPoint/")) {
            return collection(method, path.substring("/api/v1/collectionPoint/".length()), query, body);
        } else if (path.startsWith("/api/v1/track/")) {
            return track(method, path.substring("/api/v1/track/".length()), query, body);
        } else if (path.equals("/maps/api/mapbox/geocoding")) {
            return geocoding(query.get("keyword"), query.get("country"));
        } else if (path.equals("/maps/api/staticmap")) {
            return staticMap(query.get("size"));
        } else if (path.equals("/sns/oauth2/access_token")) {
            return weixinAccessToken(query.get("code"), host);
        } else if (path.equals("/sns/userinfo")) {
            return weixinUserInfo(query.get("access_token"), query.get("openid"));
        } else if (path.startsWith("/sns/headimg/")) {
            return jpeg(132, 132, path.hashCode() | 0x808080);
        }
        return null;
    }

    // ---- user service ----

    private JSONObject user(String call, JSONObject b) {
        String mobile = b.getString("mobile");
        Account a;
        String error;
        switch (call) {
            case "v2/account/sendVerifyCode":
                if (isEmpty(mobile)) {
                    return error("mobile number is required");
                }
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                log("SMS code for " + mobile + ": " + code);
                return ok(null);
            case "v2/account/signUp":
                if ((error = checkCode(mobile, b)) != null) {
                    return error(error);
                }
                if (byMobile.containsKey(mobile)) {
                    return error("this mobile number is already registered");
                }
                return ok(signIn(newAccount(mobile)));
            case "v2/account/forgetPass":
                if ((error = checkCode(mobile, b)) != null) {
                    return error(error);
                }
                if ((a = byMobile.get(mobile)) == null) {
                    return error("this mobile number is not registered");
                }
                return ok(signIn(a));
            case "v2/account/signIn_verify":
                if ((error = checkCode(mobile, b)) != null) {
                    return error(error);
                }
                a = byMobile.get(mobile);
                return ok(signIn(a != null ? a : newAccount(mobile)));
            case "v2/account/signIn_common":
                a = byMobile.get(mobile);
                if (a == null || a.passwordMd5 == null || !a.passwordMd5.equalsIgnoreCase(b.getString("password"))) {
                    return error("wrong mobile number or password");
                }
                return ok(signIn(a));
            case "v2/account/resetPassword":
                a = byMobile.get(mobile);
                if (a == null || !a.profileNo.equals(b.getString("profileNo"))) {
                    return error("unknown account");
                }
                if (isEmpty(b.getString("newPassword"))) {
                    return error("password is required");
                }
                a.passwordMd5 = md5(b.getString("newPassword"));
                return ok(null);
            case "v3/homes/checkStates":
                Long expire = tokenExpire.get(b.getString("token"));
                JSONObject state = new JSONObject();
                state.put("tokenSta", expire != null && expire > System.currentTimeMillis());
                return ok(state);
            case "v4/thirdparty/detail":
                if (b.containsKey("profileNo")) {
                    if ((a = byProfile.get(b.getString("profileNo"))) == null) {
                        return error("unknown account");
                    }
                } else {
                    a = boundTo(b.getString("unionId"), b.getIntValue("type"));
                }
                return ok(a != null && a.thirdUser != null ? node(a) : null);
            case "v4/thirdparty/binding":
                if ((a = byProfile.get(b.getString("profileNo"))) == null) {
                    return error("unknown account");
                }
                if ((error = bind(a, b)) != null) {
                    return error(error);
                }
                return ok(node(a));
            case "v4/thirdparty/signIn":
                if ((a = boundTo(b.getString("unionId"), b.getIntValue("type"))) == null) {
                    return error("this WeChat account is not bound");
                }
                return ok(signIn(a));
            case "v4/thirdparty/bindingAndSignIn":
                if ((error = checkCode(mobile, b)) != null) {
                    return error(error);
                }
                Account bound = boundTo(b.getString("unionId"), b.getIntValue("type"));
                if (bound != null && !bound.mobile.equals(mobile)) {
                    return error("this WeChat account is bound to another user");
                }
                a = byMobile.get(mobile);
                if (a == null) {
                    a = newAccount(mobile);
                }
                if ((error = bind(a, b)) != null) {
                    return error(error);
                }
                return ok(signIn(a));
            default:
                return null;
        }
    }

    /** A code is valid until the next one is sent to the same mobile. */
    private String checkCode(String mobile, JSONObject b) {
        String code = codes.get(mobile);
        if (code == null) {
            return "no verification code was sent to this mobile number";
        }
        return code.equals(b.getString("verifyCode")) ? null : "wrong verification code";
    }

    private Account newAccount(String mobile) {
        Account a = new Account();
        a.mobile = mobile;
        a.profileNo = String.valueOf(nextProfileNo++);
        byMobile.put(mobile, a);
        byProfile.put(a.profileNo, a);
        return a;
    }

    /** Issues a new token; earlier ones stay valid until they expire. */
    private JSONObject signIn(Account a) {
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.expire = System.currentTimeMillis() + TOKEN_LIFETIME;
        tokenExpire.put(a.token, a.expire);
        return node(a);
    }

    private Account boundTo(String unionId, int type) {
        for (Account a : byProfile.values()) {
            if (a.thirdUser != null && a.thirdType == type && a.thirdUser.getString("weixinUnionID").equals(unionId)) {
                return a;
            }
        }
        return null;
    }

    private String bind(Account a, JSONObject b) {
        String unionId = b.getString("unionId");
        if (isEmpty(unionId)) {
            return "unionId is required";
        }
        int type = b.getIntValue("type");
        Account other = boundTo(unionId, type);
        if (other != null && other != a) {
            return "this WeChat account is bound to another user";
        }
        JSONObject third = new JSONObject();
        third.put("profileNo", a.profileNo);
        third.put("weixinHeadUrl", b.getString("headUrl"));
        third.put("weixinNickName", b.getString("nickName"));
        third.put("weixinOpenID", b.getString("openId"));
        third.put("weixinUnionID", unionId);
        a.thirdUser = third;
        a.thirdType = type;
        return null;
    }

    /** The user object the app reads (User.java). */
    private static JSONObject node(Account a) {
        JSONObject user = new JSONObject();
        user.put("profileNo", a.profileNo);
        user.put("token", a.token);
        user.put("mobile", a.mobile);
        user.put("expire", a.expire);
        if (a.thirdUser != null) {
            user.put("thirdUser", a.thirdUser);
        }
        return user;
    }

    // ---- map API ----

    private JSONObject collection(String method, String rest, Map<String, String> query, JSONObject b) {
        if (rest.isEmpty() && method.equals("POST")) {
            if (isEmpty(b.getString("profileNo"))) {
                return error("profileNo is required");
            }
            JSONObject point = new JSONObject();
            long id = nextCollectionId++;
            point.put("id", id);
            point.put("name", b.getString("name"));
            point.put("latitude", b.getDoubleValue("latitude"));
            point.put("longitude", b.getDoubleValue("longitude"));
            point.put("type", b.getIntValue("type"));
            point.put("profileNo", b.getString("profileNo"));
            collections.put(id, point);
            return ok(point);
        }
        String profileNo = query.get("profileNo");
        if (rest.equals("listId")) {
            return ok(idsOf(collections, "profileNo", profileNo));
        }
        Long id = toLong(rest);
        JSONObject point = id == null ? null : collections.get(id);
        if (point == null || !point.getString("profileNo").equals(profileNo)) {
            return error("collection point not found");
        }
        if (method.equals("DELETE")) {
            collections.remove(id);
            return ok(null);
        }
        return ok(point);
    }

    private JSONObject track(String method, String rest, Map<String, String> query, JSONObject b) {
        if (rest.isEmpty() && method.equals("POST")) {
            String owner = b.getString("userId");
            if (isEmpty(owner)) {
                return error("userId is required");
            }
            b.remove("header");
            JSONArray points = b.getJSONArray("trackPoints");
            b.remove("trackPoints");
            JSONObject old = null;
            for (JSONObject t : tracks.values()) {
                if (owner.equals(t.getString("userId")) && b.getString("uuid") != null && b.getString("uuid").equals(t.getString("uuid"))) {
                    old = t;
                }
            }
            long now = System.currentTimeMillis();
            long id = old != null ? old.getLongValue("serverId") : nextTrackId++;
            b.put("serverId", id);
            b.put("createTime", old != null ? old.getLongValue("createTime") : now);
            b.put("updateTime", now);
            tracks.put(id, b);
            trackPoints.put(id, points != null ? points : new JSONArray());
            return ok(b);
        }
        String profileNo = query.get("profileNo");
        if (rest.equals("listId")) {
            return ok(idsOf(tracks, "userId", profileNo));
        }
        String[] parts = rest.split("/");
        Long id = toLong(parts[0]);
        JSONObject t = id == null ? null : tracks.get(id);
        if (t == null || !t.getString("userId").equals(profileNo)) {
            return error("track not found");
        }
        if (parts.length == 1) {
            return ok(t);
        }
        if (parts.length == 2 && parts[1].equals("trackPoint")) {
            JSONObject data = new JSONObject();
            data.put("trackPoints", trackPoints.get(id));
            return ok(data);
        }
        return null;
    }

    private static JSONArray idsOf(Map<Long, JSONObject> items, String ownerKey, String owner) {
        JSONArray ids = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : items.entrySet()) {
            if (e.getValue().getString(ownerKey).equals(owner)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Places whose name or full name contains keyword, in the given country (any when empty). */
    private JSONObject geocoding(String keyword, String country) {
        if (isEmpty(keyword)) {
            return error("keyword is required");
        }
        String key = keyword.toLowerCase(Locale.ROOT);
        JSONArray features = new JSONArray();
        for (String[] p : places) {
            if (!isEmpty(country) && !p[0].equalsIgnoreCase(country)) {
                continue;
            }
            if (!p[1].toLowerCase(Locale.ROOT).contains(key) && !p[2].toLowerCase(Locale.ROOT).contains(key)) {
                continue;
            }
            JSONObject feature = new JSONObject();
            feature.put("place_name", p[2]);
            feature.put("text", p[1]);
            JSONArray center = new JSONArray();
            center.add(Double.parseDouble(p[3]));
            center.add(Double.parseDouble(p[4]));
            feature.put("center", center);
            features.add(feature);
        }
        JSONObject data = new JSONObject();
        data.put("features", features);
        return ok(data);
    }

    /** The map image of the requested size ("WxH", at most 1280 each way), one plain colour. */
    private static byte[] staticMap(String size) {
        int w = 640, h = 640;
        if (size != null && size.matches("\\d+x\\d+")) {
            String[] wh = size.split("x");
            w = Math.max(1, Math.min(1280, Integer.parseInt(wh[0])));
            h = Math.max(1, Math.min(1280, Integer.parseInt(wh[1])));
        }
        return jpeg(w, h, 0xDDE6D5);
    }

    private static byte[] jpeg(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- WeChat OAuth ----

    /** The same code always stands for the same WeChat user. */
    private JSONObject weixinAccessToken(String code, String host) {
        // Only code is read: the appid, secret and grant_type parameters that WeChat's OAuth
        // endpoint requires are ignored here. Any non-empty code is accepted, and the same code
        // can be exchanged any number of times, always giving the same user, whereas a WeChat code
        // is good for a single exchange.
        if (isEmpty(code)) {
            return weixinError(40029, "invalid code");
        }
        String hash = md5(code);
        JSONObject user = new JSONObject();
        user.put("openid", "openid_" + hash.substring(0, 16));
        user.put("unionid", "unionid_" + hash.substring(16));
        user.put("nickname", "wx_" + code);
        // The head image URL points back at this server, where the /sns/headimg/ route draws a
        // plain-coloured JPEG, rather than at WeChat's image host.
        user.put("headimgurl", "http://" + host + "/sns/headimg/" + hash.substring(0, 16) + ".jpg");
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        weixinTokens.put(accessToken, user);
        // The answer has no refresh_token or scope, which WeChat returns alongside access_token.
        JSONObject answer = new JSONObject();
        answer.put("access_token", accessToken);
        answer.put("expires_in", 7200);
        answer.put("openid", user.getString("openid"));
        answer.put("unionid", user.getString("unionid"));
        return answer;
    }

    private JSONObject weixinUserInfo(String accessToken, String openId) {
        // Tokens here never lapse: expires_in is reported as 7200, but the token's age is never
        // checked, whereas WeChat rejects a token after that many seconds.
        JSONObject user = weixinTokens.get(accessToken);
        if (user == null || !user.getString("openid").equals(openId)) {
            return weixinError(40001, "invalid access_token");
        }
        // Only openid, unionid, nickname and headimgurl are returned; WeChat's userinfo also
        // carries fields such as sex, province, city, country and privilege.
        return user;
    }

    private static JSONObject weixinError(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("errcode", code);
        error.put("errmsg", message);
        return error;
    }

    // ---- helpers ----

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("result", true);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        error.put("message", message);
        JSONObject answer = new JSONObject();
        answer.put("result", false);
        answer.put("error", error);
        return answer;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Reads the place list from the classpath. */
    private static List<String[]> loadPlaces() throws IOException {
        List<String[]> places = new ArrayList<>();
        InputStream in = StubServer.class.getResourceAsStream(PLACES_RESOURCE);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\t");
                if (fields.length == 5) {
                    places.add(fields);
                }
            }
        }
        return places;
    }

    private static Long toLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the app's own HTTP server (the GoldApiStores endpoints, base CommonValues.SERVER_URL):
// JDK HttpServer on 127.0.0.1, data in memory, seeded from stubs/data/server.json.
package com.jalnoza.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.nimlib.server.NimServerStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves JSON endpoints, seeded pages, uploaded images and a ranged package download from memory,
 * on daemon threads. Each request goes through handle, which reads the parameters and then tries
 * these in order: a stored upload, a seeded page, the package stream, and finally the api switch.
 * The account, SMS, sign, upload, feedback and complaint maps are touched only under the instance
 * lock, while seed is read without it. Each login sets a fresh mark, so requests that carry an
 * older mark get CODE_CONFLICT.
 */
public class AppServer {

    // AppResult's CODE_SUCCESS and CODE_CONFLICT_LOGIN; AppParamsInterceptor's parameter names.
    public static final int CODE_OK = 200;
    public static final int CODE_FAIL = 500;
    public static final int CODE_CONFLICT = 401;
    static final String KEY_USER_ID = "customerId";
    static final String KEY_LOGIN_MARK = "userLoginMark";

    static class Account {
        String id, account, password = "", phone = "", name, avatar = "", grade = "", token, mark;
    }

    private static final Gson GSON = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    private final String url;
    private final File dataDir;
    private JsonObject seed;
    private byte[] apk;
    private String apkMd5;
    private int nextId = 10001;
    private volatile int cutPackageAt = -1;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, String> pwdSigns = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<String>> feedBacks = new HashMap<>();
    private final Map<String, List<Map<String, String>>> complaints = new HashMap<>();

    public static AppServer start() {
        try {
            return new AppServer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private AppServer() throws IOException {
        String path = System.getProperty("app.server.data", "stubs/data/server.json");
        File data = new File(path).getAbsoluteFile();
        dataDir = data.getParentFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
                .replace("{server}", url).replace("{host}", "127.0.0.1:" + server.getAddress().getPort());
        seed = JsonParser.parseString(text).getAsJsonObject();
        JsonObject version = seed.getAsJsonObject("version");
        apk = Files.readAllBytes(new File(dataDir, version.get("fileName").getAsString()).toPath());
        apkMd5 = md5(apk);
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = GSON.fromJson(e, Account.class);
            if (a.token == null) a.token = randomHex();
            // nextId ends one past the largest seeded id and never goes below 10001. An id that is
            // not an integer makes parseInt throw, so start fails.
            nextId = Math.max(nextId, Integer.parseInt(a.id) + 1);
            accounts.put(a.id, a);
            NimServerStore.get().registerAccount(a.id, a.token, a.name, a.avatar, a.phone);
            NimServerStore.get().updateExtension(a.id, GSON.toJson(java.util.Collections.singletonMap("grade", a.grade)));
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String lastSms(String phone, String type) {
        return sms.get(type + ":" + phone);
    }

    public synchronized List<String> feedBacks(String customerId) {
        return new ArrayList<>(feedBacks.getOrDefault(customerId, new ArrayList<>()));
    }

    /** The data it serves (ads, rooms, version, ...), live: a test changes what the server holds here. */
    public JsonObject data() {
        return seed;
    }

    /** The next package download breaks off after that many bytes, as a dropped connection does. */
    public void cutNextPackage(int bytes) {
        cutPackageAt = bytes;
    }

    /** Each complaint has the keys content, toCustomerId and reportType. */
    public synchronized List<Map<String, String>> complaints(String customerId) {
        return new ArrayList<>(complaints.getOrDefault(customerId, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The path without its leading slash is also the key into uploads, so an avatar stored
            // as upload/avatar/... is served back at that same path.
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            byte[] stored;
            synchronized (this) {
                stored = uploads.get(path);
            }
            if (stored != null) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", stored);
            } else if (path.startsWith("web/") && seed.getAsJsonObject("pages").has(path.substring(4))) {
                send(ex, 200, "text/html; charset=utf-8",
                        seed.getAsJsonObject("pages").get(path.substring(4)).getAsString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("api/app/checking/versionPackage")) {
                versionPackage(ex, p);
            } else {
                JsonObject result;
                synchronized (this) {
                    result = api(path, p, files);
                }
                if (result == null) {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String path, Map<String, String> p, Map<String, byte[]> files) {
        String phone = p.getOrDefault("phone", "");
        switch (path) {
            case "api/app/customer/sendSms": {
                if (phone.isEmpty()) return fail("请输入手机号");
                // Codes are keyed by type and phone, so each purpose keeps only its latest code. A
                // code stays valid for checkSms until another send replaces it.
                sms.put(p.getOrDefault("type", "") + ":" + phone, String.format("%06d", random.nextInt(1000000)));
                return ok(null);
            }
            case "api/app/customer/register": {
                if (!checkSms("register", phone, p.get("smsCode"))) return fail("验证码错误");
                if (byPhone(phone) != null) return fail("该手机号已注册");
                Account a = new Account();
                a.id = String.valueOf(nextId++);
                a.account = "gold" + a.id;
                a.phone = phone;
                a.name = "用户" + phone.substring(Math.max(0, phone.length() - 4));
                a.token = randomHex();
                accounts.put(a.id, a);
                NimServerStore.get().registerAccount(a.id, a.token, a.name, a.avatar, a.phone);
                return login(a);
            }
            case "api/app/customer/login": {
                String account = p.getOrDefault("account", "");
                if ("code".equals(p.get("type"))) {
                    if (!checkSms("login", account, p.get("smsCode"))) return fail("验证码错误");
                    Account a = byPhone(account);
                    return a == null ? fail("该手机号未注册") : login(a);
                }
                Account a = byAccount(account);
                if (a == null || a.password.isEmpty() || !a.password.equals(p.get("password"))) {
                    return fail("账号或密码错误");
                }
                return login(a);
            }
            case "api/app/customer/updatePwdCheckCode": {
                if (!checkSms("updatePwd", phone, p.get("smsCode"))) return fail("验证码错误");
                if (byPhone(phone) == null) return fail("该手机号未注册");
                JsonObject data = new JsonObject();
                String sign = randomHex();
                pwdSigns.put(phone, sign);
                data.addProperty("updatePwdSign", sign);
                return ok(data);
            }
            case "api/app/customer/updatePassword": {
                Account a = byPhone(phone);
                String sign = pwdSigns.get(phone);
                if (a == null || sign == null || !sign.equals(p.get("updatePwdSign"))) return fail("验证已失效，请重新获取验证码");
                if (p.getOrDefault("password", "").isEmpty()) return fail("请输入密码");
                a.password = p.get("password");
                pwdSigns.remove(phone);
                return ok(null);
            }
            case "api/app/Article/privacyPolicy":
            case "api/app/Article/protocol": {
                JsonObject data = new JsonObject();
                data.addProperty("url", url + "web/" + path.substring(path.lastIndexOf('/') + 1));
                return ok(data);
            }
            case "api/app/checking/versionChecking": {
                JsonObject data = seed.getAsJsonObject("version").deepCopy();
                data.addProperty("fileLen", apk.length);
                data.addProperty("fileMd5", apkMd5);
                // isUpdate is true only when the seeded versionNo is greater than the client's,
                // and a missing client value counts as 0. For example, seed 5 against client 4
                // gives true, and against 5 gives false.
                data.addProperty("isUpdate", Integer.parseInt(data.get("versionNo").getAsString())
                        > Integer.parseInt(p.getOrDefault("versionNo", "0")));
                return ok(data);
            }
            case "api/app/ad/getAds":
                return ok(seed.get("ads"));
            case "api/app/home/getRoomList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("rooms")) {
                    JsonObject r = e.getAsJsonObject(), item = new JsonObject();
                    for (String k : new String[]{"id", "chatroomId", "image", "lecturerName", "name", "online", "roomId", "status", "type"}) {
                        item.add(k, r.get(k));
                    }
                    list.add(item);
                }
                return ok(wrap("list", list));
            }
            case "api/app/home/getRoomInfo": {
                for (JsonElement e : seed.getAsJsonArray("rooms")) {
                    JsonObject r = e.getAsJsonObject().deepCopy();
                    if (r.get("id").getAsString().equals(p.get("roomId")) || r.get("roomId").getAsString().equals(p.get("roomId"))) {
                        r.remove("id");
                        r.remove("online");
                        r.remove("lecturerName");
                        return ok(wrap("roomInfo", r));
                    }
                }
                return fail("直播间不存在");
            }
            case "api/app/news/label":
                return ok(seed.get("newsLabels"));
            case "api/app/news/page": {
                JsonArray all = seed.getAsJsonObject("news").has(p.getOrDefault("labelId", ""))
                        ? seed.getAsJsonObject("news").getAsJsonArray(p.get("labelId")) : new JsonArray();
                int pageNo = intParam(p, "pageNo", 1), size = intParam(p, "pageSize", 10), eIndex = intParam(p, "eIndex", 0);
                // A positive eIndex overrides the page arithmetic. pageNo 3 with pageSize 10
                // starts at 20, but eIndex 7 starts at 7. The returned eIndex is start plus the
                // items sent, so a client can pass it back for the next slice.
                int start = eIndex > 0 ? eIndex : (pageNo - 1) * size;
                JsonArray news = new JsonArray();
                for (int i = start; i < all.size() && i < start + size; i++) news.add(all.get(i));
                JsonObject data = new JsonObject();
                data.addProperty("current", pageNo);
                data.addProperty("eIndex", start + news.size());
                data.add("news", news);
                return ok(data);
            }
        }
        // The endpoints below act for the account named by customerId and its login mark.
        Account me = accounts.get(p.getOrDefault(KEY_USER_ID, ""));
        // Any path that reaches here, including an unknown one, gets CODE_CONFLICT rather than 404
        // unless customerId exists and userLoginMark matches that account's latest mark.
        if (me == null || me.mark == null || !me.mark.equals(p.get(KEY_LOGIN_MARK))) {
            return result(CODE_CONFLICT, "您的账号已在其他设备登录，请重新登录", null);
        }
        switch (path) {
            case "api/app/customer/getCustomerInfo":
                return ok(user(me, true));
            case "api/app/customer/selectCustomer": {
                Account a = byAccount(p.getOrDefault("account", ""));
                return a == null ? fail("用户不存在") : ok(user(a, false));
            }
            case "api/app/customer/addPassword":
                if (p.getOrDefault("password", "").isEmpty()) return fail("请输入密码");
                me.password = p.get("password");
                return ok(null);
            case "api/app/customer/updatePhone": {
                if (!checkSms("updatePhone", phone, p.get("smsCode"))) return fail("验证码错误");
                Account other = byPhone(phone);
                if (other != null && other != me) return fail("该手机号已被绑定");
                me.phone = phone;
                NimServerStore.get().registerAccount(me.id, me.token, me.name, me.avatar, me.phone);
                return ok(null);
            }
            case "api/app/customer/updateCustomerInfo": {
                String name = p.getOrDefault("name", "").trim();
                if (name.isEmpty()) return fail("请输入昵称");
                me.name = name;
                NimServerStore.get().updateProfile(me.id, me.name, me.avatar);
                return ok(null);
            }
            case "api/app/customer/uploadAvatar": {
                byte[] image = files.get("avatar");
                if (image == null) return fail("请选择图片");
                String name = "upload/avatar/" + me.id + "_" + randomHex().substring(0, 8) + ".jpg";
                uploads.put(name, image);
                me.avatar = url + name;
                NimServerStore.get().updateProfile(me.id, me.name, me.avatar);
                return ok(null);
            }
            case "api/app/reportFeedBack/feedBack":
                if (p.getOrDefault("content", "").trim().isEmpty()) return fail("请输入反馈内容");
                feedBacks.computeIfAbsent(me.id, k -> new ArrayList<>()).add(p.get("content"));
                return ok(null);
            case "api/app/reportFeedBack/complaint": {
                if (p.getOrDefault("content", "").trim().isEmpty()) return fail("请输入举报内容");
                Map<String, String> c = new LinkedHashMap<>();
                c.put("content", p.get("content"));
                c.put("toCustomerId", p.getOrDefault("toCustomerId", ""));
                c.put("reportType", p.getOrDefault("reportType", ""));
                complaints.computeIfAbsent(me.id, k -> new ArrayList<>()).add(c);
                return ok(null);
            }
            case "api/app/course/getList":
                return ok(wrap("list", seed.get("courses")));
        }
        return null;
    }

    private void versionPackage(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject version = seed.getAsJsonObject("version");
        if (!version.get("fileName").getAsString().equals(p.get("fileName"))
                || (p.containsKey("fileMd5") && !apkMd5.equals(p.get("fileMd5")))) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The range is clamped to the package. On a 120-byte package, startPoint 100 with len 50
        // yields 20 bytes, and a negative len yields an empty body.
        int start = Math.min(Math.max(0, intParam(p, "startPoint", 0)), apk.length);
        int len = Math.min(intParam(p, "len", apk.length - start), apk.length - start);
        byte[] part = new byte[Math.max(0, len)];
        System.arraycopy(apk, start, part, 0, part.length);
        // The cut applies to a single download because it is read and reset before use. A cut at
        // or beyond the part length sends the whole part normally.
        int cut = cutPackageAt;
        cutPackageAt = -1;
        if (cut >= 0 && cut < part.length) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The headers promise the full length but only cut bytes are written, so the client
            // sees a short body.
            ex.sendResponseHeaders(200, part.length);
            ex.getResponseBody().write(part, 0, cut);
            ex.getResponseBody().flush();
            ex.close(); // with the body short, this drops the connection
            return;
        }
        send(ex, 200, "application/octet-stream", part);
    }

    private JsonObject login(Account a) {
        a.mark = randomHex();
        return ok(user(a, true));
    }

    private JsonObject user(Account a, boolean own) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("token", own ? a.token : "");
        u.addProperty("userLoginMark", own && a.mark != null ? a.mark : "");
        u.addProperty("account", a.account);
        u.addProperty("phone", a.phone);
        u.addProperty("name", a.name);
        u.addProperty("avatar", a.avatar);
        u.addProperty("grade", a.grade);
        u.addProperty("ifPassword", !a.password.isEmpty());
        return u;
    }

    private boolean checkSms(String type, String phone, String code) {
        String last = sms.get(type + ":" + phone);
        return last != null && last.equals(code);
    }

    private Account byPhone(String phone) {
        // An empty phone never matches. When several accounts match, the first in insertion order
        // wins.
        for (Account a : accounts.values()) if (!phone.isEmpty() && phone.equals(a.phone)) return a;
        return null;
    }

    private Account byAccount(String account) {
        for (Account a : accounts.values()) if (account.equals(a.account)) return a;
        // The fallback lets login and selectCustomer accept either the account name or the phone.
        return byPhone(account);
    }

    private static JsonObject ok(JsonElement data) {
        return result(CODE_OK, "成功", data);
    }

    private static JsonObject fail(String message) {
        return result(CODE_FAIL, message, null);
    }

    private static JsonObject result(int code, String message, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        if (data != null) r.add("data", data);
        return r;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            // Parsing as a long and then casting wraps out-of-range values instead of falling back
            // to def. For example, 4294967297 becomes 1.
            return p.containsKey(key) ? (int) Long.parseLong(p.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String randomHex() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Query, url-encoded form and multipart text parts go into p; multipart files into files. */
    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            type = "";
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        } else if (type.startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!bm.find()) return;
            byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                // The +2 skips the CRLF after the delimiter. Content stops 2 bytes before the next
                // delimiter to drop its preceding CRLF. The closing delimiter has no later
                // delimiter, so next is -1 and the loop ends.
                int headStart = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, headStart);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] content = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (nm.find()) {
                    if (head.contains("filename=")) files.put(nm.group(1), content);
                    else p.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // With HttpServer, a length of -1 means no response body, which is used for an empty
        // array.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

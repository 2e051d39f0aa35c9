package com.jalrevo.ime;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端接口：base(偏好 api_base)+name，body 为 null 时 GET，否则 POST JSON；回 JSON。
 * 登录态 = 个人中心站 Cookie 里的 token，作 Bearer 发出。
 * HTTP ≥ 400 抛 {@link ApiError}；连不上/超时抛 IOException。
 */
public final class Api {

    /** 服务端错误：status 为 HTTP 状态码，body 为回复 JSON（不是 JSON 时为 null）。 */
    public static final class ApiError extends Exception {
        public final int status;
        public final JSONObject body;
        public ApiError(int status, String msg, JSONObject body) {
            super(msg);
            this.status = status;
            this.body = body;
        }
    }

    static final String BASE = "https://www.ime-center.example/api/";
    private static Api inst;
    final Context ctx;

    public static synchronized Api get(Context c) {
        if (inst == null) inst = new Api(c.getApplicationContext());
        return inst;
    }
    private Api(Context c) { ctx = c; }

    /** 每次现读，改了 api_base 立即生效。 */
    String base() {
        String b = Prefs.get(ctx).sp.getString("api_base", BASE);
        return b.endsWith("/") ? b : b + "/";
    }

    /** 中心站 Cookie 里的 token；没有时 null。 */
    String token() {
        String ck;
        try { ck = CookieManager.getInstance().getCookie(SettingsActivity.CENTER); }
        catch (Exception e) { return null; }               // 无 WebView 的设备
        if (ck == null) return null;
        for (String kv : ck.split(";")) {
            kv = kv.trim();
            if (kv.startsWith("token=") && kv.length() > 6) return kv.substring(6);
        }
        return null;
    }

    public boolean loggedIn() { return token() != null; }

    public JSONObject call(String name, JSONObject body, boolean auth) throws IOException, JSONException, ApiError {
        return json(open(name, body, auth, 15000, 30000));
    }

    /** 短超时的 POST（AI 联想用）。 */
    public JSONObject callFn(String name, JSONObject req, int connectMs, int readMs) throws IOException, JSONException, ApiError {
        return json(open(name, req, true, connectMs, readMs));
    }

    /** POST 后逐行读 text/event-stream，每个 {@code data: {json}} 交给 ev。 */
    public void stream(String name, JSONObject body, Consumer<JSONObject> ev) throws IOException, JSONException, ApiError {
        HttpURLConnection c = open(name, body, true, 15000, 60000);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.startsWith("data:")) continue;
                String d = line.substring(5).trim();
                if (d.isEmpty() || d.equals("[DONE]")) continue;
                ev.accept(new JSONObject(d));
            }
        } finally { c.disconnect(); }
    }

    /** 发请求；状态码 ≥ 400 时读错误体抛 ApiError。 */
    HttpURLConnection open(String name, JSONObject body, boolean auth, int connectMs, int readMs) throws IOException, ApiError {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + name).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setRequestProperty("Accept", "application/json, text/event-stream");
        String tok = auth ? token() : null;
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
        if (body != null) {
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream o = c.getOutputStream()) { o.write(b); }
        }
        int st = c.getResponseCode();
        if (st >= 400) {
            String txt = "";
            try (InputStream es = c.getErrorStream()) { if (es != null) txt = read(es); }
            catch (IOException ignored) {}
            c.disconnect();
            JSONObject j = null;
            try { j = new JSONObject(txt); } catch (JSONException ignored) {}
            String msg = j != null && j.has("error") ? j.optString("error") : "http " + st;
            throw new ApiError(st, msg, j);
        }
        return c;
    }

    static JSONObject json(HttpURLConnection c) throws IOException, JSONException {
        try (InputStream in = c.getInputStream()) {
            String s = read(in).trim();
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } finally { c.disconnect(); }
    }

    /** 整个流读成 UTF-8 字符串（不关流）。 */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** gzip 后 Base64。 */
    public static String gz(String s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bo)) { g.write(s.getBytes(StandardCharsets.UTF_8)); }
        return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    /** gz 的逆。 */
    public static String gunz(String s) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)))) {
            return read(in);
        }
    }

    /** 翻译页用：后台调 tl；cb(HTTP 状态或 null, 译文或 null)。 */
    public static void translateAsync(Context c, String t, String l, BiConsumer<Integer, String> cb) {
        Api api = get(c);
        new Thread(() -> {
            Integer st = null; String out = null;
            try {
                HttpURLConnection hc = api.open("tl", new JSONObject().put("text", t).put("to", l), true, 15000, 30000);
                st = hc.getResponseCode();
                out = json(hc).optString("out", null);
            } catch (ApiError e) { st = e.status; }
            catch (Exception ignored) {}                     // 网络不通：(null, null)
            cb.accept(st, out);
        }, "mile-tl").start();
    }
}

/*
 * Hosts the settings and account center in a full-screen WebView and links it to the keyboard's
 * local engine, preferences, skins and updates. Each open or new intent shows a built-in loading
 * page, then loads the remote center, and falls back to an offline asset page on a main-frame
 * error or after 15 seconds without a center page. Navigation is split between the WebView (own
 * site, login and payment domains) and the system browser (everything else). The page callbacks
 * keep the shared `trusted` flag in step with the current URL, and every Bridge method checks it
 * before acting. Results go back to the page as `MileAppEvent` calls through `event`.
 */
package com.jalrevo.ime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevo.ime.engine.UserDict;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设定 = 账户中心 WebView。
 * 规则：  · 自家网站 + Supabase + 支付域名 → 留在内置 WebView（登录 Cookie 直接复用）
 *        · 其余外链一律走系统浏览器
 *        · 只有自家站点和内置页面能调 MileApp 桥
 *        · 断网 → 打开离线页
 */
public class SettingsActivity extends Activity {

    /**
     * Base URL of the center; load adds the platform and version query plus an optional hash, and
     * reloadCenter adds the same query without a hash.
     */
    static final String CENTER = "https://www.ime-center.example/ShuRuFa/app/";
    /**
     * Inline spinner page shown while the remote center loads; it follows the system dark mode
     * through a media query.
     */
    static final String LOADING = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'><style>body{margin:0;height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;background:#FFFDF7;color:#8A5A00;font:16px sans-serif}@media(prefers-color-scheme:dark){body{background:#0B0A08;color:#FFD98A}}.s{width:36px;height:36px;border-radius:50%;border:3px solid rgba(201,162,74,.25);border-top-color:#C9A24A;animation:r .8s linear infinite;margin-bottom:14px}@keyframes r{to{transform:rotate(360deg)}}</style><div class=s></div>弥勒输入法 · 正在打开…";
    /**
     * Request codes that tell the file chooser result apart from the microphone permission result.
     */
    static final int REQ_FILE = 41, REQ_MIC = 42;
    WebView web;
    /**
     * Pending WebView file-chooser callback; it must be answered once, and it is null whenever no
     * chooser is open.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * Written by the page callbacks on the UI thread and read by bridge calls on the WebView's
     * JavaScript thread, hence volatile.
     */
    volatile boolean trusted = false;
    /**
     * Holds the delayed remote load and the offline timer of the current load, so load can cancel
     * them all at once.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset by each load and set once a center page finishes; the 15-second timer only acts while
     * it is still false.
     */
    volatile boolean remoteOk = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window win = getWindow();
        // Reads the night-mode bits of the current configuration to choose matching bar and
        // WebView background colors.
        int nm = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = nm == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        win.setStatusBarColor(dark ? 0xFF0B0A08 : 0xFFFFFDF7);
        win.setNavigationBarColor(dark ? 0xFF0B0A08 : 0xFFFFFDF7);
        // Light mode asks for dark status bar icons; the light navigation bar flag exists only
        // from Android O, so older versions get 0.
        if (!dark) win.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        // Before O the navigation bar cannot be given dark icons, so in light mode it gets a dark
        // color instead of the light background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !dark) win.setNavigationBarColor(0xFF2B1F0C);

        web = new WebView(this);
        web.setBackgroundColor(dark ? 0xFF0B0A08 : 0xFFFFFDF7);
        setContentView(web);
        WebSettings s = web.getSettings();
        // JavaScript, DOM storage and database storage are enabled for the center site's scripts.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // The suffix on the stock user agent lets the site recognize the app and its version.
        s.setUserAgentString(s.getUserAgentString() + " MileIME/1.0.9");
        s.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted because login and payment pages load in this same
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Exposed to every page as window.MileApp; each Bridge method checks ok() itself.
        web.addJavascriptInterface(new Bridge(), "MileApp");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Both overloads go through route; true means the URL was handed off and the
                // WebView must not load it.
                return route(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                return route(Uri.parse(u));
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Example: leaving a center page for a login page clears the flag before the login
                // page's scripts can reach the bridge.
                trusted = isTrusted(url);                // 开始就建立信任，别等 finished
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Recomputed at finish because the finished URL can differ from the started one
                // after redirects.
                trusted = isTrusted(url);
                // Only a page from the center host counts as the remote having loaded; built-in
                // pages and login or payment pages do not cancel the offline fallback. The first
                // center page of a load, or the offline page, drops the history behind it, so Back
                // never returns to the loading page.
                boolean center = url != null && url.startsWith("https://www.ime-center.example");
                // Example: the first center page after the loading page finds remoteOk false and
                // clears history; later center pages keep theirs.
                if (center && !remoteOk || "file:///android_asset/center/offline.html".equals(url)) v.clearHistory();
                if (center) remoteOk = true;
                // Writes cookies to storage so the login survives the process being killed.
                CookieManager.getInstance().flush();
                // Runs after every finished page, the offline page included; the page then
                // receives a "me" event with an empty payload.
                Sync.me(SettingsActivity.this, true, msg -> event("me", "{}"));  // 进中心就拉一次档案
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // 只管主框架
                if (r.isForMainFrame()) v.loadUrl("file:///android_asset/center/offline.html");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Only one chooser may be pending, so an earlier callback is answered with null
                // (cancelled) before it is replaced.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                String[] acc = p == null ? null : p.getAcceptTypes();
                boolean img = false;
                if (acc != null) for (String a : acc) if (a != null && a.startsWith("image")) img = true;
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType(img ? "image/*" : "*/*");
                // Multiple selection is offered only for non-image choosers, and only when the
                // page asked for it.
                if (!img && p != null && p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(it, img ? "选一张图片做键盘背景" : "选择要导入的词库文件"), REQ_FILE);
                    return true;
                } catch (Exception e) { fileCb = null; return false; }
            }
        });
        load(getIntent());
        // The flag stays true while the screen is in front and is cleared in onPause and before
        // installing an update.
        UpdReceiver.uiFront = true;
        Upd.check(this, false);          // 打开设定时检查一次更新
    }

    /** 每次打开都请求一个新 URL，intent 里的 hash 拼在末尾 */
    void load(Intent it) {
        // The hash extra is appended as it is, so "#skins" gives CENTER +
        // "?app=android&v=109#skins"; with no extra nothing is added.
        String h = it == null ? null : it.getStringExtra("hash");
        String url = CENTER + "?app=android&v=109" + (h == null ? "" : h);
        // An earlier load's pending remote load and offline timer belong to that load only.
        mainHandler.removeCallbacksAndMessages(null);
        remoteOk = false;
        // 先显示内置的加载页
        web.loadDataWithBaseURL("file:///android_asset/center/", LOADING,
                "text/html", "utf-8", null);
        // The short delay lets the loading page be committed before the remote URL replaces it.
        mainHandler.postDelayed(() -> web.loadUrl(url), 60);
        // 15 秒拿不到远程就换离线页
        mainHandler.postDelayed(() -> { if (!remoteOk) web.loadUrl("file:///android_asset/center/offline.html"); }, 15000);
    }
    @Override protected void onNewIntent(Intent i) {
        // setIntent makes getIntent return the newest intent, not the one that first created the
        // activity.
        super.onNewIntent(i); setIntent(i);
        load(i);                   // 每次唤起都重新拉
    }
    /**
     * Pushes the full state on every resume, so the page sees changes such as the keyboard having
     * been enabled in system settings.
     */
    @Override protected void onResume() { super.onResume(); UpdReceiver.uiFront = true; event("resume", state()); }
    /**
     * Cookies are flushed and the update check runs again whenever the screen leaves the
     * foreground.
     */
    @Override protected void onPause() { super.onPause(); UpdReceiver.uiFront = false; CookieManager.getInstance().flush(); Upd.check(this, false); }
    /**
     * Back walks the WebView history first; clearHistory in onPageFinished keeps the loading page
     * out of it.
     */
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    // ── 路由 ─────────────────────────────────────────────
    /** 只有自家站点（https）和内置页面可信 */
    static boolean isTrusted(String url) {
        if (url == null) return false;
        // Any bundled asset page counts, including the offline and loading pages.
        if (url.startsWith("file:///android_asset/")) return true;   // 自家离线/启动页
        try {
            Uri u = Uri.parse(url); String h = u.getHost();
            // Only https and the two exact center hosts pass; unlike route, subdomains and the
            // login or payment domains are refused, so the bridge stays shut there.
            return "https".equals(u.getScheme()) && h != null && (
                    h.equals("www.ime-center.example") || h.equals("ime-center.example"));
        } catch (Exception e) { return false; }
    }

    /** 能留在内置 WebView 里的域：自家 + 登录(Supabase) + 支付 */
    boolean route(Uri u) {
        // Example: an https subdomain of a listed domain stays inside, while an http center URL or
        // a host-less URI such as mailto goes to the system.
        String h = u.getHost();
        boolean inApp = "https".equals(u.getScheme()) && h != null && (
                underDomain(h, "ime-center.example") || underDomain(h, "supabase.co")
                || underDomain(h, "stripe.com") || underDomain(h, "oxapay.com"));
        if (inApp) return false;           // false = 让 WebView 自己加载
        // A failed hand-off is ignored, but true is still returned, so the WebView never loads the
        // URL itself.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
    }

    /** 主机是该域本身或其子域 */
    private static boolean underDomain(String host, String domain) {
        // The host is lower-cased, so the domain arguments must already be lowercase.
        String h = host.toLowerCase(java.util.Locale.ROOT);
        // The leading dot keeps look-alikes out: "x.ime-center.example" matches, while
        // "xime-center.example" does not.
        return h.equals(domain) || h.endsWith("." + domain);
    }

    // ── 文件选择 ─────────────────────────────────────────
    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Ignores other request codes and results that arrive with no chooser pending.
        if (req != REQ_FILE || fileCb == null) return;
        Uri[] r = null;
        if (code == RESULT_OK && data != null) {
            // Multiple picks come back as clip data; a single pick comes only through getData.
            if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                r = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < r.length; i++) r[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) r = new Uri[]{data.getData()};
        }
        // Null tells the WebView the choice was cancelled; the callback is then cleared so it is
        // never answered twice.
        fileCb.onReceiveValue(r); fileCb = null;
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        // An empty result array, as from an interrupted request, reports ok false.
        if (req == REQ_MIC) event("mic", "{\"ok\":" + (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) + "}");
    }

    // ── 事件上行 ─────────────────────────────────────────
    void event(String type, String json) {
        // Guards against calls made before onCreate has built the WebView.
        if (web == null) return;
        // The type is quoted but json is inserted raw, so it must be a valid JSON value;
        // event("mic","{\"ok\":true}") runs MileAppEvent("mic",{"ok":true}) only if the page
        // defines it.
        runOnUiThread(() -> web.evaluateJavascript("window.MileAppEvent&&window.MileAppEvent("
                + JSONObject.quote(type) + "," + json + ")", null));
    }

    boolean imeEnabled() {
        // Scans the system's enabled input methods for any belonging to this package.
        for (InputMethodInfo i : ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getEnabledInputMethodList())
            if (i.getPackageName().equals(getPackageName())) return true;
        return false;
    }
    boolean imeSelected() {
        String d = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // DEFAULT_INPUT_METHOD has the form "package/service", so the package prefix plus "/"
        // identifies this keyboard, e.g. "com.jalrevo.ime/.X".
        return d != null && d.startsWith(getPackageName() + "/");
    }

    // ── 桥：中心网站对手机就靠这些 ────────────────────────
    String state() {
        // Any failure while building the snapshot yields an empty object instead of a half-filled
        // one.
        try {
            Engine e = Engine.get(this); Prefs p = Prefs.get(this);
            JSONObject o = new JSONObject();
            o.put("ver", "1.0.9").put("code", Upd.VER).put("enabled", imeEnabled()).put("selected", imeSelected())
             .put("ready", e.ready.get());
            o.put("logged", Api.get(this).loggedIn()).put("theme", p.theme()).put("layout", p.layout());
            o.put("mic", checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            // The memory block is present only after the user dictionary has loaded.
            if (e.ud != null)
                o.put("mem", new JSONObject().put("total", e.ud.size()).put("words", e.ud.sys.size())
                        .put("phrases", e.ud.phraseCount()).put("bigrams", e.ud.bigramCount())
                        .put("en", e.ud.en.size()).put("sents", e.ud.sents.size())
                        .put("acct", e.ud.acct.size()).put("learning", e.ud.learning));
            o.put("feat", new JSONArray().put("import").put("sents").put("acct").put("nolimit"));
            o.put("sync_at", p.sp.getLong("sync_at", 0)).put("vip", p.sp.getBoolean("vip", false))
             .put("balance", p.sp.getFloat("balance", 0f));
            // prefs 映射（中心页那几个开关的初值）
            JSONObject pp = new JSONObject();
            // Copies only booleans, numbers and strings shorter than 200 characters; string sets
            // and longer strings are left out.
            for (Map.Entry<String, ?> en : p.sp.getAll().entrySet()) {
                Object v = en.getValue();
                if (v instanceof Boolean || v instanceof Number || (v instanceof String && ((String) v).length() < 200))
                    pp.put(en.getKey(), v);
            }
            o.put("prefs", pp);
            // 皮肤清单
            JSONArray skins = new JSONArray();
            // Each skin carries its owned flag from the same store, so the page can tell apply
            // from buy.
            for (ThemeStore.Info t : ThemeStore.get(this).list())
                skins.put(new JSONObject().put("id", t.id).put("name", t.name).put("price", t.p)
                        .put("custom", t.custom).put("builtin", t.builtin)
                        .put("owned", ThemeStore.get(this).owned(t.id)));
            o.put("skins", skins);
            // ready needs a downloaded code newer than the installed one plus a file name; wait
            // needs a Wi-Fi wait mode plus a newer available code.
            o.put("upd", new JSONObject()
                    .put("ready", Upd.sp(this).getInt("upd_code", 0) > Upd.VER && !Upd.sp(this).getString("upd_file", "").isEmpty())
                    .put("name", Upd.sp(this).getString("upd_name", ""))
                    .put("wait", "wifi".equals(Upd.sp(this).getString("upd_wait", ""))
                            && Upd.sp(this).getInt("upd_code_avail", 0) > Upd.VER));
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /**
     * JavaScript calls arrive on the WebView's own thread, so anything touching views or
     * activities is posted with runOnUiThread.
     */
    final class Bridge {
        // 不可信页面 = 一律无权；返回未登录/空
        boolean ok() { return trusted; }

        /**
         * An untrusted page gets an empty object instead of the account and device state.
         */
        @JavascriptInterface public String state() { return ok() ? SettingsActivity.this.state() : "{}"; }

        @JavascriptInterface public void openImeSettings() {
            if (ok()) runOnUiThread(() -> { try { startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)); } catch (Exception ignored) {} });
        }
        @JavascriptInterface public void showImePicker() {
            if (ok()) runOnUiThread(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
        }
        @JavascriptInterface public void setPref(String k, String jsonVal) {
            // Keys must be non-null and at most 40 characters long.
            if (!ok() || k == null || k.length() > 40) return;
            try {
                // Wrapping the raw value in an object lets any JSON literal parse: "true" gives a
                // Boolean, "3" a number, "\"a\"" a String; bad input is ignored.
                Object v = new JSONObject("{\"v\":" + jsonVal + "}").get("v");
                Prefs.get(SettingsActivity.this).put(k, v);
                Engine e = Engine.get(SettingsActivity.this);
                // Settings are re-applied at once only when a decoder already exists.
                if (e.dec != null) e.applyPrefs(e.dec);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface public boolean applySkin(String id) {
            if (!ok()) return false;
            ThemeStore ts = ThemeStore.get(SettingsActivity.this);
            // Only owned skins can be applied; applying also ends any running trial.
            if (!ts.owned(id)) return false;
            Prefs.get(SettingsActivity.this).put("theme", id);
            ts.trialId = null;
            return true;
        }
        /** 试用皮肤：三分钟 */
        @JavascriptInterface public void trySkin(String id) {
            if (!ok()) return;
            ThemeStore ts = ThemeStore.get(SettingsActivity.this);
            Prefs.get(SettingsActivity.this).put("theme", id);
            // The trial ends 180000 ms, that is three minutes, after the call.
            ts.trialId = id; ts.trialUntil = System.currentTimeMillis() + 180_000L;
        }
        @JavascriptInterface public void downloadSkin(String id, String url) {
            if (!ok()) return;
            // Downloads off the calling thread and reports the result as a "skin" event; a null
            // error message is sent as the text "null".
            new Thread(() -> {
                try { ThemeStore.get(SettingsActivity.this).download(id, url);
                    event("skin", "{\"ok\":true,\"id\":" + JSONObject.quote(id) + "}"); }
                catch (Exception e) { event("skin", "{\"ok\":false,\"id\":" + JSONObject.quote(id) + ",\"err\":"
                        + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
            }).start();
        }
        @JavascriptInterface public String saveCustomSkin(String themeJson, String dataUrl) {
            if (!ok()) return "";
            // The saved skin becomes the current theme; an empty id means saving failed.
            try { String id = ThemeStore.get(SettingsActivity.this).saveCustom(themeJson, dataUrl);
                Prefs.get(SettingsActivity.this).put("theme", id); return id; }
            catch (Exception e) { return ""; }
        }
        /**
         * When ok() is false the store is never asked to delete.
         */
        @JavascriptInterface public boolean deleteSkin(String id) { return ok() && ThemeStore.get(SettingsActivity.this).delete(id); }

        @JavascriptInterface public void setEntitlements(String json) {   // 中心回传的权益
            if (!ok()) return;
            try {
                // Malformed JSON leaves every stored entitlement unchanged.
                JSONObject o = new JSONObject(json);
                HashSet<String> set = new HashSet<>();
                JSONArray a = o.optJSONArray("skins");
                if (a != null) for (int i = 0; i < a.length(); i++) set.add(a.optString(i));
                JSONObject vip = o.optJSONObject("vip");
                // The owned set is replaced, not merged; vip is true only for an object with
                // active set; balance defaults to 0.
                Prefs.get(SettingsActivity.this).sp.edit()
                        .putStringSet("owned_skins", set)
                        .putBoolean("vip", vip != null && vip.optBoolean("active"))
                        .putFloat("balance", (float) o.optDouble("balance", 0))
                        .putLong("me_at", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public void refreshMe() {
            if (!ok()) return;
            // Unlike onPageFinished, this callback sends the full state; the quick-phrase sync
            // reports nothing back.
            Sync.me(SettingsActivity.this, true, msg -> event("me", SettingsActivity.this.state()));
            Sync.quick(SettingsActivity.this, true, null);
        }
        /** 用云端的快捷词覆盖本地 */
        @JavascriptInterface public void quickFromCloud(String json, String rt) {
            if (!ok()) return;
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return;
            try {
                Sync.applyQuick(e, new JSONArray(json));
                // 云端就是真相，直接按它收束：不自上传，不打脏（pull 不是 push）
                Prefs.get(SettingsActivity.this).sp.edit()
                    .putBoolean("quick_dirty", false).putString("quick_rt", rt == null ? "x" : rt).apply();
            } catch (Exception ignored) {}
        }

        @JavascriptInterface public void syncNow() {
            if (!ok()) return;
            // The sync message is forwarded to the page as a "sync" event.
            Sync.memory(SettingsActivity.this, true, msg -> event("sync", "{\"msg\":" + JSONObject.quote(msg) + "}"));
        }
        @JavascriptInterface public void clearMemory() {
            if (!ok()) return;
            Engine e = Engine.get(SettingsActivity.this);
            // Wipes the loaded dictionary and asks the engine to save soon.
            if (e.ud != null) { e.ud.clearAll(); e.saveSoon(true); }
        }
        @JavascriptInterface public void setLearning(boolean on) {
            if (!ok()) return;
            Engine e = Engine.get(SettingsActivity.this);
            // The change time is stamped along with the flag before the save is requested.
            if (e.ud != null) { e.ud.learning = on; e.ud.changedAt = System.currentTimeMillis(); e.saveSoon(true); }
        }
        @JavascriptInterface public String memoryJson() {
            if (!ok()) return "{}";
            Engine e = Engine.get(SettingsActivity.this);
            // Returns an empty object while the dictionary is not loaded.
            return e.ud == null ? "{}" : e.ud.exportJson();
        }
        @JavascriptInterface public int importMemory(String json) {
            if (!ok()) return 0;
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return 0;
            // Returns the count reported by the merge; a save is requested either way.
            int n = e.ud.mergeJson(json); e.saveSoon(true); return n;
        }
        /** 中心页删掉某条词（按拼音+词精确找） */
        @JavascriptInterface public void forgetPhrase(String word, String py) {
            if (!ok()) return;
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return;
            // An unknown reading gives no key and index -1, and forget is still called with the
            // word.
            String key = e.ud.keyOfPy(py);
            int idx = key == null ? -1 : e.lx.findWord(word, UserDict.idsOf(key));
            e.ud.forget(word, key, idx); e.saveSoon(true);
        }
        /** 清空列表项：st=例句 ac=账号 */
        @JavascriptInterface public void forgetItem(String kind, String text) {
            if (!ok() || text == null) return;
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return;
            // Only "st" and "ac" do anything; other kinds still request a save with nothing
            // changed.
            if ("st".equals(kind)) e.ud.forgetSentence(text);
            else if ("ac".equals(kind)) e.ud.forgetAcct(text);
            e.saveSoon(true);
        }

        /** 词表导入：网站解析成 [[词,拼音,…],...]，这里拼进记忆 */
        @JavascriptInterface public String importWords(String json, boolean freq) {
            if (!ok()) return "{\"n\":0}";
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return "{\"n\":0,\"err\":\"not_ready\"}";
            try {
                JSONArray a = new JSONArray(json);
                ArrayList<String[]> items = new ArrayList<>(a.length());
                // Reads at most 200000 rows and skips non-array rows; missing or null fields
                // become "", so ["词","ci"] gives {"词","ci",""}.
                for (int i = 0; i < a.length() && i < 200000; i++) {
                    JSONArray r = a.optJSONArray(i); if (r == null) continue;
                    items.add(new String[]{ r.optString(0, ""), r.isNull(1) ? "" : r.optString(1, ""),
                            r.isNull(2) ? "" : r.optString(2, "") });
                }
                int[] rc = e.ud.importWords(items, freq);
                e.saveSoon(true);
                // A memory sync starts only when at least one word was added.
                if (rc[0] > 0) Sync.memory(SettingsActivity.this, true, null);
                // total is the number of rows read, not the length of the input array.
                return new JSONObject().put("n", rc[0]).put("have", rc[1]).put("total", items.size()).toString();
            } catch (Exception ex) {
                return "{\"n\":0,\"err\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}";
            }
        }

        /** 列出本地快捷词 */
        @JavascriptInterface public String quickList() {
            if (!ok()) return "[]";
            Engine e = Engine.get(SettingsActivity.this);
            JSONArray a = new JSONArray();
            // Copies the map while holding the dictionary's lock, so entries are not changed
            // during the copy.
            if (e.ud != null) synchronized (e.ud) {
                for (Map.Entry<String, String> en : e.ud.quick.entrySet())
                    a.put(new JSONArray().put(en.getKey()).put(en.getValue()));
            }
            return a.toString();
        }
        @JavascriptInterface public void quickSet(String json) {
            if (!ok()) return;
            Engine e = Engine.get(SettingsActivity.this);
            if (e.ud == null) return;
            try {
                Sync.applyQuick(e, new JSONArray(json));
                // 本人新增/删除/改 —— 标脏后上传
                Prefs.get(SettingsActivity.this).put("quick_dirty", true);
                Sync.quick(SettingsActivity.this, true, msg -> event("quick", "{\"msg\":"
                    + JSONObject.quote(msg == null ? "" : msg) + "}"));
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public void requestMic() {
            if (!ok()) return;
            // The answer arrives in onRequestPermissionsResult and reaches the page as a "mic"
            // event.
            runOnUiThread(() -> requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_MIC));
        }
        /**
         * The forced check, unlike those in onCreate and onPause.
         */
        @JavascriptInterface public void checkUpdate() { if (ok()) Upd.check(SettingsActivity.this, true); }
        /** 点"立即安装"：记下时间后安装更新 */
        @JavascriptInterface public void installUpdate() {
            if (!ok()) return;
            // The time is saved and uiFront cleared before the installer starts.
            Upd.sp(SettingsActivity.this).edit().putLong("upd_reopen", System.currentTimeMillis()).apply();
            UpdReceiver.uiFront = false;
            Upd.installNow(SettingsActivity.this);
        }
        @JavascriptInterface public void openUrl(String url) {
            if (!ok()) return;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void reloadCenter() {
            // Loads the center directly, without the loading page or the offline timer, and leaves
            // remoteOk as it was.
            if (!ok()) return; runOnUiThread(() -> web.loadUrl(CENTER + "?app=android&v=109"));
        }
    }
}

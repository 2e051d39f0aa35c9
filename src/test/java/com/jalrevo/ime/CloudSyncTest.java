/*
 * Checks memory sync across installs, quick phrases in the cloud with their watermark, account
 * state and entitlements, and failing cloud calls, all against the server Start.cloud starts for
 * each test. The settings screen is driven through the JavaScript bridge object named MileApp.
 * Events for the page are read back from the last script its WebView evaluated, a MileAppEvent
 * call carrying a type and JSON. Sync calls report through a Done callback, and done() turns that
 * callback into a returned message, or null when the call reports nothing.
 */
package com.jalrevo.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Memory sync, quick phrases in the cloud and account state, against CloudStub in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CloudSyncTest {
    final Context app = RuntimeEnvironment.getApplication();
    HttpServer srv;

    @Before public void setUp() throws Exception {
        srv = Start.cloud();
    }
    @After public void tearDown() { srv.stop(0); }


    /** The centre screen once its page has loaded (so the bridge trusts it), waited past its first "me" event. */
    SettingsActivity center() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Fires the page-loaded callbacks so the bridge accepts calls, then lets the looper run
        // for 100 ms.
        shadowOf(a.web).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Waiting for the first me event means the account state has reached the page before the
        // test acts.
        event(a, "me");
        return a;
    }
    static SettingsActivity.Bridge bridge(SettingsActivity a) {
        return (SettingsActivity.Bridge) shadowOf(a.web).getJavascriptInterface("MileApp");
    }
    /** The JSON of the last page event of this type. */
    static JSONObject event(SettingsActivity a, String type) throws Exception {
        String js = until(() -> {
            // Only the last evaluated script is visible, so an event is found only while no newer
            // script has replaced it.
            String s = shadowOf(a.web).getLastEvaluatedJavascript();
            return s != null && s.contains("MileAppEvent(\"" + type + "\",") ? s : null;
        });
        a.web.evaluateJavascript("", null);                          // taken: the next wait sees only a newer event
        // The JSON is everything after the type's closing quote and comma, minus the script's last
        // character.
        return new JSONObject(js.substring(js.indexOf("\",") + 2, js.length() - 1));
    }
    static <T> T until(Supplier<T> f) throws Exception {
        // Runs up to 200 rounds of idle, check and a 50 ms sleep; the first non-null value ends
        // the wait.
        for (int i = 0; i < 200; i++) { Start.idle(); T v = f.get(); if (v != null) return v; Thread.sleep(50); }
        throw new AssertionError("timed out");
    }
    static String done(java.util.function.Consumer<Sync.Done> call) throws Exception {
        CompletableFuture<String> f = new CompletableFuture<>();
        // f::complete serves as the Done callback; a null message completes the future with null,
        // and done returns that null.
        call.accept(f::complete);
        // If the callback never comes, the call fails after 20 s with a TimeoutException.
        return f.get(20, TimeUnit.SECONDS);
    }
    static String notice(Start.Ime ime, String not) throws Exception {
        // Waits until the bar shows a notice that is neither null nor equal to not. This skips
        // past an in-progress notice to the outcome.
        return until(() -> not.equals(ime.s.root.bar.notice) ? null : ime.s.root.bar.notice);
    }

    @Test public void memoryLearnedOnOneInstallReachesAFreshOne() throws Exception {
        Start.login("amy");
        // Each #1 commits the first candidate after a word, which teaches the user dictionary.
        Start.Ime a = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).keys("n i h a o #1 w o x i a n g n i #1");
        int n = a.s.eng.ud.size();
        // Keeps the first install's memory export, to compare later with what the second install
        // gets back.
        String memA = bridge(center()).memoryJson();
        a.keys("menu:sync");
        assertEquals("☁ 输入记忆已同步（" + n + " 条）", notice(a, "☁ 正在同步输入记忆…"));
        // Waits for the dictionary to be written before the service is destroyed, so the first
        // install's memory is on disk.
        saved(a);
        a.sc.destroy();

        Start.fresh();                                               // a second, fresh install, same user
        // Deletes the local dictionary and clears every pref except api_base, which keeps the
        // client pointed at the test server.
        new File(app.getFilesDir(), "userdict.bin").delete();
        String base = Prefs.get(app).sp.getString("api_base", "");
        Prefs.get(app).sp.edit().clear().putString("api_base", base).commit();
        assertEquals(0, ready().ud.size());
        SettingsActivity c = center();
        bridge(c).syncNow();
        assertEquals("☁ 已从云端找回 " + n + " 条输入记忆", event(c, "sync").getString("msg"));
        // Importing the first install's export adds 0 entries, because the recovered memory
        // already holds them all.
        assertEquals(0, bridge(c).importMemory(memA));              // nothing of A's is missing
        // A new keyboard instance loads the recovered dictionary with the same count.
        assertEquals(n, new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).s.eng.ud.size());
    }

    @Test public void quickPhrasesPushPullAndKeepTheWatermark() throws Exception {
        Start.login("bo");
        ready();
        SettingsActivity c = center();
        SettingsActivity.Bridge m = bridge(c);
        m.quickSet("[[\"hi\",\"你好呀\"]]");
        assertEquals("☁ 常用语已保存到云端", event(c, "quick").getString("msg"));
        JSONObject cloud = Api.get(app).call("quick", null, true);
        assertEquals("[[\"hi\",\"你好呀\"]]", cloud.getJSONArray("items").toString());
        // The cloud's updated_at is kept locally as quick_rt, and the dirty flag clears once the
        // push has succeeded.
        assertEquals(cloud.getString("updated_at"), Prefs.get(app).sp.getString("quick_rt", ""));
        assertFalse(Prefs.get(app).sp.getBoolean("quick_dirty", true));
        // another device of the same user replaces the list: a pull applies it and moves the watermark
        String rt = Api.get(app).call("quick", new JSONObject("{\"items\":[[\"yo\",\"回头见\"]]}"), true).getString("updated_at");
        // The pull sees an updated_at that differs from quick_rt and applies the cloud list.
        assertEquals("☁ 常用语已从云端更新", done(d -> Sync.quick(app, true, d)));
        assertEquals("[[\"yo\",\"回头见\"]]", m.quickList());
        assertEquals(rt, Prefs.get(app).sp.getString("quick_rt", ""));
        assertNull(done(d -> Sync.quick(app, true, d)));             // same watermark: nothing to apply
        // quickFromCloud sets the list and the watermark directly.
        m.quickFromCloud("[[\"ok\",\"好的\"]]", "r3");
        assertEquals("[[\"ok\",\"好的\"]]", m.quickList());
        assertEquals("r3", Prefs.get(app).sp.getString("quick_rt", ""));
        // the cloud moved and holds the same phrase: a local edit merges it once
        Api.get(app).call("quick", new JSONObject("{\"items\":[[\"ok\",\"好的\"],[\"go\",\"走吧\"]]}"), true);
        m.quickSet("[[\"ok\",\"好的\"],[\"hm\",\"嗯\"]]");
        assertEquals("☁ 常用语已保存到云端", event(c, "quick").getString("msg"));
        // The local edit merges with the cloud list: ok appears once, then the cloud's go, then
        // the local hm.
        assertEquals("[[\"ok\",\"好的\"],[\"go\",\"走吧\"],[\"hm\",\"嗯\"]]", m.quickList());
        srv.createContext("/api/quick", x -> {                        // a phrase saved while a sync is under way
            Sync.addQuick(app, "在路上");
            byte[] b = "{\"ok\":true,\"items\":[],\"updated_at\":\"r4\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
        });
        // Marks an edit as pending so the sync pushes.
        Prefs.get(app).put("quick_dirty", true);
        done(d -> Sync.quick(app, true, d));
        assertTrue(m.quickList(), m.quickList().contains("在路上"));
        // The phrase added while the request was open survives the reply and stays marked dirty
        // for the next sync.
        assertTrue(Prefs.get(app).sp.getBoolean("quick_dirty", false));
    }

    @Test public void accountStateIsStoredAndShown() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).keys("tool:menu");
        assertTrue(ime.s.grid.title, ime.s.grid.title.endsWith("未登录"));
        // Logged out, the menu title ends with 未登录 and the sync item asks for login.
        assertTrue(ime.s.grid.items.contains("记忆同步\n需登录"));
        ime.keys("menu:sync");                                       // logged out: the centre opens at its login
        // The started activity carries #login as its hash extra.
        assertEquals("#login", shadowOf((android.app.Application) app).getNextStartedActivity().getStringExtra("hash"));
        // Logged out, the quick panel title has no cloud mark; after login it gains ☁.
        assertEquals("点一下直接发", ime.keys("tool:quick").s.grid.title);
        SettingsActivity c = center();
        SettingsActivity.Bridge m = bridge(c);
        assertFalse(new JSONObject(m.state()).getBoolean("logged"));

        Start.login("cy");
        m.refreshMe();
        JSONObject st = event(c, "me");
        assertTrue(st.getBoolean("logged"));
        assertFalse(st.getBoolean("vip"));
        // The me reply stores how many AI uses are left in ai_left.
        assertEquals(20, Prefs.get(app).sp.getInt("ai_left", 0));
        // applySkin returns false for a paid skin that is not owned.
        assertFalse(m.applySkin("moye"));                            // a paid skin stays refused while unpaid
        ime.keys("tool:menu");
        assertTrue(ime.s.grid.title, ime.s.grid.title.endsWith("已登录"));
        assertTrue(ime.s.grid.items.contains("记忆同步\n立即同步"));
        assertEquals("☁ 点一下直接发", ime.keys("tool:quick").s.grid.title);

        // The test route on the server grants moye to cy, and the next refreshMe brings the grant
        // in.
        Api.get(app).call("test/grant", new JSONObject("{\"user\":\"cy\",\"skins\":[\"moye\"]}"), false);
        m.refreshMe();
        event(c, "me");
        assertTrue(m.applySkin("moye"));
        assertEquals("moye", ThemeStore.get(app).current().id);
        m.setEntitlements("{\"skins\":[]}");                         // the centre's reply: nothing owned
        assertFalse(m.applySkin("moye"));
        // Losing the skin falls back to baijin.
        assertEquals("baijin", ThemeStore.get(app).current().id);
    }

    /** Logged out, a token the server refuses (401), and no server at all. */
    @Test public void failedCloudCallsGiveTheCodesMessages() throws Exception {
        ready();
        // Logged out, memory sync reports a login prompt.
        assertEquals("登录青禾社通行证后，记忆会自动保存到云端", done(d -> Sync.memory(app, true, d)));
        CookieManager.getInstance().setCookie(SettingsActivity.CENTER, "token=forged");
        assertEquals("请先登录青禾社通行证", done(d -> Sync.memory(app, true, d)));
        assertNull(done(d -> Sync.me(app, true, d)));
        // A refused me call leaves me_at at 0, and its Done callback gets null.
        assertEquals(0L, Prefs.get(app).sp.getLong("me_at", 0));
        int port;
        // Takes a free port and releases it, so nothing listens there.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Prefs.get(app).put("api_base", "http://127.0.0.1:" + port + "/api/");
        assertEquals("☁ 网络不好，稍后自动同步", done(d -> Sync.memory(app, true, d)));
        // A network failure does not stamp sync_at.
        assertEquals(0L, Prefs.get(app).sp.getLong("sync_at", 0));
        Prefs.get(app).put("quick_dirty", true);
        assertNull(done(d -> Sync.quick(app, true, d)));
        assertTrue(Prefs.get(app).sp.getBoolean("quick_dirty", false));   // the edit stays pending
    }

    Engine ready() throws Exception {
        Engine e = Engine.get(app);
        // Engine loading runs in the background, and ready turns true when it finishes. until
        // needs a non-null value to stop, so "" marks ready.
        until(() -> e.ready.get() ? "" : null);
        return e;
    }
    static void saved(Start.Ime a) throws Exception {
        // The dictionary counts as saved once the last save time has caught up with the last
        // change.
        until(() -> a.s.eng.ud.savedAt >= a.s.eng.ud.changedAt ? "" : null);
    }
}

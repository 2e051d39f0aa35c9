/*
 * Drives the settings, translate and update screens under Robolectric against an in-process
 * CloudStub server, which setUp starts fresh for each test and tearDown stops. The helpers open
 * the settings screen and force the centre's load to fail so the offline page shows, fetch the
 * page's MileApp bridge object, and type into the translate screen. The tests check that bridge
 * calls reach the keyboard, that the bridge answers only on certain pages, that updates download
 * and install under the right conditions, that translation and speech input work, and what happens
 * when calls fail. Background update work is awaited by polling Upd.running, which is why tearDown
 * waits for it before stopping the server.
 */
package com.jalrevo.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Settings centre, update, translate screen against CloudStub in-process; the bridge's trust rule; error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ScreensTest {
    /**
     * The tests compare WebView URLs against these strings exactly, so a change in how
     * SettingsActivity builds the centre URL breaks them; the v=109 matches the code that the
     * bridge's state() reports.
     */
    static final String HOME = SettingsActivity.CENTER + "?app=android&v=109", OFFLINE = "file:///android_asset/center/offline.html";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The number of installer sessions shows whether an update install was actually started.
     */
    final PackageInstaller pi = app.getPackageManager().getPackageInstaller();
    HttpServer srv;

    /**
     * Start.cloud resets the app singletons, signs out and points api_base at the new server. The
     * three static flags are reset by hand because static state outlives a single test in the same
     * JVM.
     */
    @Before public void setUp() throws Exception {
        srv = Start.cloud();
        Upd.installing = MileImeService.inputShown = UpdReceiver.uiFront = false;
    }
    /**
     * Waiting for Upd.running to clear first lets any background update call finish before its
     * server goes away.
     */
    @After public void tearDown() throws Exception { until(() -> !Upd.running); srv.stop(0); }

    static void until(BooleanSupplier f) throws Exception {
        // Polls up to 400 times, about 8 s of sleeping in all. Each pass drains the main looper
        // and then sleeps, so work on other threads can progress and its posted callbacks get run.
        for (int i = 0; i < 400; i++) { Start.idle(); if (f.getAsBoolean()) return; Thread.sleep(20); }
        throw new AssertionError("timed out");
    }
    /** The launcher opens the centre; its load fails here, so the offline page shows. */
    static ActivityController<SettingsActivity> settings() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Sixty ms of looper time is enough for the delayed load of HOME to start, as the next
        // assert checks.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertEquals(HOME, c.get().web.getUrl());
        // A reported main-frame error for the current URL makes the screen switch to the offline
        // asset.
        Start.centreFails(c.get().web);
        Start.idle();
        assertEquals(OFFLINE, c.get().web.getUrl());
        return c;
    }
    /**
     * The tests call the object registered under the JavaScript name MileApp directly, as a page's
     * script would.
     */
    static SettingsActivity.Bridge bridge(SettingsActivity a) { return (SettingsActivity.Bridge) shadowOf(a.web).getJavascriptInterface("MileApp"); }
    /**
     * The result view is a private field, so it is read by reflection.
     */
    static TextView result(TranslateActivity a) { return ReflectionHelpers.getField(a, "result"); }
    /** Types into the field and touches 翻译; buttons: 说话, language, 翻译, 复制. */
    static List<Button> translate(TranslateActivity a, String text) {
        // Buttons are collected in view-tree order, so index 2 is the translate button. The list
        // is returned so callers can press the others.
        List<Button> bs = Start.all(a.getWindow().getDecorView(), Button.class);
        Start.find(a.getWindow().getDecorView(), EditText.class).setText(text);
        bs.get(2).performClick();
        return bs;
    }

    @Test public void centreOfflinePageAndBridgeReachTheKeyboard() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0);
        SettingsActivity a = settings().get();
        SettingsActivity.Bridge b = bridge(a);
        b.openImeSettings();                                       // the offline page's two buttons
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Reloading puts the WebView back on the centre URL.
        b.reloadCenter();
        assertEquals(HOME, a.web.getUrl());
        b.openUrl("https://help.example/q");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://help.example/q", it.getAction() + " " + it.getData());

        // Before the fuzzy preference is switched on, "s a n g h a i" does not put 上海 first.
        assertNotEquals("上海", ime.keys("s a n g h a i").cands().get(0));
        b.setPref("fz_s", "true");                                 // fuzzy s=sh switched on from the centre
        // The seven del presses clear the seven letters s a n g h a i left from the previous line.
        assertEquals("上海", ime.keys("del del del del del del del s a n g h a i").cands().get(0));
        b.setPref("kb_h", "1");                                    // JSON 1 is stored as an int
        // The stored int 1 reads back in the keyboard's height menu as 标准.
        assertEquals("标准", ime.s.menuState("height"));
        JSONObject st = new JSONObject(b.state());
        // The code 109 matches the version in HOME; logged is false because setUp signed out.
        assertEquals("109 false true", st.getInt("code") + " " + st.getBoolean("logged") + " " + st.getBoolean("ready"));
        assertEquals("true 1", st.getJSONObject("prefs").getBoolean("fz_s") + " " + st.getJSONObject("prefs").get("kb_h"));
        Start.login("ann");
        assertTrue(new JSONObject(b.state()).getBoolean("logged"));
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);          // opened again 10 s on: only the new load's timer counts
        // After newIntent and 6 s more of looper time, the page is still the centre URL rather
        // than the offline page.
        c.newIntent(new Intent());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(HOME, c.get().web.getUrl());
    }

    @Test public void bridgeAnswersOnlyTrustedPages() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Running the load callbacks completes the screen's own first load before the listed URLs
        // are tried.
        shadowOf(a.web).performSuccessfulPageLoadClientCallbacks();
        SettingsActivity.Bridge b = bridge(a);
        // Only the first three are meant to be accepted: https on the centre host with or without
        // www, and the offline asset. The rest are plain http, another subdomain, another host, a
        // look-alike host that only begins with the centre's name, and a file outside the assets.
        String[] urls = {"https://www.ime-center.example/ShuRuFa/app/", "https://ime-center.example/x", OFFLINE,
                "http://www.ime-center.example/", "https://pay.ime-center.example/", "https://checkout.stripe.com/",
                "https://www.ime-center.example.evil.io/", "file:///sdcard/x.html"};
        for (int i = 0; i < urls.length; i++) {
            a.web.loadUrl(urls[i]);
            Start.idle();
            boolean ok = i < 3;
            // On a rejected page, state() returns "{}".
            assertEquals(urls[i], ok, !b.state().equals("{}"));
            // Each URL writes its own key ki, so a write made on an earlier page can't satisfy a
            // later check. On rejected pages neither the preference is stored nor an activity
            // started.
            b.setPref("k" + i, "true");
            b.openUrl("https://help.example/");
            assertEquals(urls[i], ok + " " + ok, Prefs.get(a).sp.contains("k" + i) + " " + (shadowOf(a).getNextStartedActivity() != null));
        }
    }

    @Test public void updateDownloadedThenInstalledWhenIdle() throws Exception {
        ActivityController<SettingsActivity> c = settings();
        until(() -> !Upd.running);                                 // the screen's own check: not on Wi-Fi, only noted
        SettingsActivity.Bridge b = bridge(c.get());
        b.checkUpdate();
        until(() -> !Upd.running);
        // The file name carries the stub's newer version code, 110.
        File f = new File(app.getFilesDir(), "upd-110.apk");
        assertEquals(f.getPath(), Upd.sp(app).getString("upd_file", ""));
        assertTrue(f.length() > 0);
        JSONObject u = new JSONObject(b.state()).getJSONObject("upd");
        assertEquals("true 1.1.0", u.getBoolean("ready") + " " + u.getString("name"));
        assertEquals(0, pi.getAllSessions().size());               // the settings screen is in front
        b.installUpdate();                                         // 立即安装
        until(() -> !Upd.sp(app).contains("upd_file"));            // UpdReceiver had the status (Robolectric omits EXTRA_STATUS: failure)
        // One session was created, for this app's own package.
        assertEquals(app.getPackageName(), pi.getAllSessions().get(0).getAppPackageName());
        // Once the package has been replaced, the receiver starts SettingsActivity.
        new UpdReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Pausing the screen means it is no longer the screen in front.
        c.pause();
        until(() -> !Upd.running);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);   // on Wi-Fi now
        // The active network is marked as Wi-Fi, so the update may be fetched and installed
        // without asking.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(NetworkCapabilities.TRANSPORT_WIFI));
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0);
        ime.s.onFinishInputView(true);                             // keyboard hidden: checked 4 s later
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The earlier session remains in the installer, so a count of 2 proves the idle install
        // created a second one.
        until(() -> pi.getAllSessions().size() == 2 && !Upd.running);
    }

    @Test public void translateScreen() throws Exception {
        Start.login("ann");
        TranslateActivity a = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        TextView res = result(a);
        // Input made only of spaces gives a toast and leaves the placeholder in place, with no
        // translation shown.
        List<Button> bs = translate(a, "  ");
        assertEquals("请先输入或说出内容 译文将显示在这里", ShadowToast.getTextOfLatestToast() + " " + res.getText());
        translate(a, "你好");
        // The stub's reply tags the text with the target language, here en.
        until(() -> res.getText().toString().equals("[en] 你好"));
        // The language button switches the target, and its label now reads → 中文.
        bs.get(1).performClick();
        assertEquals("→ 中文", bs.get(1).getText().toString());
        bs.get(2).performClick();
        until(() -> res.getText().toString().equals("[zh] 你好"));
        // The copy button puts the shown result on the clipboard.
        bs.get(3).performClick();
        assertEquals("[zh] 你好", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // The speech button needs both the audio permission and an installed recognition service,
        // so both are faked here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo ri = new ResolveInfo();                        // a system recognizer is installed
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = ri.serviceInfo.name = "com.example.asr";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        bs.get(0).performClick();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // With Chinese as the target, the recognizer is asked to listen in en-US.
        assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle r = new Bundle();
        r.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("good morning")));
        // The recognized text is sent through translation into zh like typed input.
        sr.triggerOnResults(r);
        until(() -> res.getText().toString().equals("[zh] good morning"));
    }

    @Test public void failedCallsAndUpdateRules() throws Exception {
        TranslateActivity a = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        translate(a, "你好");                                       // logged out: 401
        until(() -> result(a).getText().toString().equals("翻译失败"));
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0);
        ime.keys("menu:update");                                   // keyboard shown: downloaded, not installed
        until(() -> !Upd.running);
        File f = new File(Upd.sp(app).getString("upd_file", ""));
        assertTrue(f.isFile());
        assertEquals(0, pi.getAllSessions().size());
        // The installer reports that the user aborted the install.
        new UpdReceiver().onReceive(app, new Intent(UpdReceiver.ACT).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertTrue(f.isFile());                                    // install cancelled by the user: the package stays
        srv.createContext("/api/upd", x -> {                       // the server has nothing newer than 109
            byte[] o = "{\"code\":109,\"name\":\"1.0.9\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, o.length);
            x.getResponseBody().write(o);
            x.close();
        });
        ime.keys("menu:update");
        until(() -> !Upd.running);
        // A reply that is not newer than 109 deletes the downloaded package and empties Upd's
        // preferences.
        assertEquals("false {}", f.exists() + " " + Upd.sp(app).getAll());

        Start.login("bob");
        // The socket is closed once the try block ends, so api_base points at a freed port with no
        // server behind it.
        try (ServerSocket s = new ServerSocket(0)) { Start.api(s.getLocalPort()); }
        translate(a, "再见");                                       // network call fails
        until(() -> result(a).getText().toString().equals("翻译失败"));
        ime.keys("menu:update");
        until(() -> !Upd.running);
        // A failed update check leaves Upd's preferences empty.
        assertEquals("{}", Upd.sp(app).getAll().toString());
    }
}

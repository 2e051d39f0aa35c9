/*
 * Drives the running keyboard through live translation, the AI panel and voice input against an
 * HTTP server that Start.cloud starts before each test and tearDown stops. Each test types through
 * Start.Ime key strings, polls with until so network replies can land on the main looper, and then
 * reads state off the service's panels and bars. The error tests move from logged out to a token
 * the server does not know, a used-up free quota and a port where nothing listens, and compare the
 * message shown for each.
 */
package com.jalrevo.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Live translation, AI panel, voice against CloudStub in-process; then their 401/402/network paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CloudLiveTest {
    final Context app = RuntimeEnvironment.getApplication();
    HttpServer srv;

    @Before public void setUp() throws Exception {
        srv = Start.cloud();
    }
    @After public void tearDown() { srv.stop(0); }

    /**
     * Plants a token cookie on the centre's address. The tests pass a value the server does not
     * know.
     */
    static void cookie(String tok) { CookieManager.getInstance().setCookie(SettingsActivity.CENTER, "token=" + tok); }
    static void until(BooleanSupplier f) throws Exception {
        // Runs up to 400 rounds. Each round advances the main looper's clock by 50 ms, checks f,
        // then sleeps 20 ms of real time so background calls can finish.
        for (int i = 0; i < 400; i++) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); if (f.getAsBoolean()) return; Thread.sleep(20); }
        throw new AssertionError("timed out");
    }
    static Start.Ime ime() throws Exception { return new Start.Ime(InputType.TYPE_CLASS_TEXT, 0); }
    static void tap(Start.Ime ime, View v, RectF r, float dy) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);       // apart enough not to be a double tap
        // Lays the keyboard view out again before tapping the rect's centre; dy shifts the tap
        // vertically.
        Start.layout(ime.v); Start.tap(v, r.centerX(), r.centerY() + dy); Start.idle(); }
    /** The test microphone: voice_test.wav, 0.3 s quiet, 1.2 s of a 440 Hz tone, 1 s quiet. */
    void mic() throws Exception {
        // 2 bytes × 16000 samples/s × 2.5 s = 80000 bytes, which is 40000 samples of 16-bit mono.
        byte[] pcm = new byte[2 * 16000 * 5 / 2];
        // Samples 4800 to 23999 span 0.3 s to 1.5 s at 16 kHz; all other samples stay zero.
        for (int i = 4800; i < 24000; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Little-endian: the low byte goes first, then the high byte.
            pcm[2 * i] = (byte) v; pcm[2 * i + 1] = (byte) (v >> 8);
        }
        try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "voice_test.wav"))) { o.write(Voice.wav(pcm)); }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
    /** Types 你好 with translation on (field 你好 stays the source), waits for Tl to settle. */
    static Tl typeTl(Start.Ime ime) throws Exception {
        ime.keys("n i h a o space");
        // Settled means no request is left in flight and there is either an error code or a ready
        // result.
        until(() -> ime.s.tl.inflight.isEmpty() && (ime.s.tl.err != 0 || ime.s.tl.ready));
        return ime.s.tl;
    }
    static void aiDone(Start.Ime ime) throws Exception { until(() -> !ime.s.ai.busy); }
    static String voice(Start.Ime ime) throws Exception {
        ime.keys("tool:voice");
        // Waits for a non-zero error, so this helper only fits the failing paths. The notice it
        // returns is the one that error left on the bar.
        until(() -> ime.s.voice.err != 0);
        ime.s.voice.stop();
        return ime.s.root.bar.notice;
    }

    @Test public void liveTranslationReplacesTypedChinese() throws Exception {
        Start.login("amy");
        Start.Ime ime = ime().keys("tool:tr");
        assertEquals("tl", ime.s.panel);
        ime.keys("cell:1");                                           // 英语
        TlBar bar = ime.s.root.tlBar;
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The chosen language is stored per target app, under a key built from the field's
        // package.
        assertEquals("en", Prefs.get(app).sp.getString("tl_com.example.notes", ""));
        typeTl(ime);
        // The translation replaces the typed text while it is still composing, as the span check
        // after 完成 shows.
        assertEquals("[en] 你好", ime.text());
        assertEquals("✓ 已译好 · 点完成放进输入框 · 今日 1/20", bar.status());
        tap(ime, bar, bar.doneBox, 0);                                 // 完成
        assertEquals("[en] 你好", ime.text());
        // -1 means no composing span is left, so 完成 committed the text as it stood.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(ime.field.getText()));
        tap(ime, bar, bar.langBox, 0);                                 // the language chip reopens the panel
        assertEquals("tl", ime.s.panel);
        ime.keys("act:tl_off n i h a o space");
        // With translation off, the bar hides, and typing adds plain Chinese after the translated
        // text.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("[en] 你好你好", ime.text());
        // Turning translation off stores an empty language for this app.
        assertEquals("", Prefs.get(app).sp.getString("tl_com.example.notes", "x"));
    }

    @Test public void aiPanelListsStreamedResultsAndUsesOne() throws Exception {
        Start.login("bob");
        Start.Ime ime = ime().keys("n i h a o space tool:ai");
        AiPanel ai = ime.s.ai;
        assertEquals("ai", ime.s.panel);
        aiDone(ime);
        // The panel opens in polish mode, and the results fill in once the stream ends; here there
        // are three.
        assertEquals("polish", ai.mode);
        assertEquals("[[polish 1] 你好, [polish 2] 你好, [polish 3] 你好]", ai.results.toString());
        // Each chip switches the mode and fetches again; the first result then carries that mode's
        // tag.
        for (int i = 0; i < AiPanel.MODES.length; i++) {               // each chip
            tap(ime, ai, ai.chips.get(i), 0);
            aiDone(ime);
            assertEquals("[" + AiPanel.MODES[i][0] + " 1] 你好", ai.results.get(0));
        }
        assertEquals("今天还可免费用 10 次 · 会员无限次", ai.status);
        tap(ime, ai, ai.cards.get(1), ai.headH - ai.scrollY);          // use the first result
        // The committed text comes from the last mode tapped in the loop, and using a result
        // closes the panel.
        assertEquals("[zh 1] 你好", ime.text());
        assertEquals(null, ime.s.panel);
    }

    @Test public void voiceGoesToTheSystemRecognizerLoggedOutAndToAsrLoggedIn() throws Exception {
        mic();
        ComponentName rs = new ComponentName("com.example.rec", "com.example.rec.Rec");
        // Registers a service with the recognition intent filter, so the platform finds a system
        // recognizer.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Start.Ime ime = ime();
        ime.s.onSpaceLong();                                           // logged out: the system recognizer
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The logged-out path asks the system recognizer for zh-CN.
        assertEquals("zh-CN", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.List.of("你好")));
        // Hands the recognizer a result the way the service would; after idling, it is committed.
        sr.triggerOnResults(b);
        Start.idle();
        assertEquals("你好", ime.text());

        Start.login("cat");
        ime.keys("tool:voice");                                        // logged in: Voice → asr
        assertTrue(ime.s.root.bar.voiceOn);
        until(() -> ime.text().length() > 2);
        // The recognized tone arrives as a language tag and a one-digit seconds value, appended
        // after 你好.
        assertTrue(ime.text(), ime.text().matches("你好\\[zh\\] \\d\\.\\ds"));
        ime.keys("tool:voice");                                        // a second touch stops it
        until(() -> !ime.s.root.bar.voiceOn);
        ime.keys("tool:voice");                                        // stopped mid-sentence and at once started again:
        Thread.sleep(900);                                             // the sentence under way is heard once
        ime.s.startVoice(); ime.s.startVoice();
        until(() -> !ime.s.root.bar.voiceOn && !ime.s.voice.running());
        // There are exactly two recognized sentences in all, so the interrupted sentence was not
        // recognized twice.
        assertTrue(ime.text(), ime.text().matches("你好(\\[zh\\] \\d\\.\\ds){2}"));
    }

    @Test public void translationErrorsGiveTheCodesMessages() throws Exception {
        Start.Ime ime = ime().keys("tool:tr cell:1");                  // logged out
        assertEquals("登录蓝海通行证后即可同传（每天免费 30 句）· 点这里登录", ime.s.root.tlBar.status());
        // Logged out, translation leaves the typed source on show.
        assertEquals("你好", typeTl(ime).shown);                         // the source stays
        cookie("stale");                                               // 401
        assertEquals("登录青枫社通行证后即可同传（每天免费 30 句）· 点这里登录", typeTl(ime()).errMsg);
        Start.login("dan");                                                  // 402 past the free quota
        // Twenty direct calls use up the day's free translations before the keyboard sends its
        // own.
        for (int i = 0; i < 20; i++)
            Api.get(app).call("tl", new JSONObject().put("text", "早" + i).put("to", "en"), true);
        Start.Ime q = ime();
        Tl tl = typeTl(q);
        assertEquals("今天免费的 20 句同传用完了 · 开会员无限同传", q.s.root.tlBar.status());
        assertEquals(20, tl.used);
        tap(q, q.s.root.tlBar, q.s.root.tlBar.msgBox, 0);              // the message leads to the VIP page
        // Tapping the message starts an activity whose hash extra is #vip.
        assertEquals("#vip", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("hash"));
        // Port 0 binds a free port, and closing it leaves a port nothing listens on; Start.api
        // points the client there.
        try (ServerSocket s = new ServerSocket(0)) { Start.api(s.getLocalPort()); }   // nothing listens there
        assertEquals("网络有点慢，原文先放着 · 点这里重试", typeTl(ime()).errMsg);
    }

    @Test public void aiErrorsGiveTheCodesStates() throws Exception {
        Start.Ime ime = ime().keys("n i h a o space tool:ai");         // logged out
        assertEquals("登录蓝海通行证后即可使用（新用户每天免费 5 次）", ime.s.ai.status);
        // Logged out, the panel's action is login, and after the quota runs out it becomes vip.
        assertEquals("login", ime.s.ai.action);
        cookie("stale");
        ime.s.ai.ls.onMode("polish"); aiDone(ime);
        assertEquals("请先登录蓝海通行证", ime.s.ai.status);
        Start.login("eve");
        // i runs from 0 to 20, making 21 calls, enough to pass the free count.
        for (int i = 0; i <= 20; i++) { ime.s.ai.ls.onMode("polish"); aiDone(ime); }
        assertEquals("今天的免费次数用完了 · 开通会员无限次使用", ime.s.ai.status);
        assertEquals("vip", ime.s.ai.action);
        try (ServerSocket s = new ServerSocket(0)) { Start.api(s.getLocalPort()); }
        ime.s.ai.ls.onMode("polish"); aiDone(ime);
        assertEquals("网络不好，请再点一次", ime.s.ai.status);
    }

    @Test public void voiceErrorsGiveTheCodesNotices() throws Exception {
        mic();
        cookie("stale");
        assertEquals("登录青松社通行证后即可语音输入（每天免费 2 分钟） · 点这里登录", voice(ime()));
        Start.login("fay");                                                  // spend the 2 free minutes
        // 121 × 32000 bytes is 121 s of the same 16 kHz 16-bit audio, just past the two free
        // minutes.
        Api.get(app).call("asr", new JSONObject().put("audio", android.util.Base64.encodeToString(
                Voice.wav(new byte[121 * 32000]), android.util.Base64.NO_WRAP)).put("lang", "zh"), true);
        assertEquals("今天免费的 2 分钟语音输入用完了 · 开会员不限时长 · 点这里开通", voice(ime()));
        try (ServerSocket s = new ServerSocket(0)) { Start.api(s.getLocalPort()); }
        // With nothing listening, voice reports a network failure for the sentence.
        assertEquals("网络不好，这一句没识别出来，请再说一次", voice(ime()));
    }
}

package com.jalrevo.ime;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stubs.CloudStub;

/**
 * The README's start: plays the host's part only. Robolectric creates MileImeService, hands it an
 * input field, shows its input view at a phone's size and touches the keys given in -Dkeys where
 * KeyboardView drew them ("#N" touches the Nth candidate where the candidate bar drew it), then
 * prints the field and the candidates and saves target/keyboard.png. Tokens tool:NAME, menu:NAME,
 * cell:N, act:NAME and tab:N make the calls the candidate bar's tools, the menu and the panels make. -Dopen=settings|translate
 * starts that screen instead (-Dtext types into the translate field and touches its button).
 * -Dapi points the app's api_base at a running server; -Duser signs in there as the centre site leaves it (token cookie).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String api = System.getProperty("api");
        // Set before login, since login calls the server at api_base.
        if (api != null) Prefs.get(app).put("api_base", api);
        String user = System.getProperty("user");
        if (user != null) login(user);
        String open = System.getProperty("open", "");
        if (open.equals("settings")) settings();
        else if (open.equals("translate")) translate();
        else keyboard(System.getProperty("keys", ""));
    }

    void keyboard(String keys) throws Exception {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT, 0);
        System.out.println("engine ready: " + ime.s.eng.ready.get() + (ime.s.eng.error != null ? " " + ime.s.eng.error : ""));
        ime.keys(keys);
        for (int i = 0; i < 40; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); }   // 2 s for calls under way
        System.out.println("field: " + ime.text());
        System.out.println("candidates: " + ime.cands());
        MileImeService s = ime.s;
        if (s.root.bar.notice != null) System.out.println("notice: " + s.root.bar.notice);
        if (s.tlActive()) System.out.println("translation bar: " + s.root.tlBar.status());
        if ("ai".equals(s.panel)) System.out.println("panel ai: " + s.ai.status + " " + s.ai.results);
        else if ("skin".equals(s.panel)) for (ThemeStore.Info i : s.store.list())
            System.out.println("skin " + i.id + " " + i.name + " price " + i.price + (s.store.owned(i.id) ? " owned" : "") + (i.id.equals(s.theme.id) ? " (on)" : ""));
        else if (s.panel != null) System.out.println("panel " + s.panel + ": " + String.valueOf(s.grid.items).replace('\n', ' '));
        File png = new File("target/keyboard.png");
        Bitmap b = Bitmap.createBitmap(ime.v.getWidth(), ime.v.getHeight(), Bitmap.Config.ARGB_8888);
        ime.v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("png: " + png.getAbsolutePath());
        // Destroying the service ends the session.
        ime.sc.destroy();
    }

    /** The host's side of one keyboard session: the service bound to a field in an activity, its input view shown. */
    static final class Ime {
        /**
         * Only created. doStartInput below binds it to the field.
         */
        final ServiceController<MileImeService> sc = Robolectric.buildService(MileImeService.class).create();
        final MileImeService s = sc.get();
        final EditText field;
        final EditorInfo ei = new EditorInfo();
        final View v;

        Ime(int inputType, int imeOptions) throws Exception {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            field = new EditText(host);
            field.setInputType(inputType);
            field.setImeOptions(imeOptions);
            host.setContentView(field);
            field.getViewRootImpl().windowFocusChanged(true);   // the host's window has focus, so key events reach the field
            field.requestFocus();
            // Set before onCreateInputConnection so the service sees a host package.
            ei.packageName = "com.example.notes";
            InputConnection ic = field.onCreateInputConnection(ei);
            // Called reflectively with restarting=false, as the framework starts input. This must
            // come before the input view is created and shown.
            ReflectionHelpers.callInstanceMethod(s, "doStartInput", ClassParameter.from(InputConnection.class, ic),
                    ClassParameter.from(EditorInfo.class, ei), ClassParameter.from(boolean.class, false));
            v = s.onCreateInputView();
            s.setInputView(v);
            s.onStartInputView(ei, false);
            // Waits up to 100 × 100 ms = 10 s for the engine, idling so its completion is
            // delivered. It does not fail if the engine isn't ready; callers check.
            for (int i = 0; i < 100 && !s.eng.ready.get(); i++) { Thread.sleep(100); idle(); }
            // Key and candidate rects exist only after measure, layout and draw.
            layout(v);
        }

        /** Touches each space-separated key: a key's label or name, or #N for the Nth candidate. */
        Ime keys(String keys) {
            for (String k : keys.trim().split("\\s+")) {
                // An empty or blank keys string splits into a single "" token.
                if (k.isEmpty()) continue;
                if (k.startsWith("#")) {
                    // #N is one-based: #1 is box 0.
                    int n = Integer.parseInt(k.substring(1)) - 1;
                    if (n < 0 || n >= s.root.bar.boxes.size()) throw new IllegalArgumentException("no candidate " + k);
                    tap(s.root.bar, s.root.bar.boxes.get(n).centerX(), s.root.bar.boxes.get(n).centerY());
                } else if (k.contains(":")) {       // tool:emoji menu:layout cell:3 act:tone tab:2 — the views' own listener calls
                    String a = k.substring(k.indexOf(':') + 1);
                    switch (k.substring(0, k.indexOf(':'))) {
                        case "tool": s.onTool(a); break;
                        case "menu": s.menuClick(a); break;
                        // cell:N and tab:N are one-based as well.
                        case "cell": s.grid.ls.onItem(Integer.parseInt(a) - 1); break;
                        case "act": s.grid.ls.onAction(a); break;
                        case "tab": s.grid.ls.onTab(Integer.parseInt(a) - 1); break;
                        default: throw new IllegalArgumentException(k);
                    }
                } else {
                    Kb.Key key = key(k);
                    tap(s.kv, key.r.centerX(), key.r.centerY());
                }
                idle();
                // A key may switch layout or refill the bar, so rects are refreshed before the
                // next token.
                layout(v);
            }
            return this;
        }

        Kb.Key key(String k) {
            // An exact label or name wins. Only then is case ignored, so "a" still finds a shifted
            // "A".
            for (Kb.Key kk : s.kv.layout.all())
                if (k.equals(kk.label) || k.equals(name(kk))) return kk;
            for (Kb.Key kk : s.kv.layout.all()) if (k.equalsIgnoreCase(kk.label)) return kk;
            throw new IllegalArgumentException("no key " + k + " on " + s.kv.layout.id);
        }

        String text() { return field.getText().toString(); }
        java.util.List<String> cands() { return s.root.bar.cands; }
    }

    /** Names for keys without a plain label. */
    static String name(Kb.Key k) {
        // Keys with any other code get null, which no token ever equals.
        switch (k.code) {
            case Kb.SPACE: return "space";
            case Kb.DEL: return "del";
            case Kb.ENTER: return "enter";
            case Kb.SHIFT: return "shift";
            case Kb.SYM: return "sym";
            case Kb.LANG: return "lang";
            default: return null;
        }
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point share downTime t, with the up 50 ms later: a tap, not a
        // long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void layout(View v) {
        int w = v.getResources().getDisplayMetrics().widthPixels;
        // Exact screen width, unspecified height, so the view picks its own height.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        // createBitmap rejects a zero width or height, hence at least 1. Drawing is what places
        // the keys and candidate boxes.
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** Points the app's api_base at a server on this machine's port. */
    static void api(int port) { Prefs.get(RuntimeEnvironment.getApplication()).put("api_base", "http://127.0.0.1:" + port + "/api/"); }

    /** For the cloud tests: a fresh app, signed out, talking to a new in-process CloudStub. */
    static HttpServer cloud() throws Exception {
        fresh();
        // Removing the cookies means every cloud test starts signed out.
        CookieManager.getInstance().removeAllCookies(null);
        // Port 0 lets the system pick a free port. It is read back on the next line.
        HttpServer srv = CloudStub.start(0);
        api(srv.getAddress().getPort());
        return srv;
    }

    /** Signs in on the server at api_base as the centre site leaves it: the token cookie for SettingsActivity.CENTER. */
    static void login(String user) throws Exception {
        // The token goes on the CENTER URL, where the screens read it.
        CookieManager.getInstance().setCookie(SettingsActivity.CENTER, "token=" + Api.get(RuntimeEnvironment.getApplication())
                .call("login", new JSONObject().put("user", user), false).getString("token"));
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** Drops the app's process-wide singletons, as a new process would: tests call it first, and
     *  again to stand for a restart (the files and preferences stay). */
    static void fresh() {
        Engine e = ReflectionHelpers.getStaticField(Engine.class, "inst");
        // Waits up to 100 × 50 ms = 5 s for a load under way to finish or fail before its
        // singleton is dropped.
        if (e != null) for (int i = 0; i < 100 && !e.ready.get() && e.error == null; i++) SystemClock.sleep(50);
        // Files and preferences stay. Only these singletons reset.
        for (Class<?> c : new Class<?>[]{Engine.class, Prefs.class, ThemeStore.class, ClipHistory.class, Api.class})
            ReflectionHelpers.setStaticField(c, "inst", null);
    }

    void settings() {
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        WebView w = find(a.getWindow().getDecorView(), WebView.class);
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);     // the screen loads the centre after its loading page
        System.out.println("settings loads: " + w.getUrl());
        centreFails(w);
        idle();
        System.out.println("settings shows: " + w.getUrl());
    }

    /** Plays the network's part for the settings screen: the centre can't be reached here, so the WebView reports its
     *  main-frame load failed (as a device's WebView does), and the pages loaded after it finish loading. */
    static void centreFails(WebView w) {
        WebResourceRequest r = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, x) -> m.getName().equals("isForMainFrame") ? (Object) true : m.getName().equals("getUrl") ? Uri.parse(w.getUrl()) : null);
        Shadows.shadowOf(w).performSuccessfulPageLoadClientCallbacks();
        Shadows.shadowOf(w).getWebViewClient().onReceivedError(w, r, null);
    }

    void translate() throws Exception {
        Activity a = Robolectric.buildActivity(TranslateActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        String text = System.getProperty("text");
        EditText in = find(root, EditText.class);
        if (text != null && in != null) {
            in.setText(text);
            // Touches the first button whose text contains 翻译.
            for (Button b : all(root, Button.class)) if (b.getText().toString().contains("翻译")) { b.performClick(); break; }
            for (int i = 0; i < 50; i++) { idle(); Thread.sleep(100); }   // real time: the call runs on its own thread
        }
        for (TextView t : all(root, TextView.class)) System.out.println("translate shows: " + t.getText());
    }

    static <T extends View> T find(View v, Class<T> c) {
        java.util.List<T> l = all(v, c);
        return l.isEmpty() ? null : l.get(0);
    }
    /**
     * Depth-first in child order, parent before children. find() takes the first match, or null
     * when there is none.
     */
    static <T extends View> java.util.List<T> all(View v, Class<T> c) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }
}

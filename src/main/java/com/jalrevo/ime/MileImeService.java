/*
 * Runs the input method: it builds the keyboard view tree, sends key, candidate-bar and grid-panel
 * callbacks either into a Composer (pinyin) or straight to the field, and drives clipboard
 * history, quick phrases, account suggestions, English completion, skins, voice input and an AI
 * panel. Per-field state (password, number field, field kind, lang, layout, tlField) is set in
 * onStartInput and read by almost every handler. Each edit the service makes stamps ownEditAt, so
 * onUpdateSelection can ignore the selection updates those edits cause for 500 ms and treat later
 * ones as outside cursor moves. Keyboard-typed text builds up in typed and is learned sentence by
 * sentence into eng.ud, while pasted text skips it. When tlActive() holds, commits, deletes and
 * text reads go to the tl buffer instead of the field. UI callbacks run on the main looper, and
 * the AI request runs on a worker thread that posts back through h.
 */
package com.jalrevo.ime;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.jalrevo.ime.engine.Decoder;
import com.jalrevo.ime.engine.Shuangpin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the three listener interfaces itself, so KeyboardView, CandBar and Composer call
 * straight back into this object once onCreateInputView and onCreate have wired them.
 */
public class MileImeService extends InputMethodService
        implements KeyboardView.Listener, CandBar.Listener, Composer.Out {

    /**
     * Shared engine taken from Engine.get in onCreate; its ud field can be null, and every
     * learning or suggestion path checks for that before using it.
     */
    Engine eng;
    Prefs prefs;
    ThemeStore store;
    Theme theme;
    ImeView root;
    KeyboardView kv;
    GridPanel grid;
    SkinGrid skins;
    AiPanel ai;
    Tl tl;
    Voice voice;
    ClipboardManager cm;
    ClipboardManager.OnPrimaryClipChangedListener clipL;
    /**
     * Main-looper handler: all delayed work (engine polling, skin trial expiry, account
     * re-suggest) and every result coming back from a worker thread is posted here, so view state
     * is only touched on the UI thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    Kb.Layout layout;
    String lang = "zh";
    Composer comp;
    String panel = null;   // null=键盘，其余为面板名：clip/quick/cands/skin/tl/menu/sym/emoji/ai
    /**
     * Selected tab index inside the current grid panel; showPanel resets it to 0, and onTab
     * updates it before refilling.
     */
    int panelTab = 0;
    /**
     * All five flags are recomputed per field in onStartInput, except zhCapsOnce, which the SEP
     * key toggles on the full pinyin keyboard to send the next letter uppercase and bypass the
     * composer.
     */
    boolean password, numberField, inMulti, zhCapsOnce, noPersonal;
    // 输入记忆：本框里经键盘上屏的文字
    final StringBuilder typed = new StringBuilder();
    /**
     * Index into typed up to which text has already been learned; it is pulled back when typed is
     * trimmed or shortened, so it never points past the end.
     */
    int learnedTo = 0;
    boolean enLearnable = true;
    // 数字框临时进数字盘时记住原来的盘
    Kb.Layout prevLayout;
    /**
     * English suggestions currently offered in the bar; enSuggest replaces the whole list instead
     * of editing it in place.
     */
    List<String> enSug = new ArrayList<>();
    int fieldKind = 0;          // 当前输入框类型：0普通 1邮箱 2电话（onStartInput 判定）
    List<String> acctSug = new ArrayList<>();  // 账号联想（选中上屏）
    String acctTok = "";    // 当前账号 token（选中时先删它再上屏）
    /**
     * Posted with a 120 ms delay after outside cursor moves, so account suggestions are recomputed
     * once the field settles; it does nothing while the composer owns the bar.
     */
    final Runnable acctLater = () -> { if (!comp.composing() && !comp.predicting) { acctSuggest(); refreshBar(); } };

    /**
     * The listening flag and sr belong only to the system SpeechRecognizer fallback used when the
     * user is not logged in.
     */
    boolean listening = false;
    SpeechRecognizer sr;

    long ownEditAt = 0L;   // 自己编辑输入框的时刻（onUpdateSelection 忽略此后 500ms 内的变化）
    boolean tlField = true;         // 当前输入框允许同传吗（密码框/数字/邮箱/网址不给）
    String curPkg = "";             // 按 App 记上次同传目标语言
    String clipOffer = null;        // 检测到的新复制内容（候选栏提示）
    int lastSelEnd = -1;            // 上次光标位置（检测光标被动移动）
    int expectSel = -1;
    boolean selfApp = false;        // 输入框属于本 App
    final StringBuilder selfText = new StringBuilder();
                                    // 本 App 输入框的影子文本（最多 300 字）
    static volatile boolean inputShown;

    /**
     * Time of the last English space; a second space within 450 ms may turn into ". ", and it is
     * reset to 0 after that so a third space does not chain.
     */
    long lastSpaceAt = 0L;
    /**
     * Time of the last shift tap; a second tap within 350 ms while shift is one-shot locks it.
     */
    long shiftAt = 0L;
    /**
     * The Paint is used only for hasGlyph checks, and the map caches each answer per string so
     * every emoji is measured once per service instance.
     */
    final Paint glyphP = new Paint();
    final HashMap<String, Boolean> glyphOk = new HashMap<>();
    /**
     * Snapshots of exactly what the clip and quick grids show, so an item index from the grid maps
     * back to the same entry even if the stores change later.
     */
    List<ClipHistory.Clip> clipsShown = new ArrayList<>();
    List<String> quickShown = new ArrayList<>();

    /**
     * Gives tl access to the input connection, a context and eng.s2t; tlOwnEdit stamps ownEditAt
     * so tl's own writes are not mistaken for outside selection changes.
     */
    final Tl.Host tlHost = new Tl.Host() {
        @Override public InputConnection ic() { return getCurrentInputConnection(); }
        @Override public void tlOwnEdit() { ownEditAt = SystemClock.uptimeMillis(); }
        @Override public void tlChanged() { if (root != null) root.tlBar.invalidate(); }
        // With enter true the field's enter action runs after the buffer is placed; otherwise the
        // user only gets a notice.
        @Override public void tlFinished(boolean enter) {
            if (enter) doEnterRaw();
            else toast("✓ 译文已放进输入框");
            refreshBar();
        }
        @Override public S2T s2t() { return eng.s2t; }
        @Override public Context ctx() { return MileImeService.this; }
    };

    final TlBar.Listener tlListener = new TlBar.Listener() {
        @Override public void onTlLang() { showPanel("tl"); }
        @Override public void onTlDone() { tl.finish(false); }
        @Override public void onTlOff() { setTl(null); }
        // The err code chooses the tap action: 1 opens the login page, 2 the membership page, and
        // any other value retries.
        @Override public void onTlMsg() {
            if (tl.err == 1) openCenter("#login/tl");
            else if (tl.err == 2) openCenter("#vip");
            else tl.retry();
        }
    };

    /**
     * One listener serves every GridPanel screen; each callback dispatches on the current panel
     * name.
     */
    final GridPanel.Listener gridListener = new GridPanel.Listener() {
        @Override public void onItem(int i) {
            // A null panel is mapped to "" because switching on a null String throws a
            // NullPointerException.
            String p = panel == null ? "" : panel;
            switch (p) {
                case "tl":
                    // Index guard against Tl.LANGS; picking a language sets it and returns to the
                    // keyboard.
                    if (i < Tl.LANGS.length) { setTl(Tl.LANGS[i][0]); back(); }
                    break;
                case "sym":
                    commitDirect(grid.items.get(i));
                    break;
                case "clip":
                    if (i < clipsShown.size()) { commitPaste(clipsShown.get(i).text); back(); }
                    break;
                case "menu":
                    menuClick(MENU[i][0]);
                    break;
                // After a pick the panel closes if the composer has nothing left to show;
                // otherwise the bar and grid are refilled with the new candidates.
                case "cands":
                    comp.pick(i);
                    if (!comp.composing() && !comp.predicting) { back(); break; }
                    refreshBar();
                    showCands();
                    break;
                case "emoji": {
                    String e = grid.items.get(i);
                    commitDirect(e);
                    // Tab 0 is recents and the last tab is kaomoji, so only picks from real emoji
                    // tabs update the recent list.
                    if (panelTab != grid.tabs.size() - 1) addRecentEmoji(e);   // 颜文字不进最近
                    break;
                }
                case "quick":
                    if (i < quickShown.size()) { commitPaste(quickShown.get(i)); back(); }
                    break;
                default:
                    break;
            }
        }
        // Long-press meaning depends on the panel: clip saves to quick phrases or toggles pin,
        // quick pins to top, cands forgets a memory.
        @Override public void onItemLong(int i) {
            if ("clip".equals(panel) && i < clipsShown.size()) {
                String msg = Sync.addQuick(MileImeService.this, clipsShown.get(i).text);
                if (msg.startsWith("这段话已经")) {   // 已在常用语里：改为切换置顶
                    ClipHistory hist = ClipHistory.get(MileImeService.this);
                    // indexOf searches the unsorted history for the clip object shown in the
                    // sorted list; if it is not found (idx < 0) only the Sync message is shown.
                    int idx = hist.list.indexOf(clipsShown.get(i));
                    if (idx >= 0) {
                        hist.togglePin(idx);
                        msg = hist.list.get(idx).pin ? "📌 已在常用语里，这里也帮你置顶了" : "已取消置顶（常用语里还在）";
                    }
                }
                toast(msg);
                fillClip();
            } else if ("quick".equals(panel) && i < quickShown.size()) {
                Sync.topQuick(MileImeService.this, quickShown.get(i));
                toast("📌 已置顶");
                fillQuick();
            } else if ("cands".equals(panel)) {
                onCandLong(i);
            }
        }
        // Clip and quick share one two-tab strip, so changing tabs also renames the panel; later
        // onItem calls then reach the right case.
        @Override public void onTab(int tab) {
            panelTab = tab;
            if ("emoji".equals(panel)) fillEmoji();
            else if ("sym".equals(panel)) fillSym();
            else if ("clip".equals(panel) || "quick".equals(panel)) {
                panel = tab != 0 ? "quick" : "clip";
                if (tab == 0) fillClip(); else fillQuick();
            }
        }
        @Override public void onBack() { back(); }
        @Override public void onAction(String act) {
            switch (act) {
                case "center": openCenter(""); break;
                case "tl_clip": openAi("tr"); break;
                case "tl_off": setTl(null); back(); break;
                case "tone": {
                    // Cycles the tone through six values, for example 5 wraps back to 0 (default),
                    // and the choice is saved as emoji_tone.
                    int t = (Emoji.tone + 1) % 6;
                    Emoji.tone = t;
                    prefs.put("emoji_tone", t);
                    fillEmoji();
                    toast("表情肤色：" + new String[]{"黄色（默认）", "白", "中浅", "中等", "中深", "深"}[t]);
                    break;
                }
                case "store": openCenter("#store"); break;
                case "quick_field": toast(Sync.addQuick(MileImeService.this, fieldText())); fillQuick(); break;
                case "quick_edit": openCenter("#quick"); break;
                case "clip_clear":
                    ClipHistory.get(MileImeService.this).clear();
                    fillClip();
                    toast("已清空（置顶的保留）");
                    break;
                default: break;
            }
        }
    };

    /**
     * Owned skins apply at once; others are applied as a timed trial kept in store.trialId and
     * store.trialUntil.
     */
    final SkinGrid.Listener skinListener = new SkinGrid.Listener() {
        @Override public void onSkin(ThemeStore.Info info) {
            if (store.owned(info.id)) {
                prefs.put("theme", info.id);
                store.trialId = null;
                applyTheme(true);
                skins.set(store.list(), info.id, theme);
                toast("已换上「" + info.name + "」");
                return;
            }
            // 未拥有：试用 3 分钟，到期后恢复
            prefs.put("theme", info.id);
            store.trialId = info.id;
            store.trialUntil = System.currentTimeMillis() + 180000L;
            applyTheme(true);
            skins.set(store.list(), info.id, theme);
            toast("试用「" + info.name + "」3 分钟 · 喜欢就点「皮肤商城」✦" + info.price + " 永久拥有");
            // Runs 1 s after the 180 s trial ends so trialUntil has surely passed;
            // applyTheme(true) then makes store.current() pick the theme again.
            h.postDelayed(() -> {
                if (store.trialId != null && System.currentTimeMillis() >= store.trialUntil) applyTheme(true);
            }, 181000L);
        }
        @Override public void onSkinLong(ThemeStore.Info info) {
            if (info.custom) {
                if (store.delete(info.id)) {
                    // If the deleted skin was the active one, the preference falls back to
                    // "baijin" before the theme is applied again.
                    if (prefs.theme().equals(info.id)) prefs.put("theme", "baijin");
                    applyTheme(true);
                    skins.set(store.list(), prefs.theme(), theme);
                    toast("已删除自制皮肤");
                }
            } else {
                openCenter("#skin/" + info.id);
            }
        }
        @Override public void onStore() { openCenter("#store"); }
        @Override public void onBack() { back(); }
        @Override public void onMake() { openCenter("#make"); }
    };

    /**
     * Engine, prefs and store are fetched first because Composer and the tl host reach eng through
     * them.
     */
    @Override public void onCreate() {
        super.onCreate();
        eng = Engine.get(this);
        prefs = Prefs.get(this);
        store = ThemeStore.get(this);
        comp = new Composer(eng, this);
        tl = new Tl(tlHost);
        cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Records each new primary clip in ClipHistory unless the current field is a password
        // field; only the first item is coerced to text, and any exception from reading the clip
        // is swallowed.
        clipL = () -> {
            if (password) return;     // 密码框不收
            try {
                ClipData cd = cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence t = cd.getItemAt(0).coerceToText(this);
                    if (t != null) ClipHistory.get(this).add(t.toString());
                }
            } catch (Exception ignored) {}
        };
        try { cm.addPrimaryClipChangedListener(clipL); } catch (Exception ignored) {}
        Upd.checkLater(this, 30_000);
    }

    /**
     * Unregisters the clip listener, releases the system recognizer if one was created, and forces
     * a save of the engine data.
     */
    @Override public void onDestroy() {
        try { cm.removePrimaryClipChangedListener(clipL); } catch (Exception ignored) {}
        if (sr != null) try { sr.destroy(); } catch (Exception ignored) {}
        eng.saveSoon(true);
        super.onDestroy();
    }

    /**
     * Builds the whole view tree and wires every listener; applyTheme(true) comes last because it
     * styles kv, grid and ai and sizes root, all of which must exist by then.
     */
    @Override public View onCreateInputView() {
        root = new ImeView(this);
        kv = new KeyboardView(this);
        kv.ls = this;
        kv.popup = root.overlay;
        grid = new GridPanel(this);
        skins = new SkinGrid(this);
        ai = new AiPanel(this);

        root.bar.ls = this;
        root.tlBar.ls = tlListener;
        root.tlBar.tl = tl;
        grid.ls = gridListener;
        skins.ls = skinListener;
        ai.ls = aiListener;
        root.body.addView(kv);
        applyTheme(true);
        return root;
    }

    /**
     * All three must hold: tl exists, tl reports on, and the current field allows it.
     */
    boolean tlActive() {
        return tl != null && tl.on() && tlField;
    }

    /**
     * Without force, nothing happens when store.current() returns the same theme object; when root
     * is still null the theme is only remembered and applied later by onCreateInputView.
     */
    void applyTheme(boolean force) {
        Theme t = store.current();
        if (!force && t == theme) return;
        theme = t;
        if (root == null) return;
        root.effects = prefs.effects();
        root.setTheme(t);
        kv.setTheme(t);
        grid.setTheme(t);
        ai.setTheme(t);
        // layout is null before the first onStartInput, so the keyboard falls back to the layout
        // for the current lang.
        kv.set(layout != null ? layout : layoutFor(lang), t);
        sizes();
    }
    /**
     * Heights scale by screen density and the kbHeight preference; for example, density 2.0 in
     * portrait with kbHeight 1.0 gives keys of 106 px, 4 rows give a 424 px keyboard, and the bar
     * is 92 px.
     */
    void sizes() {
        if (root == null) return;
        float d = getResources().getDisplayMetrics().density;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        float keyH = (land ? 40 : 53) * d * prefs.kbHeight();
        int rows = layout != null ? layout.rows.size() : 4;
        root.setSizes((int) ((land ? 40 : 46) * d),
                tlActive() ? (int) ((land ? 28 : 32) * d) : 0,
                (int) (keyH * rows));
        // The bar reads tlOn to draw its tl state, so it is refreshed with the sizes every time.
        root.bar.tlOn = tlActive();
        // 同传按钮的新功能红点：打开过同传面板就灭
        root.bar.trNew = !prefs.sp.getBoolean("tl_seen", false);
        root.bar.invalidate();
    }
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        sizes();
    }

    // ============ 布局 ============
    Kb.Layout layoutFor(String lang) {
        // English gets the plain qwerty; Chinese uses the nine-key layout when the py9 preference
        // is set, otherwise pinyin qwerty, where single-letter keys get shuangpin hints when the
        // scheme is known.
        if (lang.equals("en")) return Kb.qwerty(false);
        if (prefs.layout().equals("py9")) return Kb.t9();
        Kb.Layout l = Kb.qwerty(true);
        String sp = prefs.shuangpin();
        if (Shuangpin.known(sp))
            for (Kb.Key k : l.all()) if (k.type == Kb.T_LETTER && k.label.length() == 1)
                k.sub = Shuangpin.hint(sp, k.label.charAt(0));
        return l;
    }
    /**
     * comp.nine follows the layout id so the composer knows when nine-key decoding is needed.
     */
    void setLayout(Kb.Layout l) {
        layout = l;
        comp.nine = l.id.equals("py9");
        if (kv != null) {
            kv.set(layout, theme);
            kv.composing = comp.composing();
        }
        sizes();
    }

    // ============ 生命周期 ============
    @Override public void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        // Clears composer and suggestions for the new field; flushTyped first learns whatever the
        // previous field left unlearned, then empties typed.
        comp.clear();
        enSug.clear(); acctSug.clear(); flushTyped();   // 换输入框：上个框没学完的补学
        // A field in this app's own package switches edits to the selfText shadow with key-event
        // deletes.
        selfApp = info.packageName != null && info.packageName.equals(getPackageName());
        selfText.setLength(0);
        int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        int var = info.inputType & InputType.TYPE_MASK_VARIATION;
        // Text fields with any of the three password variations and numeric password fields count
        // as passwords.
        password = cls == InputType.TYPE_CLASS_TEXT && (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || cls == InputType.TYPE_CLASS_NUMBER && var == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        // The no-personalized-learning flag is only read from API 26 (O) on, and it turns off
        // learning just as a password field does.
        noPersonal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0;
        eng.noLearn = password || noPersonal;
        // Number, datetime and phone classes start on the Kb.num layout.
        numberField = cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_DATETIME
                || cls == InputType.TYPE_CLASS_PHONE;
        // Password, email and URI fields are forced to English regardless of the saved language.
        boolean en = password || cls == InputType.TYPE_CLASS_TEXT &&
                (var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || var == InputType.TYPE_TEXT_VARIATION_URI
                || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        inMulti = (info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        // 字段类型（账号联想用）：只在本地判定
        boolean isMail = cls == InputType.TYPE_CLASS_TEXT && (var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        // Password or no-learning fields are always kind 0; otherwise email variations give 1, the
        // phone class gives 2, and the rest fall back to the hint text check.
        fieldKind = (password || noPersonal) ? 0 : isMail ? 1
                : cls == InputType.TYPE_CLASS_PHONE ? 2
                : kindFromHint(info, cls);
        if (en) lang = "en"; else lang = prefs.sp.getString("lang", "zh");
        // 数字框进数字盘，并记住原来的盘供切回
        prevLayout = numberField ? layoutFor(lang) : null;
        layout = numberField ? Kb.num() : layoutFor(lang);
        comp.nine = layout.id.equals("py9");
        // Resets the composer's context at the start of a new field (argument true).
        comp.resetContext(true);
        lastSelEnd = info.initialSelEnd;
        // Buffered tl text from the previous field is dropped so it cannot land in this one.
        if (tl.hasText() || !tl.shown.isEmpty()) tl.clearBuffer();
        // 同传：按 App 记上次语言；密码框/数字框/英文框/本 App 不给
        curPkg = info.packageName == null ? "" : info.packageName;
        // tl is only allowed in ordinary text fields of other apps.
        tlField = !(password || numberField || en || noPersonal || curPkg.equals(getPackageName()));
        // The language saved for this package is restored only when Tl.lang recognizes it;
        // otherwise tl.to is null.
        tl.to = Tl.lang(prefs.sp.getString("tl_" + curPkg, "")) != null
                ? prefs.sp.getString("tl_" + curPkg, "") : null;
        tl.err = 0;
    }

    /**
     * Runs each time the keyboard is shown: returns to the key body, refreshes theme, emoji tone,
     * layout, enter label and auto-shift, offers suggestions, and skips the Sync calls in password
     * fields.
     */
    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        if (root == null) return;
        panel = null;
        showBody(kv);
        applyTheme(false);
        Emoji.tone = prefs.emojiTone();
        setLayout(layout);
        updateEnterLabel(info);
        shiftAuto();
        acctSuggest();      // 进输入框就联想账号
        offerClip();
        refreshBar();
        if (!password) {
            Sync.memory(this, false, this::toast);
            Sync.me(this, false, s -> h.post(() -> applyTheme(false)));
            Sync.quick(this, false, null);
        }
        if (!eng.ready.get()) waitEngine();
        inputShown = true;
    }
    /**
     * Polls every 150 ms until the engine is ready, then refreshes the bar; if loading failed it
     * shows a 4 s notice and stops polling.
     */
    void waitEngine() {
        if (eng.ready.get()) { refreshBar(); return; }
        if (eng.error != null) { root.bar.notice("词库加载失败，请打开弥勒输入法 App 修复", 4000); return; }
        h.postDelayed(this::waitEngine, 150);
    }
    /**
     * inputShown is cleared here and checked by the runnable 4 s later, so Upd.check only runs
     * when the keyboard stayed hidden that long.
     */
    @Override public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        inputShown = false;
        stopVoice();
        comp.clear();
        eng.saveSoon(true);   // 收键盘时存盘
        // 收键盘 4 秒后仍未重新弹出才检查更新
        h.postDelayed(() -> { if (!inputShown) Upd.check(this, false); }, 4000);
    }
    /**
     * Ends the field: learns and clears typed, drops account suggestions and any tl buffer.
     */
    @Override public void onFinishInput() {
        super.onFinishInput();
        comp.clear();
        flushTyped();
        acctSug.clear();
        if (tl.hasText() || !tl.shown.isEmpty()) tl.clearBuffer();
    }

    /**
     * Joins hint, field name and label into one lowercase string and checks keyword patterns in
     * it.
     */
    static int kindFromHint(EditorInfo info, int cls) {
        String h = ((info.hintText == null ? "" : info.hintText.toString()) + " "
                + (info.fieldName == null ? "" : info.fieldName) + " "
                + (info.label == null ? "" : info.label.toString())).toLowerCase(Locale.ROOT);
        // All three parts empty leaves only two spaces, which trims to empty and gives kind 0.
        if (h.trim().isEmpty()) return 0;
        if (h.matches("(?s).*(邮箱|郵箱|e-?mail|电子邮件|電子郵件|郵件地址).*")) return 1;
        // Phone keywords count only in text or number fields and only without code or password
        // words; for example "phone verification code" contains "code" and stays kind 0.
        if ((cls == InputType.TYPE_CLASS_TEXT || cls == InputType.TYPE_CLASS_NUMBER)
                && h.matches("(?s).*(手机|手機|电话|電話|phone|mobile|联系方式|聯繫方式).*")
                && !h.matches("(?s).*(验证码|驗證碼|code|密码|密碼).*")) return 2;
        return 0;
    }

    @Override public void onUpdateSelection(int os, int oe, int ns, int ne, int cs, int ce) {
        super.onUpdateSelection(os, oe, ns, ne, cs, ce);
        // 同传缓冲有字时，外部改了选区/光标 → 清缓冲
        if ((tl.hasText() || !tl.shown.isEmpty()) && SystemClock.uptimeMillis() - ownEditAt >= 500) {
            if (cs >= 0 && ce >= 0) {
                // A selection (ns != ne) or a cursor not at the composing end (ne != ce) means the
                // user moved away; composing is finished and stamped as an own edit so the
                // follow-up update is ignored.
                if (ns != ne || ne != ce) {
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        ownEditAt = SystemClock.uptimeMillis();
                        ic.finishComposingText();
                    }
                    tl.clearBuffer();
                }
            } else if (!tl.shown.isEmpty()) {
                tl.clearBuffer();
            }
        }
        // 本 App 输入框：外部改动后影子不可信，清空
        if (selfApp && SystemClock.uptimeMillis() - ownEditAt >= 500 && ne != lastSelEnd)
            selfText.setLength(0);
        // An outside cursor move breaks the contiguity of typed, so it is learned and reset;
        // account suggestions are then recomputed after 120 ms.
        if (SystemClock.uptimeMillis() - ownEditAt >= 500 && ne != lastSelEnd) {
            flushTyped();
            if (!acctSug.isEmpty() || fieldKind != 0)
                { h.removeCallbacks(acctLater); h.postDelayed(acctLater, 120); }
        }
        if (SystemClock.uptimeMillis() - ownEditAt < 500) { lastSelEnd = ne; return; }  // 自己刚编辑完，更新位置即可
        // An outside move drops any pinyin in progress and any prediction, and resets the
        // composer's context without the start-of-field flag.
        if (ne != lastSelEnd) {
            if (comp.composing()) { comp.clear(); refreshBar(); }
            comp.resetContext(false);
            if (comp.predicting) { comp.stopPredict(); refreshBar(); }
        }
        lastSelEnd = ne;
    }

    /**
     * Maps the field's IME action to a key label; other actions leave null so the keyboard draws
     * its default enter label.
     */
    void updateEnterLabel(EditorInfo info) {
        if (kv == null) return;
        int a = info.imeOptions & EditorInfo.IME_MASK_ACTION;
        String s = null;
        if (a == EditorInfo.IME_ACTION_SEARCH) s = "搜索";
        else if (a == EditorInfo.IME_ACTION_SEND) s = "发送";
        else if (a == EditorInfo.IME_ACTION_GO) s = "前往";
        else if (a == EditorInfo.IME_ACTION_NEXT) s = "下一项";
        else if (a == EditorInfo.IME_ACTION_DONE) s = "完成";
        kv.enterLabel = s;
    }

    // ============ 上屏与输入记忆 ============
    static final int CHUNK = 16000;   // 单次 commitText 的最大长度，超长文本分块提交
    /**
     * Composer.Out entry for finished text; while tl is active the text goes to the tl buffer and
     * never reaches the field.
     */
    @Override public void commit(String raw) {
        if (tlActive()) {                           // 同传开着：原文进译文缓冲
            tl.append(raw);
            return;
        }
        commitRaw(raw);
    }
    void commitRaw(String s) { commitRaw(s, true); }
    /**
     * Committed text also goes to the 300-char selfText shadow in own-app fields and, when learn
     * is true, to typed.
     */
    void commitRaw(String s, boolean learn) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || s == null || s.isEmpty()) return;
        if (selfApp) {      // 影子文本封顶 300 字
            selfText.append(s);
            if (selfText.length() > 300) selfText.delete(0, selfText.length() - 300);
        }
        if (learn) noteTyped(s);
        // Stamped before committing so the selection update this causes is ignored by
        // onUpdateSelection.
        ownEditAt = SystemClock.uptimeMillis();
        // Long text is sent in CHUNK pieces inside one batch edit; for example 40 000 chars go as
        // 16 000, 16 000 and 8 000.
        if (s.length() <= CHUNK) { ic.commitText(s, 1); return; }
        ic.beginBatchEdit();
        try {
            for (int i = 0; i < s.length(); ) {
                int e = Math.min(s.length(), i + CHUNK);
                // 别把代理对从中间劈开
                if (e < s.length() && Character.isHighSurrogate(s.charAt(e - 1))) e--;
                ic.commitText(s.substring(i, e), 1);
                // Stamped again after every piece, since a very long commit can take more than 500
                // ms.
                ownEditAt = SystemClock.uptimeMillis();
                i = e;
            }
        } finally { ic.endBatchEdit(); }
    }
    void commitDirect(String s) {   // emoji/符号：先定字再上屏，停联想
        if (comp.composing()) comp.commitFirst();
        comp.stopPredict();
        commit(s);
    }
    /**
     * Pastes clipboard or quick-phrase text: it fixes any pinyin first and clears all suggestion
     * lists.
     */
    void commitPaste(String s) {    // 剪贴板/常用语粘贴
        if (s == null || s.isEmpty()) return;
        if (comp.composing()) comp.commitFirst();
        comp.stopPredict(); acctSug.clear(); enSug.clear();
        // 同传开着：不太长的内容进译文缓冲
        if (tlActive() && s.length() + tl.src.length() <= 600) { tl.append(s); return; }
        if (tlActive()) {
            if (tl.hasText()) tl.commitNow();
            toast("内容比较长，已原样粘贴（长文翻译请用「译 → 翻译剪贴板」）");
        }
        // typed is learned and reset first, so no learned sentence can span the pasted text.
        flushTyped();
        commitRaw(s, false);    // 粘贴的内容不进输入记忆
    }
    /**
     * typed keeps at most 600 chars; for example, at 610 chars with learnedTo 605 it drops 10 from
     * the front and learnedTo becomes 595.
     */
    void noteTyped(String s) {
        if (password || noPersonal || eng.noLearn) return;
        typed.append(s);
        if (typed.length() > 600) {
            int drop = typed.length() - 600;
            typed.delete(0, drop);
            learnedTo = Math.max(0, learnedTo - drop);
        }
        // 只在句末标点或回车之后才学
        if (SENT_END.indexOf(s.charAt(s.length() - 1)) >= 0) learnTyped();
    }
    /**
     * Removes n code points from the end, treating a surrogate pair as one, and pulls learnedTo
     * back to the new length.
     */
    void typedBack(int n) {     // 退格同步输入记忆
        for (int i = 0; i < n && typed.length() > 0; i++) {
            int len = typed.length();
            typed.setLength(typed.length() - ((len >= 2
                    && Character.isSurrogatePair(typed.charAt(len - 2), typed.charAt(len - 1))) ? 2 : 1));
        }
        if (learnedTo > typed.length()) learnedTo = typed.length();
    }
    /**
     * learnedTo is moved forward before the learning checks, so text skipped while learning is off
     * is never learned later.
     */
    void learnTyped() {         // 学还没学过的部分：按句切分，另扫邮箱/电话
        if (learnedTo >= typed.length()) return;
        String seg = typed.substring(learnedTo);
        learnedTo = typed.length();
        if (eng.ud == null || eng.noLearn || password || noPersonal || !eng.ud.learning) return;
        int start = 0;
        // Splits at each SENT_END char; for example "你好。再见" learns "你好。" and then the unfinished
        // "再见".
        for (int i = 0; i < seg.length(); i++)
            if (SENT_END.indexOf(seg.charAt(i)) >= 0) {
                eng.ud.learnSentence(seg.substring(start, i + 1)); start = i + 1;
            }
        if (start < seg.length()) eng.ud.learnSentence(seg.substring(start));
        // Every email-shaped match in the new segment is stored as an account.
        Matcher mm = EMAIL.matcher(seg);
        while (mm.find()) eng.ud.learnAcct(mm.group());
        // In phone fields everything but digits and '+' is stripped; for example "(010) 1234-5678"
        // becomes "01012345678", 11 digits, inside the 7–15 range and so learned.
        if (fieldKind == 2) {                      // 电话框：整段数字当号码
            String pd = seg.replaceAll("[^0-9+]", "");
            int dn = pd.replace("+", "").length();
            if (dn >= 7 && dn <= 15) eng.ud.learnAcct(pd);
        } else {                                   // 其他框：只认手机号/国际号码格式
            // Elsewhere only PHONE matches count, and group 1 leaves out the lookaround context.
            Matcher pm = PHONE.matcher(seg);
            while (pm.find()) eng.ud.learnAcct(pm.group(1));
        }
        eng.saveSoon(false);
    }
    /**
     * Learns anything pending, then empties typed and resets learnedTo to 0.
     */
    void flushTyped() { learnTyped(); typed.setLength(0); learnedTo = 0; }
    /**
     * Gives the Composer up to the last 40 chars of context, taken from the tl buffer when it
     * holds text and from typed otherwise.
     */
    @Override public String recent() {
        if (tlActive() && tl.hasText()) return tl.before(40);
        int n = typed.length();
        return typed.substring(Math.max(0, n - 40));
    }

    /**
     * Rebuilds acctSug from the token before the cursor; it returns with an empty list in password
     * or no-learning fields, while composing, or before the views exist.
     */
    void acctSuggest() {         // 账号联想：邮箱补全/电话补全
        acctSug.clear(); acctTok = "";
        if (password || noPersonal || eng.ud == null || comp.composing() || root == null) return;
        boolean numKb = layout != null && layout.id.equals("num");
        // Ordinary fields only get account suggestions on the English or number keyboard, and in
        // Chinese only when accounts are stored.
        if (fieldKind == 0 && !lang.equals("en") && !numKb) return;
        if (fieldKind == 0 && eng.ud.acct.isEmpty() && !lang.equals("en")) return;
        CharSequence bch = textBefore(64);
        String bef = bch == null ? "" : bch.toString();
        int t = bef.length();
        // Walks back over ASCII letters, digits and "@._%+-"; for example "mail me at tom@gm"
        // gives the token "tom@gm".
        while (t > 0) {
            char c = bef.charAt(t - 1);
            if (c < 128 && (Character.isLetterOrDigit(c) || "@._%+-".indexOf(c) >= 0)) t--;
            else break;
        }
        String tok = bef.substring(t);
        LinkedHashSet<String> cand = new LinkedHashSet<>();
        int at = tok.indexOf('@');
        boolean mailField = fieldKind == 1 || (at > 0 && lang.equals("en"));
        if (mailField) {
            cand.addAll(eng.ud.accts("email", tok, 5));
            // 敲了 name@ 后补常用域名
            if (at > 0 && tok.indexOf('@', at + 1) < 0) {
                String local = tok.substring(0, at), dom = tok.substring(at + 1).toLowerCase(Locale.ROOT);
                for (String d : MAIL_DOMAINS) {
                    if (cand.size() >= 6) break;
                    if (d.startsWith(dom) && !d.equals(dom)) cand.add(local + "@" + d);
                }
            }
        } else if (fieldKind == 2 || (numKb && tok.length() >= 3)) {
            String digits = tok.replaceAll("[^0-9+]", "");
            if (digits.length() == tok.length())
                cand.addAll(eng.ud.accts("phone", digits, 4));
        } else if (lang.equals("en") && tok.length() >= 3 && at < 0) {
            cand.addAll(eng.ud.accts("email", tok, 2));
        }
        if (cand.isEmpty()) return;
        acctSug.addAll(cand);
        // The token is kept so onPick can delete it before committing the chosen account.
        acctTok = tok;
    }
    /**
     * Local part, '@', one or more dot-separated labels, and a final alphabetic part of at least 2
     * letters.
     */
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * Either 11 digits starting 1[3-9] or '+' with 8–15 digits; the lookarounds reject runs that
     * are part of a longer number.
     */
    static final Pattern PHONE = Pattern.compile("(?<![0-9])(1[3-9][0-9]{9}|\\+[0-9]{8,15})(?![0-9])");
    static final String SENT_END = "。！？!?；;\n";   // 句末字符
    /**
     * Array order is the order in which domain completions are offered.
     */
    static final String[] MAIL_DOMAINS = {"qq.com","163.com","gmail.com","126.com","outlook.com","icloud.com","hotmail.com","foxmail.com","sina.com","yahoo.com","139.com","aliyun.com"};

    @Override public void onPress(Kb.Key k) {
        feedback(k);
    }

    /**
     * Vibrates for vibStrength ms with amplitude min(255, dur*6+40), for example 20 ms gives 160;
     * below API 26 it uses the duration-only call, and if vibration throws it falls back to view
     * haptics.
     */
    void feedback(Kb.Key k) {
        if (prefs.vibrate()) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                int dur = prefs.vibStrength();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(dur, Math.min(255, dur * 6 + 40)));
                else v.vibrate(dur);
            } catch (Exception ignored) {
                // 振动不可用时退回到 View 的触感反馈
                if (kv != null) kv.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
        if (prefs.sound()) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Delete, space and enter get their own system click sounds; every other key plays the
            // standard one.
            int fx = k.code == Kb.DEL ? AudioManager.FX_KEYPRESS_DELETE
                    : k.code == Kb.SPACE ? AudioManager.FX_KEYPRESS_SPACEBAR
                    : k.code == Kb.ENTER ? AudioManager.FX_KEYPRESS_RETURN
                    : AudioManager.FX_KEYPRESS_STANDARD;
            am.playSoundEffect(fx, 0.5f);
        }
    }

    /**
     * Only the two pinyin layouts send letters to the composer; the number or English layout
     * commits directly even when lang is zh.
     */
    boolean zh() {
        return lang.equals("zh") && layout != null && (layout.id.equals("py26") || layout.id.equals("py9"));
    }

    // ============ 键盘事件 ============
    @Override public void onKey(Kb.Key k) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Control codes are handled here and return; any other key falls through to the letter,
        // nine-key and text handling below.
        switch (k.code) {
            case Kb.CLEAR: comp.clear(); refreshBar(); return;
            case Kb.SEP:
                // On the nine-key layout SEP is an apostrophe while composing and opens symbols
                // otherwise.
                if (layout.id.equals("py9")) {
                    if (comp.composing()) { comp.type('\''); refreshBar(); }
                    else showPanel("sym");
                } else {
                    // 全键盘：拼音中输入分隔符，否则切换下一个字母大写
                    if (comp.composing()) { comp.type('\''); refreshBar(); }
                    else { zhCapsOnce = !zhCapsOnce; kv.shift = zhCapsOnce ? 1 : 0; kv.invalidate(); }
                }
                return;
            case Kb.BACK:
                // Pending pinyin is fixed before the switch, then the saved letter layout comes
                // back and the saved value is cleared.
                commitComposing();
                setLayout(prevLayout != null ? prevLayout : layoutFor(lang));  // 回到进数字盘前在用的盘
                prevLayout = null;
                return;
            case Kb.NUM: prevLayout = layout; commitComposing(); setLayout(Kb.num()); return;
            // Toggles zh/en, saves it, rebuilds the layout and auto-shift, and shows the new
            // language name for 600 ms.
            case Kb.LANG: {
                commitComposing();
                lang = lang.equals("zh") ? "en" : "zh";
                prefs.put("lang", lang);
                setLayout(layoutFor(lang));
                shiftAuto();
                enSug.clear(); refreshBar();
                root.bar.notice(lang.equals("zh") ? "中文" : "English", 600);
                return;
            }
            case Kb.SYM: showPanel("sym"); return;
            case Kb.SPACE: doSpace(); return;
            case Kb.ENTER: doEnter(); return;
            case Kb.DEL: doDelete(); return;
            case Kb.SHIFT: {
                // Shift cycles 0 off, 1 one-shot, 2 locked; for example a tap at 0 ms gives 1 and
                // another at 200 ms gives 2, while a second tap after 400 ms goes from 1 back to
                // 0, and any tap from 2 gives 0.
                long now = SystemClock.uptimeMillis();
                if (kv.shift == 0) kv.shift = 1;
                else if (kv.shift == 1 && now - shiftAt < 350) kv.shift = 2;
                else kv.shift = 0;
                shiftAt = now;
                kv.invalidate();
                return;
            }
        }
        if (k.type == Kb.T_LETTER) {
            char ch = k.label.charAt(0);
            // Letters feed the composer only on pinyin layouts with no caps-once pending;
            // caps-once sends one uppercase letter past the composer and then clears itself.
            if (zh() && !zhCapsOnce) {
                comp.type(ch); refreshBar();
            } else if (zhCapsOnce) {
                zhCapsOnce = false; kv.shift = 0;
                commitDirect(String.valueOf(Character.toUpperCase(ch)));
                kv.invalidate();
            } else {
                // Shift 1 is used up by one letter, while the locked state 2 stays.
                commit(String.valueOf(kv.shift > 0 ? Character.toUpperCase(ch) : ch));
                if (kv.shift == 1) { kv.shift = 0; kv.invalidate(); }
                enSuggest();
            }
            return;
        }
        // 九宫格：带下挂字母的键输入该字母
        if (k.type == Kb.T_DIGIT && layout.id.equals("py9") && k.sub != null) {
            comp.type(k.sub.charAt(0)); refreshBar(); return;
        }
        // Output prefers the key's text, then its sub label, then its main label.
        String out = k.text != null ? k.text : k.sub != null ? k.sub : k.label;
        doText(out);
    }

    @Override public void onText(String s) { doText(s); }
    void doText(String s) {
        // A single char that is not a letter or digit counts as punctuation.
        boolean punct = (s.length() == 1 && !Character.isLetterOrDigit(s.charAt(0)));
        if (comp.composing()) comp.commitFirst();
        comp.stopPredict();
        // inPrefEnPunct always returns false, so the English board always converts full-width
        // punctuation through toHalf.
        if (lang.equals("en") && !inPrefEnPunct()) s = toHalf(s);
        // The word before the cursor is learned before the punctuation goes in, because after the
        // commit currentEnWord would read empty.
        if (lang.equals("en") && punct) learnLastEnWord();   // 标点上屏前学光标前的词
        commit(s);
        // Punctuation is passed to the composer, and after a comma or enumeration comma it asks
        // for a sentence prediction.
        if (punct) { comp.notePunct(); if ("，,、".contains(s)) comp.predictSentence(); }
        if (lang.equals("en")) enSuggest();
        else acctSuggest();
        refreshBar();
    }

    /**
     * Only the six listed full-width marks are mapped; all other strings pass through unchanged.
     */
    static String toHalf(String s) {   // 英文盘：全角标点转半角
        switch (s) {
            case "。": return ".";
            case "！": return "!";
            case "，": return ",";
            case "：": return ":";
            case "；": return ";";
            case "？": return "?";
            default: return s;
        }
    }

    /**
     * Delete is tried in order: the composer's preedit, then the tl buffer, then the own-app
     * shadow, then the real field; the first that applies ends it.
     */
    void doDelete() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ownEditAt = SystemClock.uptimeMillis();
        // comp.back() returns true when it used the delete on the preedit.
        if (comp.back()) { refreshBar(); return; }
        if (comp.predicting) { comp.stopPredict(); refreshBar(); }
        if (tlActive() && tl.hasText()) { tl.deleteBack(1); if (lang.equals("en")) enSuggest(); return; }
        // Own-app fields delete by key event through selfDel and keep typed in step.
        if (selfApp) { selfDel(1); typedBack(1); if (lang.equals("en")) enSuggest(); else { if (!acctSug.isEmpty() || fieldKind != 0) { acctSuggest(); refreshBar(); } } return; }
        CharSequence sel = ic.getSelectedText(0);
        // Deleting a selection empties typed completely, because its link to the field text is
        // lost.
        if (sel != null && sel.length() > 0) { ic.commitText("", 1); typed.setLength(0); learnedTo = 0; } else {  // 删选区
            CharSequence b2 = ic.getTextBeforeCursor(2, 0);
            // With nothing readable before the cursor a real DEL key event is sent, so the app can
            // handle it itself.
            if (b2 == null || b2.length() == 0) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            else ic.deleteSurroundingText(b2.length() == 2 && Character.isSurrogatePair(b2.charAt(0), b2.charAt(1)) ? 2 : 1, 0);
            typedBack(1);
        }
        if (lang.equals("en")) enSuggest();
        else { if (!acctSug.isEmpty() || fieldKind != 0 || layout.id.equals("num")) { acctSuggest(); refreshBar(); } }
    }

    /**
     * Deletes one word back: trailing whitespace first, then a run of Han chars or a run of
     * letters and digits, depending on the char just before the cursor.
     */
    @Override public void onDelSwipe() {        // 左滑整词删
        if (comp.composing()) { comp.clear(); refreshBar(); return; }
        if (tlActive() && tl.hasText()) { tl.deleteWord(); return; }
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence b = selfApp ? selfText.toString()
                : ic.getTextBeforeCursor(40, 0);
        if (selfApp && (b == null || b.length() == 0)) { selfDel(1); return; }
        if (b == null || b.length() == 0) return;
        // For "hello world  " the trailing spaces are skipped, then "world" is walked back, so 7
        // chars ("world  ") are removed.
        int i = b.length();
        while (i > 0 && Character.isWhitespace(b.charAt(i - 1))) i--;
        boolean han = i > 0 && Character.UnicodeScript.of(b.charAt(i - 1)) == Character.UnicodeScript.HAN;
        while (i > 0) {
            char c = b.charAt(i - 1);
            if (Character.isWhitespace(c)) break;
            if (han ? Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN : !Character.isLetterOrDigit(c)) break;
            i--;
        }
        // When nothing matched, for example "abc!", one char is still deleted.
        if (i == b.length()) i--;   // 至少删一个字符
        if (selfApp) { selfDel(b.length() - Math.max(0, i)); typedBack(b.length() - Math.max(0, i)); return; }
        ic.deleteSurroundingText(b.length() - Math.max(0, i), 0);
        typedBack(b.length() - Math.max(0, i));
    }
    // 本 App 输入框：用退格键事件删，同时同步影子文本
    void selfDel(int n) { for (int i = 0; i < Math.max(1, n); i++) { sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL); int L=selfText.length(); if(L>0){selfText.setLength(L-(L>=2&&Character.isSurrogatePair(selfText.charAt(L-2),selfText.charAt(L-1))?2:1));} } }

    /**
     * While composing, space picks the first candidate; in English it may insert a period and then
     * refreshes auto-shift and suggestions.
     */
    void doSpace() {
        if (comp.composing()) { comp.commitFirst(); refreshBar(); return; }   // 空格选第一项
        if (comp.predicting) comp.stopPredict();
        if (lang.equals("en")) {
            long now = SystemClock.uptimeMillis();
            CharSequence b2 = textBefore(2);
            // Double space needs the setting on, under 450 ms between spaces, and a letter or
            // digit before the first space: "hi " plus space becomes "hi. ".
            if (prefs.doubleSpace() && now - lastSpaceAt < 450
                    && b2 != null && b2.length() == 2 && b2.charAt(1) == ' ' && Character.isLetterOrDigit(b2.charAt(0))) {
                deleteBefore(1);   // 双空格 → 句点+空格
                commit(". ");
                lastSpaceAt = 0; shiftAuto(); refreshBar();
                return;
            }
            lastSpaceAt = now;
            // The finished word is learned before the space goes in, while it is still the word
            // before the cursor.
            learnLastEnWord();
            commit(" ");
            shiftAuto();
            enSuggest();
            refreshBar();
            return;
        }
        commit(" ");
        refreshBar();
    }

    /**
     * Always false, so English punctuation is always half-width.
     */
    boolean inPrefEnPunct() { return false; }

    /**
     * Enter in pinyin commits the raw letters; with tl text buffered it finishes tl and sends
     * enter; otherwise it goes to the field.
     */
    void doEnter() {
        if (comp.composing()) { comp.commitRaw(); refreshBar(); return; }   // 拼音中回车：字母原样上屏
        comp.stopPredict();
        if (tlActive() && tl.hasText()) { tl.finish(true); refreshBar(); return; }
        doEnterRaw();
    }

    /**
     * learnTyped runs first so text ended by enter is learned even when no newline char is
     * committed.
     */
    void doEnterRaw() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        learnTyped();
        EditorInfo ei = getCurrentInputEditorInfo();
        int act = ei == null ? 0 : (ei.imeOptions & EditorInfo.IME_MASK_ACTION);
        boolean noAct = ei != null && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0;
        // Multi-line fields, the no-enter-action flag and action NONE get a committed newline; a
        // single-line UNSPECIFIED field gets an ENTER key event; any other action is performed on
        // the field.
        if (noAct || act == EditorInfo.IME_ACTION_NONE || act == EditorInfo.IME_ACTION_UNSPECIFIED || inMulti) {
            if (!inMulti && !noAct && act == EditorInfo.IME_ACTION_UNSPECIFIED)
                sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
            else commitRaw("\n");
        } else
            ic.performEditorAction(act);   // 发送/搜索/下一项等按输入框声明执行
        comp.notePunct();
        refreshBar();
    }

    /**
     * Fixes pending pinyin with its first candidate and stops prediction before a mode switch.
     */
    void commitComposing() { if (comp.composing()) comp.commitFirst(); comp.stopPredict(); }

    /**
     * Cursor keys are ignored while composing, so the field cursor cannot move under the preedit.
     */
    @Override public void onCursor(int dir) {
        if (comp.composing()) return;
        sendDownUpKeyEvents(dir < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
    }
    @Override public void onSpaceLong() { startVoice(); }

    /**
     * Reads n chars before the cursor from the tl buffer when it has text, then from the own-app
     * shadow, then from the field; null only when no connection exists.
     */
    CharSequence textBefore(int n) {
        if (tlActive() && tl.hasText()) return tl.before(n);   // 同传缓冲有字时读缓冲
        if (selfApp) { int L = selfText.length(); return selfText.substring(Math.max(0, L - n)); }
        InputConnection ic = getCurrentInputConnection();
        return ic == null ? null : ic.getTextBeforeCursor(n, 0);
    }
    /**
     * Keeps typed in step before deleting; tl buffer deletes do not touch typed.
     */
    void deleteBefore(int n) {
        if (n <= 0) return;
        if (tlActive() && tl.hasText()) { tl.deleteBack(n); return; }
        typedBack(n);
        if (selfApp) { selfDel(n); return; }
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.deleteSurroundingText(n, 0);
    }

    /**
     * English auto-capitalisation: own-app fields check the shadow for empty text or a sentence
     * end, other fields ask the field's caps mode, and the tl buffer check overrides both.
     */
    void shiftAuto() {  // 英文盘句首自动大写（密码框不做）
        if (kv == null) return;
        if (lang.equals("en") && prefs.autoCap() && !password) {
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) return;
            EditorInfo ei = getCurrentInputEditorInfo();
            boolean auto = selfApp ? (selfText.length() == 0 || selfText.toString().matches("(?s).*([.!?]\\s+|\\n)"))
                    : (ei != null && ic.getCursorCapsMode(ei.inputType) != 0);
            if (tlActive() && tl.hasText()) auto = tl.before(3).matches("(?s).*([.!?]\\s+|\\n)");
            // A locked shift (2) is never changed by auto-capitalisation.
            if (kv.shift != 2) {
                kv.shift = auto ? 1 : 0;
                kv.invalidate();
            }
            return;
        }
        if (kv.shift == 1) { kv.shift = 0; kv.invalidate(); }
    }

    // ============ 英文 ============
    String currentEnWord() {
        // Walks back over letters below U+2E80 and apostrophes, so a Chinese char before the
        // cursor stops the word.
        CharSequence b = textBefore(32);
        if (b == null) return "";
        int i = b.length();
        // 字母或撇号，且在 CJK 部首区（U+2E80）之前
        while (i > 0 && (Character.isLetter(b.charAt(i - 1))
                && b.charAt(i - 1) < 0x2E80 || b.charAt(i - 1) == '\'')) i--;
        // Returns "" when the char before the cursor is not part of a word.
        return b.subSequence(i, b.length()).toString();
    }

    /**
     * Also refreshes account suggestions; it clears enSug outside English, in password fields, or
     * without an English model.
     */
    void enSuggest() {
        acctSuggest();
        if (!lang.equals("en") || password || eng.en == null) { enSug.clear(); return; }
        String w = currentEnWord();
        // An empty current word gives next-word predictions after prevEnWord, at most 8, only when
        // prediction is on.
        if (w.isEmpty()) {
            enSug = prefs.predict() ? eng.en.nextWords(prevEnWord(), kv != null && kv.shift > 0, 8)
                    : new ArrayList<>();
        } else {
            enSug = eng.en.complete(w, 12);
            // 拼错的词：纠错候选依次排在最前
            if (w.length() >= 3 && !eng.en.isWord(w)) {
                List<String> fx = eng.en.corrections(w, 3);
                int pos = 0;
                for (String f : fx) if (!enSug.contains(f)) { enSug.add(Math.min(pos, enSug.size()), f); pos++; }
            }
            // The typed word itself goes to index 1 (or 0 if the list is empty), so after
            // corrections A, B the list reads A, word, B.
            if (!w.isEmpty() && !enSug.contains(w)) enSug.add(Math.min(1, enSug.size()), w);  // 原词放第 2 位
        }
        refreshBar();
    }
    /**
     * Words of 2 or more letters are learned as words; single letters only record the pair with
     * the previous word.
     */
    void learnLastEnWord() {
        if (password || eng.noLearn || eng.ud == null) return;
        String w = currentEnWord();
        if (w.length() >= 1) {
            if (w.length() >= 2) eng.ud.learnEnglish(w);   // 单字母不学词，只学接续
            eng.ud.learnEnNext(prevEnWord(), w);
            eng.saveSoon(false);
        }
    }
    /**
     * Letters below U+0250 plus apostrophe, so only Latin-script letters count as English word
     * chars.
     */
    static boolean enCh(char c) {
        return c < '\u0250' && (Character.isLetter(c) || c == '\'');
    }
    String prevEnWord() {   // 光标前当前词之前的那个英文词
        CharSequence b = textBefore(64);
        if (b == null) return "";
        String s = b.toString();
        int end = s.length();
        while (end > 0 && enCh(s.charAt(end - 1))) end--;
        int sp = end;
        while (sp > 0 && s.charAt(sp - 1) == ' ') sp--;
        if (sp == end || sp == 0) return "";
        int st = sp;
        while (st > 0 && enCh(s.charAt(st - 1))) st--;
        return s.substring(st, sp);
    }

    // ============ 候选栏 ============
    void refreshBar() {
        // Keeps the keyboard's composing flag in step with the composer on every refresh.
        if (root == null) return;
        kv.composing = comp.composing();
        kv.invalidate();
        // While voice is on and nothing is composing, the bar stays empty so the voice status can
        // show.
        if (root.bar.voiceOn && !comp.composing()) { root.bar.clear(); return; }
        // Idle bar priority: account suggestions, then English suggestions, then the clipboard
        // offer, then empty.
        if (!comp.composing() && !comp.predicting) {
            if (!acctSug.isEmpty()) { root.bar.show(acctSug, "", true); return; }
            if (lang.equals("en") && !enSug.isEmpty()) { root.bar.show(enSug, "", true); return; }
            if (clipOffer != null) {
                ArrayList<String> offer = new ArrayList<>();
                offer.add("📋 " + clipShort(clipOffer));
                root.bar.show(offer, "", true);
                return;
            }
            root.bar.clear();
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (Composer.Item it : comp.items) labels.add(it.label());
        // Composer items are shown with the preedit while composing, and as predictions (no
        // preedit) otherwise.
        root.bar.show(labels, comp.composing() ? comp.preedit : "", comp.predicting);
        if (panel != null && panel.equals("cands")) showCands();
    }

    /**
     * Expand with idle suggestions dismisses all of them; otherwise it opens the full candidate
     * grid.
     */
    @Override public void onExpand() {
        // 有联想/提示时点展开键 = 收起提示
        if (!comp.composing() && (comp.predicting || !enSug.isEmpty() || !acctSug.isEmpty() || clipOffer != null))
        { comp.stopPredict(); enSug.clear(); acctSug.clear(); clipOffer = null; refreshBar(); return; }
        showPanel("cands");
    }

    @Override public void onTool(String tool) {
        switch (tool) {
            case "ai": openAi(null); break;
            case "tr": showPanel("tl"); break;
            case "clip": showPanel("clip"); break;
            case "hide": requestHideSelf(0); break;
            case "menu": showPanel("menu"); break;
            case "skin": showPanel("skin"); break;
            case "emoji": showPanel("emoji"); break;
            case "quick": showPanel("quick"); break;
            case "voice": startVoice(); break;
            default: break;
        }
    }

    /**
     * Does nothing if v is already the only child, so repeated calls cause no re-layout.
     */
    void showBody(View v) {
        if (root == null) return;
        if (root.body.getChildCount() == 1 && root.body.getChildAt(0) == v) return;
        root.body.removeAllViews();
        root.body.addView(v);
    }
    void back() { panel = null; showBody(kv); refreshBar(); }

    /**
     * Pinyin is fixed before any panel except cands; the tl panel also records that it was seen.
     */
    void showPanel(String name) {
        commitComposingIfPanel(name);
        panel = name;
        panelTab = 0;
        switch (name) {
            case "tl":
                prefs.put("tl_seen", true); root.bar.trNew = false;    // 首次打开→新功能红点灭
                fillTl(); showBody(grid); break;
            case "sym": fillSym(); showBody(grid); break;
            case "clip": fillClip(); showBody(grid); break;
            case "menu": fillMenu(); showBody(grid); break;
            case "skin": skins.set(store.list(), prefs.theme(), theme); showBody(skins); break;
            case "cands": showCands(); showBody(grid); break;
            case "emoji": fillEmoji(); showBody(grid); break;
            case "quick": fillQuick(); showBody(grid); break;
            default: break;
        }
    }
    void commitComposingIfPanel(String name) {
        // 候选面板例外：它展示的就是当前拼音的候选；其余面板打开前先把拼音定字上屏
        if (!name.equals("cands") && comp.composing()) { comp.commitFirst(); refreshBar(); }
    }

    // ============ 表情 ============
    void fillEmoji() {
        // Tabs are recents first, then one per data tab with its icon when mapped, then kaomoji
        // last; real emoji tab k uses data.emoji index k-1.
        grid.cellH = 0;
        Emoji.Data data = Emoji.data(getAssets());
        List<String> tabs = new ArrayList<>();
        tabs.add("\ud83d\udd58");      // 最近用过
        for (String t : data.emojiTabs) tabs.add(EMOJI_TAB_ICON.containsKey(t) ? EMOJI_TAB_ICON.get(t) : t);
        tabs.add("^_^");         // 颜文字
        grid.setTabs(tabs, panelTab);
        grid.highlightFirst = false;
        grid.empty = "最近用过的表情会出现在这里";
        // The kaomoji tab has no tone action, flows text without fixed cells, and skips the glyph
        // filter.
        boolean kao = panelTab == tabs.size() - 1;
        grid.title = null;
        List<String[]> acts = new ArrayList<>();
        if (!kao) acts.add(new String[]{"tone", "肤色 " + Emoji.toned("\uD83D\uDC4D")});
        grid.setActions(acts);
        if (panelTab == 0) grid.set(GridPanel.CELLS, 8, 24f, renderable(tonedAll(recentEmoji())), null);
        else if (kao) grid.set(GridPanel.FLOW, 0, 16f, data.kao, null);
        else grid.set(GridPanel.CELLS, 8, 24f, renderable(tonedAll(data.emoji.get(panelTab - 1))), null);
    }
    /**
     * Keeps only strings the font can draw; each result is cached in glyphOk so the check runs
     * once per string.
     */
    List<String> renderable(List<String> in) {   // 只留本机字体画得出来的
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) {
            Boolean ok = glyphOk.get(s);
            if (ok == null) { ok = glyphP.hasGlyph(s); glyphOk.put(s, ok); }
            if (ok) out.add(s);
        }
        return out;
    }
    /**
     * Applies the current tone and removes duplicates the toning creates, keeping first-seen
     * order.
     */
    static List<String> tonedAll(List<String> in) {   // 套上当前肤色并去重
        ArrayList<String> out = new ArrayList<>(in.size());
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String s : in) {
            String t = Emoji.toned(s);
            if (seen.add(t)) out.add(t);
        }
        return out;
    }
    /**
     * A fixed default list is used until the preference exists; entries are space-separated.
     */
    List<String> recentEmoji() {
        String s = prefs.sp.getString("recent_emoji", "\uD83D\uDE02 \uD83D\uDE0A \uD83D\uDC4D \uD83D\uDE4F \u2764\uFE0F \uD83D\uDE18 \uD83E\uDD23 \uD83D\uDE2D \uD83D\uDD2E \uD83D\uDCB0 \uD83C\uDF89 \uD83C\uDF82 \uD83C\uDF39 \uD83D\uDC4C \uD83D\uDCAA \uD83D\uDE01");
        return new ArrayList<>(Arrays.asList(s.split(" ")));
    }
    /**
     * Moves the emoji to the front, removing its old place, and keeps at most 32.
     */
    void addRecentEmoji(String e) {
        List<String> l = recentEmoji();
        l.remove(e);
        l.add(0, e);
        while (l.size() > 32) l.remove(l.size() - 1);
        prefs.put("recent_emoji", TextUtils.join(" ", l));
    }
    /**
     * Maps emoji tab names to the icon drawn on their tab.
     */
    static final HashMap<String, String> EMOJI_TAB_ICON = new HashMap<>();
    static {
        // Flat array of name/icon pairs read two at a time.
        String[] kv = {"笑脸","😀","人物","👋","动物","🐼","美食","🍜","旅行","✈️","活动","⚽","物品","💡","符号","❤️","旗帜","🏳️"};
        for (int i = 0; i < kv.length; i += 2) EMOJI_TAB_ICON.put(kv[i], kv[i + 1]);
    }
    void fillSym() {
        grid.cellH = 0;
        Emoji.Data data = Emoji.data(getAssets());
        grid.setTabs(data.symTabs, panelTab);
        grid.title = null;
        grid.setActions(null);
        grid.highlightFirst = false;
        // A tab index past the symbol data gives an empty grid instead of an exception.
        grid.set(GridPanel.CELLS, 8, 21f, panelTab < data.sym.size() ? data.sym.get(panelTab) : new ArrayList<>(), null);
    }

    // ============ 剪贴板 ============
    void fillClip() {
        // Shows the sorted history with a 60-char preview; the meta line adds pin state, copy time
        // and the full length when the text was cut.
        clipsShown = ClipHistory.get(this).sorted();
        List<String> items = new ArrayList<>();
        List<String> meta = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
        for (ClipHistory.Clip c : clipsShown) {
            items.add(ClipHistory.preview(c.text, 60));
            meta.add((c.pin ? "📌 已置顶 · " : "") + fmt.format(new Date(c.t))
                    + (c.text.length() > 60 ? " · " + c.text.length() + " 字" : "")
                    + " · 长按存为常用语");
        }
        List<String> tabs = new ArrayList<>();
        tabs.add("剪贴板"); tabs.add("常用语");
        grid.setTabs(tabs, 0);
        grid.title = "点一下粘贴（只存在这台手机）";
        List<String[]> acts = new ArrayList<>();
        acts.add(new String[]{"clip_clear", "清空"});
        grid.setActions(acts);
        grid.empty = "复制过的文字会出现在这里";
        grid.highlightFirst = false;
        grid.set(GridPanel.LIST, 1, 15f, items, meta);
    }

    // ============ 常用语 ============
    void fillQuick() {
        // Reads the quick map under a lock on eng.ud; each key is shown as the text that also
        // brings the phrase up when typed.
        List<String> items = new ArrayList<>();
        List<String> meta = new ArrayList<>();
        quickShown = new ArrayList<>();
        if (eng.ud != null) {
            synchronized (eng.ud) {
                for (Map.Entry<String, String> e : eng.ud.quick.entrySet()) {
                    String text = e.getValue();
                    quickShown.add(text);
                    items.add(ClipHistory.preview(text, 60));
                    meta.add("打 " + e.getKey() + " 也能出来"
                            + (text.length() > 60 ? " · " + text.length() + " 字" : "")
                            + " · 长按置顶");
                }
            }
        }
        List<String> tabs = new ArrayList<>();
        tabs.add("剪贴板"); tabs.add("常用语");
        // Tab 1 is marked, because the strip is shared with the clipboard panel.
        grid.setTabs(tabs, 1);
        grid.title = Api.get(this).loggedIn() ? "☁ 点一下直接发" : "点一下直接发";
        List<String[]> acts = new ArrayList<>();
        acts.add(new String[]{"quick_field", "＋存输入框的话"});
        acts.add(new String[]{"quick_edit", "编辑"});
        grid.setActions(acts);
        grid.empty = "复制一段话后到「剪贴板」长按它，或点右上角「＋存输入框的话」，常用的话就存进来了（登录通行证后云端永久保存）";
        grid.highlightFirst = false;
        grid.set(GridPanel.LIST, 1, 15f, items, meta);
    }

    // ============ 同传 ============
    void fillTl() {
        // The flag field lg[4] is shown only if the font can draw it, and a check mark shows the
        // current target only in a field that allows tl.
        List<String> items = new ArrayList<>();
        for (String[] lg : Tl.LANGS) {
            String glyph = glyphP.hasGlyph(lg[4]) ? lg[4] + " " : "";   // 国旗画不出来就不显示
            String mark = lg[0].equals(tl.to) && tlField ? " \u2713" : "";
            items.add(glyph + lg[1] + mark + "\n" + lg[2]);
        }
        grid.setTabs(new ArrayList<>(), 0);
        grid.title = tlActive() ? "弥勒同传 \u00b7 已开（只在本 App）" : "弥勒同传 \u00b7 打母语，发外语";
        List<String[]> acts = new ArrayList<>();
        if (tlActive()) acts.add(new String[]{"tl_off", "关闭同传"});
        acts.add(new String[]{"tl_clip", "翻译剪贴板"});
        grid.setActions(acts);
        grid.highlightFirst = false;
        grid.cellH = 52;
        grid.empty = "";
        // Four columns from 360 dp width up, otherwise three.
        grid.set(GridPanel.CELLS, getResources().getConfiguration().screenWidthDp >= 360 ? 4 : 3, 13f, items, null);
    }

    /**
     * Turning tl off (null) is always accepted; turning it on is refused with a notice in fields
     * that do not allow it.
     */
    void setTl(String to) {
        if (!tlField && to != null) {
            toast(password ? "密码框里不能同传"
                    : "这个输入框不适合同传（数字/邮箱/网址）");
            return;
        }
        tl.setLang(to);
        // Saved per package, so the next field in the same app starts with this language.
        prefs.put("tl_" + curPkg, to == null ? "" : to);
        if (to != null) prefs.put("tl_last", to);
        sizes();
        refreshBar();
        if (to != null) {
            String[] lg = Tl.lang(to);
            // Without login, err is set to 1 so tapping the tl bar message opens the login page.
            if (!Api.get(this).loggedIn()) {
                tl.err = 1;
                tl.errMsg = "登录蓝海通行证后即可同传（每天免费 30 句）· 点这里登录";
            }
            toast("\u2726 弥勒同传已开启 \u2192 " + lg[1] + "（只在这个 App 里）");
        } else toast("已关闭同传");
        if (root != null) root.tlBar.invalidate();
    }

    // ============ 菜单 ============
    void fillMenu() {
        List<String> items = new ArrayList<>();
        // Each cell shows the label and the current state on a second line.
        for (String[] m : MENU) items.add(m[1] + "\n" + menuState(m[0]));
        grid.setTabs(new ArrayList<>(), 0);
        grid.title = "弥勒输入法 1.0.9" +
                (Api.get(this).loggedIn() ? " \u00b7 已登录" : " \u00b7 未登录");
        List<String[]> acts = new ArrayList<>();
        acts.add(new String[]{"center", "⚙ 设置"});
        acts.add(new String[]{"store", "✦ 皮肤与会员"});
        grid.setActions(acts);
        grid.highlightFirst = false;
        grid.cellH = 56;
        // Six columns from 360 dp width up, otherwise four.
        int cols = getResources().getConfiguration().screenWidthDp >= 360 ? 6 : 4;
        grid.set(GridPanel.CELLS, cols, 13f, items, null);
    }
    /**
     * Pairs of key and label; grid index i maps to MENU[i][0] in onItem, so order here is display
     * order.
     */
    static final String[][] MENU = {
            {"layout", "键盘布局"}, {"trad", "简/繁"}, {"sound", "按键声"},
            {"vibrate", "振动"}, {"height", "键盘高度"}, {"predict", "联想"},
            {"effects", "特效"}, {"fuzzy", "模糊音"},
            {"sync", "记忆同步"}, {"learning", "输入记忆"},
            {"quick", "常用语"}, {"sp", "双拼"},
    };
    String menuState(String key) {
        switch (key) {
            case "effects": return prefs.effects() ? "开" : "关";
            case "center": return "打开";
            case "height": {
                // Below 0.95 is short, above 1.05 is tall, in between is standard.
                double h = prefs.kbHeight();
                return h < 0.95 ? "矮" : h > 1.05 ? "高" : "标准";
            }
            case "layout": return prefs.layout().equals("py9") ? "九宫格" : "全键盘";
            case "update": return "v1.0.9";
            case "predict": return prefs.predict() ? "开" : "关";
            case "sp": { String s = prefs.shuangpin(); return s.equals("xiaohe") ? "小鹤" : s.equals("ziranma") ? "自然码" : "关"; }
            case "sync": return Api.get(this).loggedIn() ? "立即同步" : "需登录";
            case "trad": return prefs.traditional() ? "繁體" : "简体";
            case "fuzzy": return prefs.fuzzy() != 0 ? "已开" : "关";
            case "quick": return "查看";
            case "sound": return prefs.sound() ? "开" : "关";
            case "vibrate": return prefs.vibrate() ? "开" : "关";
            case "learning": return eng.ud == null ? "…" : eng.ud.learning ? (eng.ud.size() + "条") : "已暂停";
            default: return "";
        }
    }
    /**
     * Branches that break fall through to fillMenu to refresh the shown states; those that return
     * have left the menu.
     */
    void menuClick(String key) {
        switch (key) {
            case "effects": prefs.put("effects", !prefs.effects()); applyTheme(true); break;
            case "center": openCenter(""); return;
            case "height": {
                // 三档循环：矮(0.88) → 标准(1.0) → 高(1.12)
                float h = prefs.kbHeight();
                // 0.88 goes to 1.0, 1.0 to 1.12, and 1.12 back to 0.88.
                prefs.put("kb_h", h < 0.95f ? 1.0f : h < 1.05f ? 1.12f : 0.88f);
                sizes();
                break;
            }
            case "layout":
                prefs.put("layout", prefs.layout().equals("py9") ? "py26" : "py9");
                // The layout is rebuilt only while Chinese is active; in English the new
                // preference is used at the next switch.
                if (lang.equals("zh")) setLayout(layoutFor("zh"));
                break;
            case "update":
                toast("正在检查新版本…");
                Upd.check(this, true);
                break;
            case "predict": prefs.put("predict", !prefs.predict()); break;
            case "sp": {
                // 全拼 → 小鹤 → 自然码 → 全拼
                String s = prefs.shuangpin();
                // "" (full pinyin) goes to xiaohe, xiaohe to ziranma, and ziranma back to "".
                String nx = s.equals("") ? "xiaohe" : s.equals("xiaohe") ? "ziranma" : "";
                prefs.put("shuangpin", nx);
                comp.clear();
                if (lang.equals("zh")) setLayout(layoutFor("zh"));
                refreshBar();
                toast(nx.equals("xiaohe") ? "已切换到小鹤双拼" : nx.equals("ziranma") ? "已切换到自然码双拼" : "已切换回全拼");
                break;
            }
            case "sync":
                if (!Api.get(this).loggedIn()) { openCenter("#login"); return; }
                toast("\u2601 正在同步输入记忆…");
                Sync.memory(this, true, this::toast);
                break;
            case "trad": prefs.put("trad", !prefs.traditional()); break;
            case "fuzzy": openCenter("#fuzzy"); return;
            case "quick": showPanel("quick"); return;
            case "sound": prefs.put("sound", !prefs.sound()); break;
            case "vibrate": prefs.put("vibrate", !prefs.vibrate()); break;
            case "learning":
                if (eng.ud != null) {
                    // changedAt records when learning was toggled before the forced save.
                    eng.ud.learning = !eng.ud.learning;
                    eng.ud.changedAt = System.currentTimeMillis();
                    eng.saveSoon(true);
                    toast(eng.ud.learning ? "输入记忆已开启" : "输入记忆已暂停（不再记录新词）");
                }
                break;
            default: break;
        }
        fillMenu();
    }

    // ============ 候选 ============
    void showCands() {
        // The first cell is highlighted only for real candidates, not for predictions.
        List<String> items = new ArrayList<>();
        for (Composer.Item it : comp.items) items.add(it.label());
        grid.setTabs(new ArrayList<>(), 0);
        grid.title = comp.composing() ? comp.preedit : null;
        grid.setActions(null);
        grid.highlightFirst = !comp.predicting;
        grid.set(GridPanel.FLOW, 0, 19f, items, null);
    }

    // 长按候选 = 删掉这条记忆
    @Override public void onCandLong(int i) {
        // Long-press on a candidate is checked in order: composer candidate, account suggestion,
        // prediction, clipboard offer.
        if (comp.composing() && i < comp.items.size()) {
            Composer.Item it = comp.items.get(i);
            if (it.kind == Composer.K_DEC && it.cand.nodes.size() == 1) {        // 只处理单个词的候选
                Decoder.Node nd = it.cand.nodes.get(0);
                // The word's memory is forgotten by text, node key and word, then the composer
                // recomputes its candidates.
                eng.ud.forget(it.text, nd.key(), nd.word);
                eng.saveSoon(true);
                comp.refresh();
                refreshBar();
                toast("已删除「" + it.text + "」的记忆，不再优先显示");
            }
        } else if (!acctSug.isEmpty() && i < acctSug.size()) {
            String a = acctSug.get(i);
            if (eng.ud != null) { eng.ud.forgetAcct(a); eng.saveSoon(true); }
            acctSug.remove(i);
            toast("已删除「" + a + "」，不再提示");
            refreshBar();
        } else if (comp.predicting && i < comp.items.size() && eng.ud != null) {
            String m = comp.items.get(i).text;     // 删掉含这串字的句子记忆
            boolean hit = false;
            synchronized (eng.ud) {
                // Iterates a copy of the key set because forgetSentence removes entries during the
                // loop.
                for (String s : new ArrayList<>(eng.ud.sents.keySet()))
                    if (s.contains(m)) { eng.ud.forgetSentence(s); hit = true; }
            }
            if (hit) { eng.saveSoon(true); comp.stopPredict(); toast("这句话不再联想"); refreshBar(); }
        } else if (clipOffer != null) {     // 长按复制提示 = 不用了
            clipOffer = null;
            refreshBar();
        }
    }

    /**
     * Offers the newest clip only if it was copied under 90 s ago and was not already offered;
     * lastOffered is set so it shows once.
     */
    void offerClip() {  // 90 秒内新复制的内容在候选栏提示一次（密码框不提示）
        clipOffer = null;
        if (password) return;
        ClipHistory hist = ClipHistory.get(this);
        if (hist.list.isEmpty()) return;
        ClipHistory.Clip c = hist.list.get(0);
        if (System.currentTimeMillis() - c.t >= 90_000 || c.text.equals(hist.lastOffered)) return;
        clipOffer = c.text; hist.lastOffered = c.text;
    }

    @Override public void onPick(int i) {
        // Composer candidates and predictions take the pick first.
        if (comp.composing() || comp.predicting) { comp.pick(i); refreshBar(); return; }
        // 账号联想：用完整账号替换已敲的 token
        if (!acctSug.isEmpty() && i < acctSug.size()) {
            String chosen = acctSug.get(i);
            // The typed token is deleted and the full account committed in its place, then learned
            // again unless learning is off.
            deleteBefore(acctTok.length()); commit(chosen);
            if (eng.ud != null && !eng.noLearn)
                { eng.ud.learnAcct(chosen); eng.saveSoon(false); }
            acctSug.clear(); enSug.clear(); refreshBar(); return;
        }
        if (lang.equals("en") && !enSug.isEmpty()) {
            // The partial word is replaced by the chosen phrase plus a space, and the pair with
            // the word before it is learned.
            String phrase = enSug.get(i);
            String w = currentEnWord();
            InputConnection ic = getCurrentInputConnection();
            String before = prevEnWord();
            if (ic != null) {
                deleteBefore(w.length()); commit(phrase + " ");  // 末尾自带空格
            }
            if (!eng.noLearn && eng.ud != null) { eng.ud.learnEnglish(phrase); eng.ud.learnEnNext(before, phrase); }
            enSug.clear(); shiftAuto(); enSuggest(); refreshBar();
            return;
        }
        // A bar pick with only the clip offer showing pastes the offered text.
        String offer = clipOffer;
        if (offer != null) {
            clipOffer = null;
            commitPaste(offer);
            refreshBar();
        }
    }

    // ============ AI ============
    String aiSource = "", aiFrom = "";
    /**
     * True when the AI source came from the field, which lets onUse replace the whole field with
     * the result.
     */
    boolean aiFromField = false;
    /**
     * Request generation; each runAi increases it, and callbacks from older requests compare and
     * drop themselves.
     */
    int aiReq = 0;

    /**
     * Returns "" in password fields; otherwise tries the own-app shadow, then a non-blank
     * selection, then extracted text, then up to 50 000 chars before and after the cursor.
     */
    String fieldText() {
        if (password) return "";
        if (comp.composing()) { comp.commitFirst(); refreshBar(); }   // 未定字先上屏再读
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return "";
        if (selfApp) return selfText.toString();
        CharSequence sel = ic.getSelectedText(0);
        if (sel != null && sel.toString().trim().length() > 0) return sel.toString();   // 有选区就用选区
        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (et != null && et.text != null) return et.text.toString();
        CharSequence b = ic.getTextBeforeCursor(50000, 0), a = ic.getTextAfterCursor(50000, 0);
        return (b == null ? "" : b.toString()) + (a == null ? "" : a.toString());
    }

    void openAi(String mode) {
        commitComposingIfPanel("ai");
        InputConnection ic = getCurrentInputConnection();
        String field;
        if (ic != null && selfApp) field = selfText.toString();
        else if (ic != null) {
            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (et != null && et.text != null) field = et.text.toString();
            else {
                CharSequence b = ic.getTextBeforeCursor(1000, 0);
                field = b == null ? "" : b.toString();
            }
        } else field = "";
        String clip = "";
        ClipHistory hist = ClipHistory.get(this);
        // Clipboard text is used only if the newest clip is under 30 minutes (1 800 000 ms) old.
        if (!hist.list.isEmpty() && System.currentTimeMillis() - hist.list.get(0).t < 1_800_000)
            clip = hist.list.get(0).text;   // 只用半小时内复制的
        if (password) field = "";            // 密码框内容不送 AI
        // With no mode given, an empty field means reply and any text means polish.
        if (mode == null) mode = field.trim().isEmpty() ? "reply" : "polish";
        // tr becomes "en" when the source (field, or clip if the field is empty) has Han chars,
        // otherwise "zh".
        if (mode.equals("tr"))
            mode = hasCjk(field.isEmpty() ? clip : field) ? "en" : "zh";
        // Field text is the main source except in reply, sell and wish modes, which have their own
        // choice below.
        boolean fieldRaw = !field.trim().isEmpty() && !mode.equals("reply") && !mode.equals("sell") && !mode.equals("wish");
        String src;
        if (mode.equals("reply") || mode.equals("sell"))
            // 回复/销售优先用剪贴板里复制的对方消息
            { src = !clip.isEmpty() ? clip : field; aiFrom = !clip.isEmpty() ? "对方消息(剪贴板)" : "输入框"; aiFromField = clip.isEmpty(); }
        else if (mode.equals("wish")) { src = !field.isEmpty() ? field : clip; aiFrom = field.isEmpty() ? "剪贴板" : "输入框"; aiFromField = !field.isEmpty(); }
        else { src = fieldRaw ? field : clip; aiFrom = fieldRaw ? "输入框" : "剪贴板"; aiFromField = fieldRaw; }
        aiSource = src.trim();
        // 素材只取最后 2000 字
        if (aiSource.length() > 2000) aiSource = aiSource.substring(aiSource.length() - 2000);
        ai.mode = mode; ai.reset(aiSource, aiFrom);
        panel = "ai"; showBody(ai);
        if (!Api.get(this).loggedIn()) {
            ai.status = "登录蓝海通行证后即可使用（新用户每天免费 5 次）";
            ai.action = "login"; ai.actionLabel = "去登录";
            ai.relayout();
            return;
        }
        // Wish runs even without source text; other modes with an empty source show a hint instead
        // of sending.
        if (!mode.equals("wish") && aiSource.isEmpty()) {    // 只有打招呼不需要素材
            ai.status = "先打几个字或复制对方的话，再点上面的按钮";
            ai.relayout();
        } else runAi();
    }
    /**
     * True if any char is in the Han script.
     */
    static boolean hasCjk(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.UnicodeScript.of(s.charAt(i)) == Character.UnicodeScript.HAN) return true;
        return false;
    }

    void runAi() {
        // Captured before the thread starts, so every posted callback can check it is still the
        // latest request.
        final int req = ++aiReq;
        ai.results.clear(); ai.tags.clear(); ai.action = null;
        ai.status = ""; ai.startBusy(); ai.relayout();
        final String mode = ai.mode, source = aiSource;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("mode", mode).put("text", source).put("app", "android");
                // Stream events are posted to the main thread: "r" adds a result and its tag,
                // "done" ends busy and shows the remaining free count (-1 means unlimited), and
                // "error" shows a retry hint.
                Api.get(this).stream("ai", body, ev -> h.post(() -> {
                    if (req != aiReq) return;   // 已换模式/重开 → 旧结果丢弃
                    String t = ev.optString("t");
                    if (t.equals("r")) {
                        ai.results.add(ev.optString("text"));
                        ai.tags.add(ev.optString("by", ""));
                        ai.relayout();
                    } else if (t.equals("done")) {
                        ai.busy = false;
                        int left = ev.optInt("left", -1);
                        ai.status = left >= 0 ? ("今天还可免费用 " + left + " 次 · 会员无限次") : "会员 · 无限次";
                        prefs.put("ai_left", left);
                        ai.relayout();
                    } else if (t.equals("error")) {
                        ai.busy = false; ai.status = "AI 有点忙，请再点一次"; ai.relayout();
                    }
                }));
                // Posted after the stream returns; if no done or error event ended the request,
                // busy is cleared here and an empty result list shows the retry hint.
                h.post(() -> {
                    if (req == aiReq && ai.busy) { ai.busy = false;
                        if (ai.results.isEmpty()) ai.status = "AI 有点忙，请再点一次";
                        ai.relayout(); }
                });
            } catch (Api.ApiError e) {
                h.post(() -> {
                    if (req != aiReq) return;
                    ai.busy = false;
                    // 401 offers login, 402 offers membership, and other API errors show the retry
                    // hint.
                    if (e.status == 401) { ai.status = "请先登录蓝海通行证"; ai.action = "login"; ai.actionLabel = "去登录"; }
                    else if (e.status == 402) { ai.status = "今天的免费次数用完了 · 开通会员无限次使用"; ai.action = "vip"; ai.actionLabel = "✦ 开会员"; }
                    else ai.status = "AI 有点忙，请再点一次";
                    ai.relayout();
                });
            } catch (Exception e) {
                h.post(() -> { if (req == aiReq) { ai.busy = false; ai.status = "网络不好，请再点一次"; ai.relayout(); } });
            }
        }, "mile-ai").start();
    }

    final AiPanel.Listener aiListener = new AiPanel.Listener() {
        @Override public void onMode(String mode) { openAiMode(mode); }
        @Override public void onUse(String text) {      // 用这条结果
            InputConnection ic = getCurrentInputConnection();
            if (ic == null) return;
            if (aiFromField && !selfApp) {
                // 素材来自输入框且输入框内容没变：整段替换
                ExtractedText cur = ic.getExtractedText(new ExtractedTextRequest(), 0);
                // The whole field is replaced only when its trimmed text still equals aiSource; a
                // field trimmed to 2000 chars or edited since then fails this and the result is
                // committed at the cursor.
                if (cur != null && cur.text != null && cur.text.toString().trim().equals(aiSource)) {
                    ic.beginBatchEdit();
                    ic.setSelection(0, cur.text.length());
                    ic.commitText(text, 1);
                    ic.endBatchEdit();
                } else commit(text);
            } else commit(text);
            back();
        }
        @Override public void onBack() { back(); }
        @Override public void onAction(String act) {
            if (act.equals("login")) openCenter("#login");
            else if (act.equals("vip")) openCenter("#vip");
        }
    };
    /**
     * Sets the mode on the panel and rebuilds the source for it.
     */
    void openAiMode(String mode) { ai.mode = mode; openAi(mode); }

    // ============ 语音输入 ============
    int voiceErr = 0;           // 原因码 0无 1未登录 2非会员
    /**
     * Time of the last voice error; startVoice uses it for an 8 s repeat-tap window.
     */
    long voiceErrAt = 0;

    /**
     * Callbacks from Voice, all acting on the bar and the field.
     */
    final Voice.Host voiceHost = new Voice.Host() {
        @Override public void vText(String s) {
            // Results after the keyboard has been hidden, or empty results, are dropped.
            if (!inputShown || s == null || s.isEmpty()) return;
            if (comp.composing()) comp.commitFirst();
            // Converted through s2t when the traditional preference is on, except for voice
            // language "yue".
            if (prefs.traditional() && eng.s2t != null && !"yue".equals(voice == null ? "" : voice.lang))
                s = eng.s2t.conv(s);
            // English results get a leading space when the char before the cursor is not
            // whitespace.
            if (voice != null && "en".equals(voice.lang)) {   // 英文句子之间补空格
                CharSequence b = textBefore(1);
                if (b != null && b.length() == 1 && !Character.isWhitespace(b.charAt(0))) s = " " + s;
            }
            commit(s);
            refreshBar();
        }
        @Override public void vState(String msg, float lvl, boolean busy) {
            if (root == null) return;
            root.bar.voiceMsg = msg;
            root.bar.voiceLvl = lvl;
            root.bar.voiceBusy = busy;
            root.bar.invalidate();
        }
        @Override public void vErr(int code, String msg) {
            voiceErr = code;
            voiceErrAt = SystemClock.uptimeMillis();
            if (root == null) return;
            // Code 3 keeps the voice bar on; other codes turn it off and restore normal bar
            // content.
            if (code != 3) { root.bar.voiceOn = false; refreshBar(); }
            Runnable go = code == 2 ? (() -> openCenter("#vip"))
                    : code == 1 ? (() -> openCenter("#login/voice")) : null;
            root.bar.notice(msg + (code == 2 ? " · 点这里开通" : code == 1 ? " · 点这里登录" : ""), 7000, go);
        }
        @Override public void vEnd() {
            if (root != null) { root.bar.voiceOn = false; refreshBar(); root.bar.invalidate(); }
        }
        @Override public Context ctx() { return MileImeService.this; }
    };

    /**
     * A tap while Voice is running stops it and shows a busy state while the last sentence is
     * recognised.
     */
    void startVoice() {
        commitComposing();
        if (voice != null && voice.on) {
            voice.stop();
            if (root != null) { root.bar.voiceMsg = "✍ 识别最后一句…"; root.bar.voiceBusy = true; root.bar.invalidate(); }
            return;
        }
        // 刚报过未登录/非会员 → 再点直接去登录/开通
        if (SystemClock.uptimeMillis() - voiceErrAt < 8000 && voiceErr == 2) { voiceErr = 0; openCenter("#vip"); return; }
        if (SystemClock.uptimeMillis() - voiceErrAt < 8000 && voiceErr == 1) { voiceErr = 0; openCenter("#login/voice"); return; }
        // Without microphone permission the settings page for it opens.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            openCenter("#mic");
            toast("请允许弥勒输入法使用麦克风");
            return;
        }
        if (Api.get(this).loggedIn()) {
            if (voice == null) voice = new Voice(voiceHost);
            enSug.clear(); acctSug.clear(); clipOffer = null;
            comp.stopPredict();
            // Voice gets "en" on English, otherwise the saved voice_lang (default zh); if it
            // cannot start, a notice explains.
            if (!voice.start(!lang.equals("en") ? prefs.sp.getString("voice_lang", "zh") : "en")) { toast("麦克风打不开（可能正被别的 App 使用）"); return; }
            Log.i("MileVoice", "ui on");
            if (root != null) { root.bar.voiceOn = true; root.bar.voiceLvl = 0; root.bar.voiceBusy = false; refreshBar(); }
            return;
        }
        // 未登录：退回系统语音识别；系统没有则提示登录
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            voiceErr = 1; voiceErrAt = SystemClock.uptimeMillis();
            if (root != null) root.bar.notice("登录通行证即可用 VIP 语音输入 · 点这里登录", 7000, () -> openCenter("#login/voice"));
            return;
        }
        // Tapping while the system recognizer listens stops it.
        if (listening) { stopVoice(); return; }
        try {
            if (sr == null) sr = SpeechRecognizer.createSpeechRecognizer(this);
            sr.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle params) { root.bar.notice("🎤 请说话…（再点一次结束）", 15000); }
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float rmsdB) {}
                public void onBufferReceived(byte[] buffer) {}
                public void onEndOfSpeech() { root.bar.notice("识别中…", 3000); }
                public void onError(int error) {
                    listening = false;
                    root.bar.notice((error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                            ? "没听清，请再说一次" : "语音暂时不可用（" + error + "）", 2000);
                }
                public void onResults(Bundle results) {
                    listening = false;
                    // The top result is converted to traditional if enabled and committed, with a
                    // short confirmation.
                    ArrayList<String> r = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (r != null && !r.isEmpty()) {
                        String text = r.get(0);
                        if (prefs.traditional() && eng.s2t != null) text = eng.s2t.conv(text);
                        commit(text);
                        root.bar.notice("✓ " + clipShort(text), 1200);
                    }
                }
                public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> p = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (p != null && !p.isEmpty()) root.bar.notice("🎤 " + clipShort(p.get(0)), 15000);
                }
                public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang.equals("en") ? "en-US" : "zh-CN");
            // Partial results are requested so the bar can preview speech as it arrives.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);   // 边说边出预览
            sr.startListening(intent);
            listening = true;
        } catch (Exception e) {
            listening = false;
            toast("语音暂时不可用");
        }
    }
    /**
     * Stops whichever voice path is running and clears the listening flag.
     */
    void stopVoice() {
        if (sr != null && listening) { try { sr.stopListening(); } catch (Exception ignored) {} }
        listening = false;
        if (voice != null) voice.stop();
    }
    /**
     * Flattens newlines and trims; text over 18 chars is cut to 18 plus an ellipsis.
     */
    static String clipShort(String s) {
        String t = s.replace('\n', ' ').trim();
        return t.length() > 18 ? t.substring(0, 18) + "…" : t;
    }
    /**
     * Opens SettingsActivity with the hash extra that picks its page, then hides the keyboard;
     * failures are ignored.
     */
    void openCenter(String hash) {   // 打开设置页的指定分页并收起键盘
        try {
            Intent i = new Intent(this, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("hash", hash);
            startActivity(i);
            requestHideSelf(0);
        } catch (Exception ignored) {}
    }
    /**
     * Posted to h so it works from any thread and shows nothing before root exists; a null message
     * is ignored.
     */
    void toast(String s) { if (s == null) return; h.post(() -> { if (root != null) root.bar.notice(s, 2600); }); }

    /**
     * Always false, so the keyboard never switches to fullscreen extract mode, even in landscape.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }
}

/*
 * Exercises the keyboard's panels: clipboard history, quick phrases, menu toggles and skins. Each
 * test starts from the cleared state that setUp makes with Start.fresh. Tests act through key
 * strings and the grid panel's listener, then read the grid's items or the committed text. restart
 * destroys the service, waits for its save threads and clears state before starting a new service,
 * so persisted settings are checked as a later process would see them.
 */
package com.jalrevo.ime;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

/** Panel jobs: clipboard history, quick phrases, menu toggles, skins from the toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PanelJobsTest {
    @Before public void setUp() { Start.fresh(); }

    static Start.Ime ime() throws Exception { return new Start.Ime(InputType.TYPE_CLASS_TEXT, 0); }

    /** Restart: the old service goes, its saves finish, the singletons drop, a new service starts. */
    static Start.Ime restart(Start.Ime old) throws Exception {
        old.sc.destroy();
        // Waits up to 5 s for each thread named mile-save, so files are written before the new
        // service reads them.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("mile-save")) t.join(5000);
        Start.fresh();
        return ime();
    }

    static void copy(Start.Ime k, String text) {
        k.field.setText(text);
        k.field.selectAll();
        // Uses the field's own copy action, so the text reaches the clipboard the way a user copy
        // would.
        k.field.onTextContextMenuItem(android.R.id.copy);
        Start.idle();
    }

    @Test public void clipboardRecordsPinsClearsPastesAndSurvivesRestart() throws Exception {
        Start.Ime k = ime();
        copy(k, "明天九点开会");
        copy(k, "地址：人民路1号");
        k.field.setText("");
        k.keys("tool:clip");
        // The newest copy is listed first.
        assertEquals("[地址：人民路1号, 明天九点开会]", k.s.grid.items.toString());
        k.s.grid.ls.onItemLong(1);          // first long-press: saved as quick phrase
        k.s.grid.ls.onItemLong(1);          // already a phrase: pins it
        // The pinned item moves to the top.
        assertEquals("明天九点开会", k.s.grid.items.get(0));
        k.keys("act:clip_clear");
        // Clearing keeps only pinned items.
        assertEquals("[明天九点开会]", k.s.grid.items.toString());
        // Cells are numbered from 1; choosing one pastes it and closes the panel.
        k.keys("cell:1");
        assertEquals("明天九点开会", k.text());
        assertNull(k.s.panel);
        k = restart(k).keys("tool:clip");
        assertEquals("[明天九点开会]", k.s.grid.items.toString());
        // The pin survives the restart along with the item.
        assertTrue(ClipHistory.get(k.s).list.get(0).pin);
    }

    @Test public void quickPhrasesSeededAddedFromFieldAndTypedByCode() throws Exception {
        Start.Ime k = ime();
        k.keys("tool:quick");
        // Every default phrase appears on the quick panel.
        for (String[] q : Engine.DEFAULT_QUICK) assertTrue(q[1], k.s.quickShown.contains(q[1]));
        k.field.setText("周末一起吃饭吧");
        k.keys("act:quick_field");
        k.field.setText("");
        int n = k.s.quickShown.indexOf("周末一起吃饭吧");
        assertTrue(n >= 0);
        // Cells count from 1, so list index n is cell n+1.
        k.keys("cell:" + (n + 1));
        assertEquals("周末一起吃饭吧", k.text());
        k.field.setText("");
        k.keys("x i e x i e");
        // The phrase also shows as the second candidate for its code xiexie, and #2 commits it.
        assertEquals("非常感谢您的支持与信任🙏", k.cands().get(1));
        k.keys("#2");
        assertEquals("非常感谢您的支持与信任🙏", k.text());
    }

    static String menu(Start.Ime k) {
        k.keys("tool:menu");
        // Items hold a label and a state separated by a newline. Turning newlines into spaces lets
        // checks read "label state".
        return String.join("|", k.s.grid.items).replace('\n', ' ');
    }

    @Test public void menuTogglesShowStateAndSurviveRestart() throws Exception {
        Start.Ime k = ime();
        int h0 = k.v.getHeight();
        String m0 = menu(k);
        // Flips each of seven toggles once.
        for (String c : new String[]{"height", "sound", "vibrate", "effects", "predict", "learning", "trad"})
            k.keys("menu:" + c);
        String m1 = String.join("|", k.s.grid.items).replace('\n', ' ');
        // These are the defaults before any flip.
        assertTrue(m0, m0.contains("简/繁 简体") && m0.contains("按键声 关") && m0.contains("振动 开")
                && m0.contains("键盘高度 标准") && m0.contains("联想 开") && m0.contains("特效 开") && m0.contains("条"));
        String on = "简/繁 繁體|按键声 开|振动 关|键盘高度 高|联想 关|特效 关|输入记忆 已暂停";
        for (String s : on.split("\\|")) assertTrue(s + " in " + m1, m1.contains(s));
        // The taller height setting makes the view taller.
        assertTrue(k.v.getHeight() > h0);
        k = restart(k);
        String m2 = menu(k);
        for (String s : on.split("\\|")) assertTrue(s + " in " + m2, m2.contains(s));
        // The paused learning setting reaches the engine after the restart.
        assertFalse(k.s.eng.ud.learning);
    }

    @Test public void traditionalConvertsCommittedText() throws Exception {
        Start.Ime k = ime();
        k.keys("x u e x i space");
        assertEquals("学习", k.text());
        k.field.setText("");
        k.keys("menu:trad x u e x i space");
        assertEquals("學習", k.text());
    }

    static ThemeStore.Info skin(Start.Ime k, String id) {
        for (ThemeStore.Info i : k.s.skins.items) if (i.id.equals(id)) return i;
        throw new AssertionError(id);
    }
    static void tapSkin(Start.Ime k, String id) {
        // A skin's box sits at the same index as the skin in items.
        android.graphics.RectF r = k.s.skins.boxes.get(k.s.skins.items.indexOf(skin(k, id)));
        Start.tap(k.s.skins, r.centerX(), r.centerY());
        Start.idle();
        // Lays the view out again so it reflects the new theme.
        Start.layout(k.v);
    }
    /** The keyboard as drawn, below the candidate bar (whose notices come and go). */
    static Bitmap keyboard(Start.Ime k) {
        Bitmap b = Bitmap.createBitmap(k.v.getWidth(), k.v.getHeight(), Bitmap.Config.ARGB_8888);
        k.v.draw(new Canvas(b));
        // Crops from the top of the keyboard, below the top bar and the candidate bar.
        int top = k.s.root.topBarH + k.s.root.barH;
        return Bitmap.createBitmap(b, 0, top, b.getWidth(), b.getHeight() - top);
    }

    /** The app's own classes instrumented, so their System.currentTimeMillis follows the looper's clock. */
    @Config(instrumentedPackages = "com.jalrevo.ime")
    @Test public void skinsApplyAndPaidTrialFallsBackToBaijin() throws Exception {
        Start.Ime k = ime();
        k.keys("tool:skin");
        assertEquals("baijin", k.s.skins.cur);
        assertTrue(skin(k, "moye").premium && !k.s.store.owned("moye"));
        k.s.back();
        Bitmap b0 = keyboard(k);
        k.keys("tool:skin");
        tapSkin(k, "moye");                                   // paid, not owned: 3-minute trial
        assertEquals("moye", k.s.theme.id);
        tapSkin(k, "baijin");                                 // free: applied for good
        assertEquals("baijin", k.s.theme.id);
        assertNull(k.s.store.trialId);
        k.s.back();
        // Back on baijin, the keyboard draws pixel for pixel as it did before.
        assertTrue(keyboard(k).sameAs(b0));
        k.keys("tool:skin");
        tapSkin(k, "moye");
        k.s.back();
        Bitmap m = keyboard(k);
        assertFalse(m.sameAs(b0));
        assertEquals(255, Color.alpha(m.getPixel(3, 3)));     // moye's dimmed image stays opaque on redraws
        // 170 s into the trial, moye still shows; 11 s more passes three minutes, and the theme
        // falls back.
        ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
        assertEquals("moye", k.s.theme.id);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("baijin", k.s.theme.id);
        assertTrue(keyboard(k).sameAs(b0));
        assertEquals("moye", k.s.prefs.theme());               // still chosen, but not owned
        // A restart does not restore a skin that is not owned.
        assertEquals("baijin", restart(k).s.theme.id);
    }
}

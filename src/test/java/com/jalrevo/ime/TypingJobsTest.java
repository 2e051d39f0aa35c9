package com.jalrevo.ime;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** English, numbers/symbols, emoji panel/tone, emoji candidates, editing gestures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TypingJobsTest {
    static final int CAPS = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    @Before public void setUp() { Start.fresh(); }

    Start.Ime pick(Start.Ime ime, String word) {
        int i = ime.cands().indexOf(word);
        assertTrue(word + " in " + ime.cands(), i >= 0);
        return ime.keys("#" + (i + 1));
    }

    @Test public void english() throws Exception {
        Start.Ime ime = new Start.Ime(CAPS, 0).keys("lang");
        assertEquals("en26", ime.s.kv.layout.id);
        assertEquals(1, ime.s.kv.shift);                // 句首自动大写
        pick(ime.keys("h e l"), "Hello").keys("w o r l d space space");
        assertEquals("Hello world. ", ime.text());
        assertEquals(1, ime.s.kv.shift);
        ime.keys("z y x q , space z y");               // 标点前的词也学进记忆
        assertTrue(ime.cands().toString(), ime.cands().contains("Zyxq"));
    }

    @Test public void englishRules() throws Exception {
        Start.Ime ime = new Start.Ime(CAPS, 0).keys("lang h i space");
        assertEquals(0, ime.s.kv.shift);                // 句中不大写
        ime.keys("o k , space space");                  // 双空格只在词后变句点
        assertEquals("Hi ok,  ", ime.text());
        EnDict en = ime.s.eng.en;
        assertTrue(en.corrections("teh", 3).contains("the"));
        assertEquals("HELLO", en.styled("HEL", "hello"));
        assertEquals("Hello", en.styled("Hel", "hello"));
        assertEquals("Aaron", en.styled("aa", "aaron"));
    }

    @Test public void numbersAndSymbols() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).keys("123 1 2 + 返回");
        assertEquals("py26", ime.s.kv.layout.id);
        ime.keys("， 。 符");
        assertEquals("sym", ime.s.panel);
        Emoji.Data d = Emoji.data(ime.s.getAssets());
        assertEquals(d.symTabs, ime.s.grid.tabs);
        ime.keys("tab:2 cell:1");
        assertEquals("12+，。" + d.sym.get(1).get(0), ime.text());
        ime.s.back();
        ime.keys("lang , .");                           // 英文盘半角
        assertTrue(ime.text(), ime.text().endsWith(",."));
    }

    @Test public void emojiPanelAndTone() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).keys("tool:emoji");
        assertEquals("肤色 👍", ime.s.grid.actions.get(0)[1]);   // 新装：黄色默认
        ime.keys("tab:3");
        assertTrue(ime.s.grid.items.contains("👋"));
        ime.keys("act:tone");
        assertEquals(1, Prefs.get(RuntimeEnvironment.getApplication()).emojiTone());
        assertTrue(ime.s.grid.items.contains("👋🏻"));
        ime.keys("cell:" + (ime.s.grid.items.indexOf("👋🏻") + 1));
        assertEquals("👋🏻", ime.text());
    }

    @Test public void emojiCandidates() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, 0).keys("h a h a");
        assertTrue(ime.cands().toString(), ime.cands().contains("😂"));
        Prefs.get(RuntimeEnvironment.getApplication()).put("emoji_cand", false);
        ime.keys("del a");
        assertFalse(ime.cands().toString(), ime.cands().contains("😂"));
    }

    @Test public void editing() throws Exception {
        Start.Ime ime = new Start.Ime(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        int[] act = {-1};
        ime.field.setOnEditorActionListener((v, a, e) -> { act[0] = a; return true; });
        ime.keys("lang h e l l o space w o r l d del");
        assertEquals("hello worl", ime.text());
        drag(ime, ime.key("del"), -70 * 3, -70 * 3);
        assertEquals("hello ", ime.text());
        ime.keys("w o r l d");                          // held past the repeat, then swiped: the repeat stops
        Kb.Key d = ime.key("del"); long t = SystemClock.uptimeMillis(); float x = d.r.centerX(), y = d.r.centerY();
        ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_MOVE, x - 70 * 3, y, 0));
        String swiped = ime.text();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1050, MotionEvent.ACTION_UP, x - 70 * 3, y, 0));
        assertEquals(swiped, ime.text());
        ime.keys("w o");
        drag(ime, ime.key("space"), -60, -60 - 70);    // 空格横拖：光标左移两格
        assertEquals(6, ime.field.getSelectionStart());
        List<String> drawn = new ArrayList<>();
        ime.s.kv.draw(new Canvas(Bitmap.createBitmap(ime.s.kv.getWidth(), ime.s.kv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { drawn.add(t); }
        });
        assertTrue(drawn.toString(), drawn.contains("搜索"));
        ime.keys("enter");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, act[0]);
    }

    /** Touches a key and drags it sideways through the given offsets, as a finger does. */
    static void drag(Start.Ime ime, Kb.Key k, float... dx) {
        long t = SystemClock.uptimeMillis();
        float x = k.r.centerX(), y = k.r.centerY();
        ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (float d : dx) ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + d, y, 0));
        ime.s.kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx[dx.length - 1], y, 0));
        Start.idle();
        Start.layout(ime.v);
    }
}

/*
 * Tests pinyin input end to end through the running keyboard: full pinyin, nine-key, shuangpin,
 * candidate expansion and forgetting, prediction and learning. It then tests the rules beneath:
 * fuzzy bits from Prefs into Pinyin.fuzzyAlts, Shuangpin.convert on two schemes, and digit
 * decoding on the built lexicon. Each test starts from Start.fresh. In the keyboard tests, #n
 * commits candidate n, menu:x flips a menu item, and the grid listener's onBack closes the menu
 * again.
 */
package com.jalrevo.ime;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.InputType;

import com.jalrevo.ime.engine.Decoder;
import com.jalrevo.ime.engine.Lexicon;
import com.jalrevo.ime.engine.Pinyin;
import com.jalrevo.ime.engine.Shuangpin;
import com.jalrevo.ime.engine.UserDict;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Full pinyin, nine-key, shuangpin, expanding and forgetting, prediction and learning through the running keyboard, and the shuangpin / nine-key rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PinyinJobsTest {
    final Context app = RuntimeEnvironment.getApplication();

    @Before public void fresh() { Start.fresh(); }
    static Start.Ime ime() throws Exception { return new Start.Ime(InputType.TYPE_CLASS_TEXT, 0); }

    @Test public void fullPinyin() throws Exception {
        Prefs.get(app).put("fz_s", true);                            // s=sh, applied by Engine.applyPrefs
        Start.Ime m = ime();
        assertEquals("你好", m.keys("n i h a o").cands().get(0));
        assertEquals("你好", m.keys("space").text());
        assertEquals("你好我想你", m.keys("w o x i a n g n i #1").text());
        // xaing is one adjacent swap away from xiang, so the correction still yields 我想你.
        assertEquals("你好我想你我想你", m.keys("w o x a i n g n i space").text());  // corrected
        // With s=sh on, sang also tries shang, so 上海 comes first.
        assertEquals("上海", m.keys("s a n g h a i").cands().get(0));
    }

    @Test public void nineKey() throws Exception {
        Start.Ime m = ime().keys("menu:layout");
        assertEquals("py9", m.s.layout.id);
        assertEquals("九宫格", m.s.menuState("layout"));
        m.s.grid.ls.onBack();
        // 分词 inserts the separator, so the two key runs decode as ni and hao.
        m.keys("MNO GHI 分词 GHI ABC MNO");
        assertEquals("ni'hao", m.s.comp.preedit);
        assertEquals("你好", m.keys("#1").text());
    }

    @Test public void shuangpin() throws Exception {
        Start.Ime m = ime().keys("menu:sp");
        m.s.grid.ls.onBack();
        assertEquals("小鹤", m.s.menuState("sp"));
        // In 小鹤 the key c gives the final ao, so hc is hao; in 自然码 the same final is on k.
        assertEquals("你好", m.keys("n i h c space").text());
        m.keys("menu:sp").s.grid.ls.onBack();
        assertEquals("自然码", m.s.menuState("sp"));
        assertEquals("你好你好", m.keys("n i h k space").text());
    }

    /** Index of the first single-character decoder candidate after the first. */
    static int other(Start.Ime m) {
        // Starts at 1 so the top candidate is never chosen, and counts only decoder items of one
        // character.
        for (int i = 1; ; i++) { Composer.Item it = m.s.comp.items.get(i); if (it.kind == Composer.K_DEC && it.text.length() == 1) return i; }
    }

    @Test public void expandAndForget() throws Exception {
        Start.Ime m = ime().keys("s h i");
        m.s.onExpand();
        assertEquals("cands", m.s.panel);
        // The expanded grid lists the same candidates as the bar.
        assertEquals(m.cands(), m.s.grid.items);
        int i = other(m); String w = m.cands().get(i);
        // Cells count from 1.
        assertEquals(w, m.keys("cell:" + (i + 1)).text());
        m.s.grid.ls.onBack();
        assertEquals(w, m.keys("s h i").cands().get(0));              // learned: first now
        // A long press on the top candidate forgets the learned choice.
        m.s.onCandLong(0);
        assertNotEquals(w, m.cands().get(0));
        assertTrue(m.cands().contains("时间"));                        // a completion of shi, until it is forgotten
        m.s.onDelSwipe();
        m.keys("s h i j i a n").s.onCandLong(m.cands().indexOf("时间"));
        m.s.onDelSwipe();
        // Once forgotten, the completion 时间 no longer appears for shi.
        assertFalse(m.keys("s h i").cands().contains("时间"));
    }

    @Test public void prediction() throws Exception {
        Start.Ime m = ime().keys("w o space");
        assertTrue(m.s.comp.predicting);
        assertTrue(m.cands().contains("是"));
        m.keys("menu:predict").s.grid.ls.onBack();
        assertTrue(m.keys("w o space").cands().isEmpty());
    }

    @Test public void learningMemory() throws Exception {
        Start.Ime m = ime().keys("s h i");
        int i = other(m); String w = m.cands().get(i);
        m.keys("#" + (i + 1));
        UserDict ud = m.s.eng.ud;
        m.sc.destroy();                                               // saves userdict.bin
        // Waits up to 100 × 50 ms for the save to finish.
        for (int k = 0; k < 100 && ud.savedAt < ud.changedAt; k++) Thread.sleep(50);
        Start.fresh();                                                // a new process
        m = ime();
        assertEquals(w, m.keys("s h i").cands().get(0));
        // Three dels clear s h i before learning is paused.
        m.keys("del del del menu:learning").s.grid.ls.onBack();
        assertEquals("已暂停", m.s.menuState("learning"));
        int n = m.s.eng.ud.size();
        i = other(m.keys("s h i"));
        m.keys("#" + (i + 1) + " s h i");
        // While learning is paused, choosing a candidate adds nothing to the dictionary.
        assertEquals(n, m.s.eng.ud.size());
        assertEquals(w, m.cands().get(0));                            // nothing pinned while paused
    }

    @Test public void fuzzyPrefBits() {                               // each fz_* pref turns on its own pair
        String[][] t = {{"fz_z", "zi", "zhi"}, {"fz_c", "ci", "chi"}, {"fz_s", "si", "shi"}, {"fz_nl", "na", "la"},
                {"fz_fh", "fu", "hu"}, {"fz_rl", "ri", "li"}, {"fz_an", "ban", "bang"}, {"fz_en", "ben", "beng"},
                {"fz_in", "bin", "bing"}, {"fz_ian", "xian", "xiang"}, {"fz_uan", "guan", "guang"}};
        // Builds a table of 22 syllables and sorts it, because Pinyin's lookups binary-search it.
        String[] syl = new String[t.length * 2];
        for (int i = 0; i < t.length; i++) { syl[2 * i] = t[i][1]; syl[2 * i + 1] = t[i][2]; }
        Arrays.sort(syl);
        Pinyin py = new Pinyin(syl);
        Prefs p = Prefs.get(app);
        for (String[] r : t) {
            p.put(r[0], true);
            // Prefs.fuzzy() builds the mask from the prefs, and only this row's pref is on.
            py.fuzzy = p.fuzzy();
            // Each direction gives exactly one alternative, e.g. xian gives xiang and xiang gives
            // xian.
            assertEquals(r[0], Arrays.asList(r[2]), py.fuzzyAlts(r[1]));
            assertEquals(r[0], Arrays.asList(r[1]), py.fuzzyAlts(r[2]));
            // Turns the pref off again so the next row tests its bit alone.
            p.put(r[0], false);
        }
    }

    @Test public void shuangpinSchemes() {
        HashSet<String> syl = new HashSet<>(Arrays.asList("zhong", "shuang", "jue", "lv", "ang", "e", "er", "ni", "hao", "bao", "xiang", "ruan", "chu", "zeng", "kao", "ao"));
        Shuangpin.Result r = Shuangpin.convert("nihc", "xiaohe", syl);
        // In map, n and i point to key 0, the separator and hao to key 2, and the final entry to
        // 4, the number of keys typed.
        assertEquals("ni'hao", r.full);
        assertArrayEquals(new int[]{0, 0, 2, 2, 2, 2, 4}, r.map);      // decoder position -> typed key
        assertEquals("zhong'shuang", Shuangpin.convert("vsul", "xiaohe", syl).full);
        assertEquals("jue'lv'ang'e", Shuangpin.convert("jtlvahee", "xiaohe", syl).full);
        assertEquals("bao'xiang'ruan'er", Shuangpin.convert("bkxdrrer", "ziranma", syl).full);
        assertEquals("chu'zeng'kao", Shuangpin.convert("iuzgkk", "ziranma", syl).full);
        r = Shuangpin.convert("nq", "xiaohe", syl);                   // niu is no syllable here: two lone initials
        assertEquals("n'q", r.full);
        assertFalse(r.ok);
        // hint gives what a key stands for as a final in a scheme: k is ing in 小鹤 and ao in 自然码.
        assertEquals("ing", Shuangpin.hint("xiaohe", 'k'));
        assertEquals("ao", Shuangpin.hint("ziranma", 'k'));
    }

    @Test public void nineKeyDigits() throws Exception {
        // Memory-maps the built lexicon from target/assets, so the build must have produced it
        // first.
        FileChannel ch = new RandomAccessFile("target/assets/dict/mile.lex", "r").getChannel();
        Lexicon lx = new Lexicon(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
        Decoder d = new Decoder(lx, new UserDict(lx));
        // On a phone keypad, 9-4-6-6-4 are the keys of z-h-o-n-g.
        assertEquals("zhong", d.decode("94664", 0, null, 10, true).preedit);
        assertEquals("zhon", d.decode("9466", 0, null, 10, true).preedit);   // the last syllable only as far as typed
        assertEquals("ling", d.decode("5464", 0, null, 10, true).preedit);
        assertEquals("li'mi", d.decode("54'64", 0, null, 10, true).preedit); // the separator splits
        // 826 covers t-a-m with the last syllable cut short, which matches ta'men, so 他们 ranks
        // first.
        assertEquals("他们", d.decode("826", 0, null, 10, true).cands.get(0).text);
    }
}

package com.jalrevo.ime.engine;

import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pinyin decoding on the generated lexicon (target/assets/dict/mile.lex), fuzzy pinyin, corrections, learning. */
public class DecoderTest {
    static Lexicon lx;

    @BeforeClass public static void map() throws Exception {
        FileChannel ch = new RandomAccessFile("target/assets/dict/mile.lex", "r").getChannel();
        lx = new Lexicon(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
    }
    static Decoder dec() { return new Decoder(lx, new UserDict(lx)); }
    static String first(Decoder d, String in) { return d.decode(in, 0, null, 10).cands.get(0).text; }

    @Test public void sentences() {
        Decoder d = dec();
        assertEquals("你好", first(d, "nihao"));
        Decoder.Result r = d.decode("woxiangni", 0, null, 10);
        assertEquals("我想你", r.cands.get(0).text);
        assertEquals(9, r.cands.get(0).consume);
        assertEquals("wo'xiang'ni", r.preedit);
        assertEquals("今天天气很好", first(d, "jintiantianqihenhao"));
        assertEquals("我想你", first(d, "woxaingni"));           // a'i swapped: corrected
        d.correction = false;
        assertNotEquals("我想你", first(d, "woxaingni"));
        assertTrue(d.predict(lx.findWord("我", new int[]{d.py.id("wo")}), null, 20).contains("是"));
    }

    @Test public void fuzzy() {
        Decoder d = dec();
        assertNotEquals("上海", first(d, "sanghai"));
        d.py.fuzzy = 4;                                          // s=sh
        assertEquals("上海", first(d, "sanghai"));
        d.py.fuzzy = 64;                                         // an=ang does not touch ian
        assertEquals(Arrays.asList("ang"), d.py.fuzzyAlts("an"));
        assertTrue(d.py.fuzzyAlts("xian").isEmpty());
        d.py.fuzzy = 512 | 8;
        assertEquals(Arrays.asList("niang", "lian", "liang"), d.py.fuzzyAlts("nian"));
        assertEquals(Arrays.asList("xiang"), d.py.fixes("xiagn"));
        assertEquals(Arrays.asList("lun"), d.py.fixes("luen"));
    }

    @Test public void learnAndForget() {
        UserDict ud = new UserDict(lx); Decoder d = new Decoder(lx, ud); Pinyin py = d.py;
        String k = UserDict.keyOf(new int[]{py.id("wang"), py.id("xiao"), py.id("ming")}, 0, 3);
        assertNotEquals("王小明", first(d, "wangxiaoming"));
        ud.learn(Arrays.asList(new UserDict.Seg("王小明", k, -1, false)), null, false);
        assertEquals("王小明", first(d, "wangxiaoming"));
        Decoder.Result r = d.decode("wangxiaominghao", 0, null, 10);
        assertTrue(r.cands.get(0).text.startsWith("王小明"));
        assertEquals("wangxiaoming'hao", r.preedit);             // no stray ' inside the learned phrase
        UserDict other = new UserDict(lx);                        // memory sync: export, merge elsewhere
        assertTrue(other.mergeJson(ud.exportJson()) > 0);
        assertEquals("王小明", other.phrases.get(k).get(0).text);
        ud.forget("王小明", k, -1);
        assertNotEquals("王小明", first(d, "wangxiaoming"));
        ud.addPhrase(UserDict.keyOf(new int[]{py.id("ni"), py.id("hao")}, 0, 2), "你好", 1, UserDict.now());
        assertTrue(ud.phrases.isEmpty());                         // a system word counts in sys
        assertEquals(1, ud.sys.size());
    }
}

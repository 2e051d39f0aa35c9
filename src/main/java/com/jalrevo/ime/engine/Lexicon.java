package com.jalrevo.ime.engine;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * 系统词库（tools/GenLex.java 生成的 mile.lex），直接读映射缓冲区。
 * 音节 syl[] 有序；词条按音节号序列排序（短键在前，同键按代价），供 Decoder 逐层二分；
 * 词 0 = 句首；代价为整数 -ln(p)*64；二元按词成行（后继按词号排），表外 = uni(b)+bo(a)。
 */
public final class Lexicon {
    static final int MAGIC = 0x4D4C5831;
    public final String[] syl;
    public final int nSyl, nWord, nEnt;
    private final IntBuffer wOff, uni, bo, rOff, biW, biC, eOff, eW, tri;
    private final CharBuffer wCh;
    private final ShortBuffer key;
    private final ByteBuffer eR;
    private final int nTri;
    private int at;

    public Lexicon(ByteBuffer b) {
        if (b.getInt(0) != MAGIC || b.getInt(4) != 1) throw new IllegalArgumentException("not a mile.lex");
        nSyl = b.getInt(8); int sylBytes = b.getInt(12); nWord = b.getInt(16); int nChars = b.getInt(20);
        nEnt = b.getInt(24); int nKey = b.getInt(28), nBi = b.getInt(32); nTri = b.getInt(36);
        at = 40;
        ByteBuffer s = sec(b, sylBytes); byte[] sb = new byte[sylBytes]; s.get(sb);
        syl = nSyl == 0 ? new String[0] : new String(sb, java.nio.charset.StandardCharsets.US_ASCII).split("\n");
        if (syl.length != nSyl) throw new IllegalArgumentException("bad syllable table");
        wOff = sec(b, 4 * (nWord + 1)).asIntBuffer();
        wCh = sec(b, 2 * nChars).asCharBuffer();
        uni = sec(b, 4 * nWord).asIntBuffer();
        bo = sec(b, 4 * nWord).asIntBuffer();
        rOff = sec(b, 4 * (nWord + 1)).asIntBuffer();
        biW = sec(b, 4 * nBi).asIntBuffer();
        biC = sec(b, 4 * nBi).asIntBuffer();
        eOff = sec(b, 4 * (nEnt + 1)).asIntBuffer();
        key = sec(b, 2 * nKey).asShortBuffer();
        eW = sec(b, 4 * nEnt).asIntBuffer();
        eR = sec(b, nEnt);
        tri = sec(b, 16 * nTri).asIntBuffer();
    }
    private ByteBuffer sec(ByteBuffer b, int len) {
        ByteBuffer d = b.duplicate(); d.position(at); d.limit(at + len); at += (len + 3) & ~3;
        return d.slice();
    }

    // ---- 词 ----
    public String word(int w) {
        int a = wOff.get(w), e = wOff.get(w + 1); char[] c = new char[e - a];
        for (int i = 0; i < c.length; i++) c[i] = wCh.get(a + i);
        return new String(c);
    }
    public int wordLen(int w) { return wOff.get(w + 1) - wOff.get(w); }
    private boolean wordIs(int w, String t) {
        int a = wOff.get(w); if (wOff.get(w + 1) - a != t.length()) return false;
        for (int i = 0; i < t.length(); i++) if (wCh.get(a + i) != t.charAt(i)) return false;
        return true;
    }

    // ---- 词条 ----
    public int entKeyLen(int k) { return eOff.get(k + 1) - eOff.get(k); }
    public int entSyl(int k, int d) { return key.get(eOff.get(k) + d); }
    public int entWord(int k) { return eW.get(k); }
    /** 该读音在此词各读音中的份额代价 -ln(份额)*16 */
    public int entReadCost(int k) { return eR.get(k) & 255; }

    /** 块 [lo,hi) 共享前 d 个音节：跳过键长恰为 d 的（排在块首），返回第一个更长的 */
    public int skipExact(int lo, int hi, int d) {
        while (lo < hi) { int m = (lo + hi) >>> 1; if (entKeyLen(m) <= d) lo = m + 1; else hi = m; }
        return lo;
    }
    /** [lo,hi) 中第 d 个音节 >= s 的第一条（区间内各键都长于 d） */
    public int lowerSyl(int lo, int hi, int d, int s) {
        while (lo < hi) { int m = (lo + hi) >>> 1; if (entSyl(m, d) < s) lo = m + 1; else hi = m; }
        return lo;
    }
    /** 读音为 ids、文本为 text 的系统词号；没有 -1 */
    public int findWord(String text, int[] ids) {
        if (text == null || ids == null || ids.length == 0) return -1;
        int s = 0, e = nEnt;
        for (int d = 0; d < ids.length; d++) {
            s = skipExact(s, e, d); s = lowerSyl(s, e, d, ids[d]); e = lowerSyl(s, e, d, ids[d] + 1);
            if (s >= e) return -1;
        }
        for (int k = s, x = skipExact(s, e, ids.length); k < x; k++) if (wordIs(eW.get(k), text)) return eW.get(k);
        return -1;
    }

    // ---- 语言模型 ----
    public int uniCost(int w) { return uni.get(w); }
    /** 前词 a 后接 b 的代价；a<0（无前词）= 一元；二元表外 = uni(b)+bo(a) */
    public int biCost(int a, int b) {
        if (a < 0 || a >= nWord) return uni.get(b);
        int lo = rOff.get(a), hi = rOff.get(a + 1);
        while (lo < hi) {
            int m = (lo + hi) >>> 1, v = biW.get(m);
            if (v == b) return biC.get(m);
            if (v < b) lo = m + 1; else hi = m;
        }
        return uni.get(b) + bo.get(a);
    }
    /** 三元 (a,b,c) 的代价；表里没有时 -1 */
    public int triCost(int a, int b, int c) {
        int lo = 0, hi = nTri;
        while (lo < hi) {
            int m = (lo + hi) >>> 1, p = 4 * m;
            int r = Integer.compare(tri.get(p), a);
            if (r == 0) r = Integer.compare(tri.get(p + 1), b);
            if (r == 0) r = Integer.compare(tri.get(p + 2), c);
            if (r == 0) return tri.get(p + 3);
            if (r < 0) lo = m + 1; else hi = m;
        }
        return -1;
    }
    /** 词 w 的二元行 [rowStart,rowEnd)：后继词 rowWord(k)，代价 rowCost(k) */
    public int rowStart(int w) { return rOff.get(w); }
    public int rowEnd(int w) { return rOff.get(w + 1); }
    public int rowCost(int k) { return biC.get(k); }
    public int rowWord(int k) { return biW.get(k); }
}

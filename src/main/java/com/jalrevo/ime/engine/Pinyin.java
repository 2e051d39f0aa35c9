/*
 * Looks up pinyin syllables in a sorted table and derives related real syllables from them. id and
 * prefixRange binary-search the table. fuzzyAlts splits a syllable into initial and final, swaps
 * each half by the pairs whose bits are set in fuzzy, and keeps only the combinations that exist
 * in the table. fixes filters common misspellings through the same table.
 */
package com.jalrevo.ime.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** 音节表：查号、前缀区间、模糊音替换、错拼纠正。syl 已排序（来自 Lexicon）。 */
public final class Pinyin {
    /**
     * Must stay sorted in String order, because id and prefixRange binary-search it.
     */
    final String[] syl;
    /** 模糊音位掩码，见 Prefs.fuzzy()。 */
    public volatile int fuzzy;

    public Pinyin(String[] syl) { this.syl = syl; }

    /**
     * The two-letter initials come first, so a first-match scan takes zh in zhi rather than z.
     */
    static final String[] INI = {"zh","ch","sh","b","p","m","f","d","t","n","l","g","k","h","j","q","x","r","z","c","s","y","w"};
    public static boolean isInitial(String s) { for (String i : INI) if (i.equals(s)) return true; return false; }

    /** 音节号，非音节 -1 */
    public int id(String s) { int i = Arrays.binarySearch(syl, s); return i < 0 ? -1 : i; }

    /** 以 p 开头的音节区间 [lo,hi) */
    public int[] prefixRange(String p) {
        // A miss gives the insertion point, and every syllable starting with p sorts together from
        // there. E.g. with {ba, ban, bang, bao} and p=ban, lo=1 and hi stops at bao, so the range
        // is [1,3).
        int lo = Arrays.binarySearch(syl, p); if (lo < 0) lo = -lo - 1;
        int hi = lo; while (hi < syl.length && syl[hi].startsWith(p)) hi++;
        return new int[]{lo, hi};
    }
    /** 有音节以 p 开头（含 p 自身） */
    public boolean isPrefix(String p) { int[] r = prefixRange(p); return r[0] < r[1]; }

    // 模糊音：{位, 甲, 乙}，声母对在前，韵母对在后（韵母对按长者先配）
    static final String[][] FZ_I = {{"1","zh","z"},{"2","ch","c"},{"4","sh","s"},{"8","n","l"},{"16","f","h"},{"32","r","l"}};
    /**
     * iang/ian and uang/uan must come before ang/an, because the loop below stops at the first
     * pair whose ending matches.
     */
    static final String[][] FZ_F = {{"512","iang","ian"},{"1024","uang","uan"},{"64","ang","an"},{"128","eng","en"},{"256","ing","in"}};

    /** 按 fuzzy 位给出 s 的模糊音节（都是真实音节，不含 s 自身） */
    public List<String> fuzzyAlts(String s) {
        // fuzzy is read once, so a concurrent change cannot mix two masks within one call.
        int f = fuzzy; ArrayList<String> out = new ArrayList<>(2);
        if (f == 0) return out;
        String ini = "";
        // A syllable with no initial, such as ang, leaves ini empty and keeps the whole syllable
        // as the final.
        for (String i : INI) if (s.startsWith(i)) { ini = i; break; }
        String fin = s.substring(ini.length());
        LinkedHashSet<String> is = new LinkedHashSet<>(), fs = new LinkedHashSet<>();
        is.add(ini); fs.add(fin);
        for (String[] z : FZ_I) if ((f & Integer.parseInt(z[0])) != 0) {
            if (ini.equals(z[1])) is.add(z[2]); else if (ini.equals(z[2])) is.add(z[1]);
        }
        for (String[] z : FZ_F) {
            if (fin.endsWith(z[1]) || fin.endsWith(z[2])) {
                // 韵尾属于这一对：只由这一对的位决定（如 ian 不走 an=ang）
                if ((f & Integer.parseInt(z[0])) != 0) {
                    String b = fin.endsWith(z[1]) ? fin.substring(0, fin.length() - z[1].length()) + z[2]
                                                  : fin.substring(0, fin.length() - z[2].length()) + z[1];
                    fs.add(b);
                }
                // The loop stops even when this pair's bit is off, so ian never falls through to
                // the an/ang pair.
                break;
            }
        }
        // Every initial variant is paired with every final variant. E.g. zhang with zh=z and
        // ang=an on tries zhan, zang and zan, and keeps the real ones.
        for (String i : is) for (String x : fs) { String c = i + x; if (!c.equals(s) && id(c) >= 0) out.add(c); }
        return out;
    }

    /** 错拼纠正：相邻字母对调（ign→ing）、拼式变体（uen→un, iou→iu, uei→ui, lue→lve）；只给真实音节 */
    public List<String> fixes(String s) {
        // The set drops duplicates and keeps the swaps ahead of the spelling variants.
        LinkedHashSet<String> o = new LinkedHashSet<>();
        char[] c = s.toCharArray();
        // Swaps each adjacent pair of differing letters; swapping equal neighbours would only give
        // s back.
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == c[i + 1]) continue;
            char[] d = c.clone(); d[i] = c[i + 1]; d[i + 1] = c[i];
            o.add(new String(d));
        }
        // replace changes every occurrence. When nothing matches, the result equals s and is
        // dropped below.
        o.add(s.replace("uen", "un")); o.add(s.replace("iou", "iu")); o.add(s.replace("uei", "ui"));
        // Applies only at the start and only after l or n: lue becomes lve, nue becomes nve.
        o.add(s.replaceAll("^([ln])ue", "$1ve"));
        ArrayList<String> out = new ArrayList<>();
        for (String x : o) if (!x.equals(s) && id(x) >= 0) out.add(x);
        return out;
    }
}

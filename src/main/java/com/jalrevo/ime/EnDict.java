/*
 * Loads an English word list with per-word frequency bytes, plus an optional table of corpus
 * next-word lists, and serves prefix completions, edit-distance-1 corrections and next-word
 * suggestions. Words the user has learned, held in the shared UserDict, rank ahead of built-in
 * ones. Every lookup binary-searches the words array, so the asset must list its word lines in
 * ascending String order. complete narrows the sorted array to a prefix range with lower, then
 * picks the most frequent entries with topFor. Each result passes through styled or styledNext so
 * its capitalization matches what was typed.
 */
package com.jalrevo.ime;

import android.content.res.AssetManager;

import com.jalrevo.ime.engine.UserDict;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EnDict {
    /**
     * words and freq are parallel arrays: freq[i] is the score of words[i].
     */
    final String[] words; final byte[] freq;
    final HashMap<String,String[]> next = new HashMap<>(16384);
    /**
     * Maps a lowercase form to the specially cased spelling taken from lines that start with '#'.
     */
    final HashMap<String,String> caps = new HashMap<>();
    final UserDict ud;

    public EnDict(AssetManager am, UserDict ud) throws Exception {
        this.ud = ud;
        ArrayList<String> ws = new ArrayList<>(60000);
        ArrayList<Byte> fs = new ArrayList<>(60000);
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(am.open("dict/en.txt"), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (l.startsWith("#")) { // 特殊大小写的词：记录其原形
                    String w = l.substring(1);
                    caps.put(w.toLowerCase(Locale.ROOT), w);
                    continue;
                }
                // Lines without a tab are skipped; the number after the tab is parsed as an int
                // and narrowed to a byte.
                int t = l.indexOf('\t'); if (t < 0) continue;
                ws.add(l.substring(0, t));
                fs.add((byte) Integer.parseInt(l.substring(t + 1)));
            }
        }
        words = ws.toArray(new String[0]);
        freq = new byte[fs.size()];
        for (int i = 0; i < freq.length; i++) freq[i] = fs.get(i);
        // The next-word asset is optional: any failure while reading it is swallowed, so next may
        // be empty and nextWords then offers only user history.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(am.open("dict/en_next.txt"), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                // t <= 0 also rejects lines whose key would be empty.
                int t = l.indexOf('\t'); if (t <= 0) continue;
                next.put(l.substring(0, t), l.substring(t + 1).split(" "));
            }
        } catch (Exception ignored) {}
    }

    /** 联想下一个词：用户历史后继优先 → 语料后继 → 无则空 */
    public List<String> nextWords(String prev, boolean cap, int k) {
        ArrayList<String> out = new ArrayList<>();
        if (prev == null || prev.isEmpty()) return out;
        String p = prev.toLowerCase(Locale.ROOT);
        for (String w : ud.successors(p, k)) {
            // User successors come first; entries that are empty, don't start with a letter, or
            // start above U+024F are skipped.
            if (w.isEmpty() || !Character.isLetter(w.charAt(0)) || w.charAt(0) > 0x24F) continue;
            String s = styledNext(w, cap);
            if (!out.contains(s)) out.add(s);
        }
        String[] ws = next.get(p);
        if (ws != null) for (String w : ws) {
            // Corpus successors fill the list only while it holds fewer than k entries; a word
            // whose styled form is already present is not added again.
            if (out.size() >= k) break;
            String s = styledNext(w, cap);
            if (!out.contains(s)) out.add(s);
        }
        return out;
    }
    String styledNext(String w, boolean cap) {
        String c = caps.get(w);
        if (c != null) w = c;
        else if (w.equals("i") || w.startsWith("i'")) w = "I" + w.substring(1);
        return (cap && !w.isEmpty()) ? Character.toUpperCase(w.charAt(0)) + w.substring(1) : w;
    }

    // 短前缀（≤3 字符）缓存其按频次排序的 top 列表
    final HashMap<String,int[]> topCache = new HashMap<>();
    /**
     * Keeps the topK most frequent indices in [lo, hi): the first topK fill t, and each later
     * index replaces the current minimum only if strictly more frequent. With topK 2 and freqs
     * 5,9,3,7, t starts {5,9}, 3 is rejected, 7 replaces 5, and the result is sorted descending to
     * {9,7}.
     */
    int[] topFor(String p, int lo, int hi, int topK) {
        String key = p + "|" + topK;
        int[] c = topCache.get(key); if (c != null) return c;
        int[] t = new int[topK]; int sz = 0;
        for (int i = lo; i < hi; i++) {
            if (sz < topK) { t[sz++] = i; continue; }
            int mi = 0; for (int k = 1; k < sz; k++) if (freq[t[k]] < freq[t[mi]]) mi = k;
            if (freq[i] > freq[t[mi]]) t[mi] = i;
        }
        Integer[] bx = new Integer[sz];
        for (int i = 0; i < sz; i++) bx[i] = t[i];
        Arrays.sort(bx, (a, b) -> freq[b] - freq[a]);
        int[] out = new int[sz];
        for (int i = 0; i < sz; i++) out[i] = bx[i];
        // Only prefixes of at most three characters are cached, and the whole cache is cleared
        // once it passes 2000 entries.
        if (p.length() <= 3) { if (topCache.size() > 2000) topCache.clear(); topCache.put(key, out); }
        return out;
    }

    public boolean isWord(String w) {
        // A word also counts when the user has learned it, via ud.en keyed by lowercase form.
        return Arrays.binarySearch(words, w.toLowerCase(Locale.ROOT)) >= 0
                || ud.en.containsKey(w.toLowerCase(Locale.ROOT));
    }
    public int score(String w) {
        int i = Arrays.binarySearch(words, w.toLowerCase(Locale.ROOT));
        // Unknown words score 0.
        return i >= 0 ? freq[i] : 0;
    }

    public List<String> complete(String prefix, int limit) {
        String p = prefix.toLowerCase(Locale.ROOT);
        ArrayList<String> out = new ArrayList<>();
        if (p.isEmpty()) return out;
        // 用户学过的词最优先（取频次前3）
        ArrayList<Map.Entry<String,UserDict.Stat>> hit = new ArrayList<>();
        // ud.en is iterated under the UserDict lock.
        synchronized (ud) {
            for (Map.Entry<String,UserDict.Stat> e : ud.en.entrySet())
                if (e.getKey().startsWith(p)) hit.add(e);
        }
        // User hits are ordered by descending count c; at most three are added, using the stored
        // key spelling when present.
        hit.sort((a, b) -> Float.compare(b.getValue().c, a.getValue().c));
        for (int i = 0; i < Math.min(3, hit.size()); i++)
            out.add(styled(prefix, hit.get(i).getValue().key != null ? hit.get(i).getValue().key : hit.get(i).getKey()));
        // 然后在基础词表中二分定位前缀区间，取频次最高的补全
        int lo = lower(p), hi = lower(p + "{"); // '{' 是'z'之后第一个ASCII，前缀上界
        int exact = Arrays.binarySearch(words, p);
        // An exact match of the whole prefix goes to the front, even ahead of user words.
        if (exact >= 0 && !out.contains(styled(prefix, words[exact]))) out.add(0, styled(prefix, words[exact]));
        // Asking for limit + 4 leaves room for entries skipped as duplicates.
        for (int idx : topFor(p, lo, hi, limit + 4)) {
            if (out.size() >= limit) break;
            String c = styled(prefix, words[idx]);
            if (!out.contains(c)) out.add(c);
        }
        return out;
    }

    /** 编辑距离1（删除、换位、替换、插入）的候选，按频次取高者 */
    public List<String> corrections(String typed, int limit) {
        String w = typed.toLowerCase(Locale.ROOT);
        // Inputs shorter than 2 or longer than 20 characters get no corrections.
        if (w.length() < 2 || w.length() > 20) return new ArrayList<>();
        HashMap<String,Integer> cand = new HashMap<>();
        // Each split l|r yields one deletion, one swap and 26 substitutions and insertions; for
        // "teh", the split "t"|"eh" swaps to "the".
        for (int i = 0; i <= w.length(); i++) {
            String l = w.substring(0, i), r = w.substring(i);
            if (!r.isEmpty()) consider(cand, l + r.substring(1));               // 删除
            if (r.length() > 1) consider(cand, l + r.charAt(1) + r.charAt(0) + r.substring(2)); // 换位
            for (int c = 0; c < 26; c++) {                                      // 替换
                if (!r.isEmpty()) consider(cand, l + "abcdefghijklmnopqrstuvwxyz".charAt(c) + r.substring(1));
                consider(cand, l + "abcdefghijklmnopqrstuvwxyz".charAt(c) + r); // 插入
            }
        }
        // The typed word itself is removed so only real edits remain.
        cand.remove(w);
        ArrayList<Map.Entry<String,Integer>> es = new ArrayList<>(cand.entrySet());
        es.sort((a, b) -> b.getValue() - a.getValue());
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < es.size() && out.size() < limit; i++)
            if (es.get(i).getValue() >= 30) out.add(styled(typed, es.get(i).getKey()));
        return out;
    }
    private void consider(HashMap<String,Integer> cand, String w) {
        int i = Arrays.binarySearch(words, w);
        // Only dictionary words become candidates; a word generated twice just gets the same score
        // again.
        if (i >= 0) cand.put(w, (int) freq[i]);
    }

    /**
     * For "the": prefix "Th" gives "The", "TH" gives "THE", and "T" gives "The", because the
     * all-caps rule needs more than one character. A caps spelling wins unless the prefix is all
     * caps.
     */
    String styled(String prefix, String word) {
        // 词表记录了特殊大小写且输入不是全大写时，用其原形
        String us = caps.get(word.toLowerCase(Locale.ROOT));
        if (us != null && !prefix.equals(prefix.toUpperCase(Locale.ROOT))) {
            return us;
        }
        if (prefix.length() > 1 && prefix.equals(prefix.toUpperCase(Locale.ROOT)))
            return word.toUpperCase(Locale.ROOT);
        if (!prefix.isEmpty() && Character.isUpperCase(prefix.charAt(0)))
            return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return word;
    }
    int lower(String s) {
        // Returns the first index whose word is not less than s, or words.length if there is none.
        int lo = 0, hi = words.length;
        while (lo < hi) { int m = (lo + hi) >>> 1; if (words[m].compareTo(s) < 0) lo = m + 1; else hi = m; }
        return lo;
    }
}

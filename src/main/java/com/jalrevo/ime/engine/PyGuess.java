package com.jalrevo.ime.engine;

import java.util.HashMap;

/**
 * Best-effort Pinyin for words that have no record in the lexicon. Built once
 * from Lexicon's single-char entries; a word is split into the fewest segments,
 * each either a known multi-char word or a single char, and every char gets one
 * of its lowest-cost known readings.
 */
public final class PyGuess {

    final Lexicon lx;
    // char -> syllable indices, lowest cost first (at most 4)
    final HashMap<Character, int[]> rd = new HashMap<>();

    public PyGuess(Lexicon lx) {
        this.lx = lx;
        // char -> list of {syllableIndex, cost, entryIndex}
        HashMap<Character, java.util.ArrayList<int[]>> tmp = new HashMap<>();
        // Each syllable's entries form one sorted block; lowerSyl finds its start and the next
        // syllable's start, and skipExact keeps only the part of that block whose entries have
        // exactly one syllable.
        for (int s = 0; s < lx.nSyl; s++) {
            int lo = lx.lowerSyl(0, lx.nEnt, 0, s);
            int hi = lx.lowerSyl(lo, lx.nEnt, 0, s + 1);
            for (int i = lo, end = lx.skipExact(lo, hi, 1); i < end; i++) {
                int w = lx.entWord(i);
                if (lx.wordLen(w) != 1) continue;
                char c = lx.word(w).charAt(0);
                java.util.ArrayList<int[]> list = tmp.get(c);
                if (list == null) { list = new java.util.ArrayList<>(2); tmp.put(c, list); }
                boolean seen = false;
                // A char listed twice under one syllable keeps a single record at the lower cost,
                // but keeps its first entry index for tie-breaking.
                for (int[] e : list) if (e[0] == s) { seen = true; e[1] = Math.min(e[1], lx.entReadCost(i)); break; }
                if (!seen) list.add(new int[]{s, lx.entReadCost(i), i});
            }
        }
        for (java.util.Map.Entry<Character, java.util.ArrayList<int[]>> e : tmp.entrySet()) {
            java.util.ArrayList<int[]> list = e.getValue();
            list.sort((a, b) -> a[1] != b[1] ? a[1] - b[1] : a[2] - b[2]); // lowest cost first, then entry order
            // Only the four cheapest readings are kept, which bounds the combinations known() has
            // to try for each char.
            int keep = Math.min(4, list.size());
            int[] arr = new int[keep];
            for (int i = 0; i < keep; i++) arr[i] = list.get(i)[0];
            rd.put(e.getKey(), arr);
        }
    }

    /** Guessed canonical pinyin for `s`, or null if any char has no known reading. */
    public String guess(String s) {
        int n = s == null ? 0 : s.length();
        // Inputs longer than 24 chars are rejected outright, which bounds the dp and back-array
        // work.
        if (n == 0 || n > 24) return null;
        int[][] cand = new int[n][];
        for (int i = 0; i < n; i++) {
            int[] cs = rd.get(s.charAt(i));
            if (cs == null) return null;        // char without a known reading
            cand[i] = cs;
        }
        // fewest-segments split: dp[i] = min segments to cover prefix i; dp[0] = 0.
        int MAXW = 8;
        int[] dp = new int[n + 1];
        int[][] back = new int[n + 1][];
        dp[0] = 0; back[0] = new int[0];
        final int INF = Integer.MAX_VALUE;
        for (int i = 1; i <= n; i++) {
            dp[i] = INF;
            // Segments are at most MAXW chars, so each prefix looks back over at most 8 start
            // points.
            for (int j = Math.max(0, i - MAXW); j < i; j++) {
                if (dp[j] == INF) continue;
                int L = i - j;
                int[] seg;
                if (L == 1) {
                    seg = new int[]{cand[j][0]};            // single char: lowest-cost reading
                } else {
                    seg = known(s.substring(j, i), cand, j); // multi-char: must be a known word
                    if (seg == null) continue;
                }
                int cost = dp[j] + 1;
                // A strict less-than keeps the first split found at equal segment count, which is
                // the one with the smallest j, so longer last segments are preferred.
                if (cost < dp[i]) {
                    dp[i] = cost;
                    // Each back entry holds one full reading of its prefix, so back[n] is the
                    // whole answer and no path walk is needed.
                    int[] b = new int[i]; System.arraycopy(back[j], 0, b, 0, j);
                    System.arraycopy(seg, 0, b, j, L);
                    back[i] = b;
                }
            }
        }
        int[] reading = back[n];
        // back[n] is never null once every char has a reading, because single-char segments always
        // link i-1 to i.
        if (reading == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            if (k > 0) sb.append('\'');
            sb.append(lx.syl[reading[k]]);
        }
        return sb.toString();
    }

    /** If `seg` (chars starting at cand-row `off`) is a known word in the lexicon, return its reading.
     *  Reading combinations are tried in rank order, at most 128 of them. */
    private int[] known(String seg, int[][] cand, int off) {
        int L = seg.length();
        int[] choice = new int[L], idx = new int[L];
        // With four readings per char, eight chars would give 65536 combinations; the guard stops
        // after 128 in odometer order, varying the last char first.
        for (int guard = 0; guard < 128; guard++) {
            for (int t = 0; t < L; t++) choice[t] = cand[off + t][idx[t]];
            if (lx.findWord(seg, choice) >= 0) return choice.clone();
            int t = L - 1;
            // The counters advance like an odometer: a digit that overflows resets to 0 and
            // carries into the char before it.
            while (t >= 0 && ++idx[t] >= cand[off + t].length) { idx[t] = 0; t--; }
            if (t < 0) break;
        }
        return null;
    }
}

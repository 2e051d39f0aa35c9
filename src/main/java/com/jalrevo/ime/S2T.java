/*
 * Converts simplified Chinese text to traditional using a tab-separated asset dictionary.
 * Single-character pairs fill the char map and longer entries fill the phrase map. Conversion
 * tries the longest phrase match at each position before falling back to per-character lookup.
 */
package com.jalrevo.ime;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** 简繁转换：读 assets/dict/s2t.txt（简\t繁），支持词组最长匹配。 */
public final class S2T {
    final HashMap<String, String> ph = new HashMap<>(60000);
    final HashMap<Character, Character> ch = new HashMap<>(5000);
    /**
     * Longest phrase key seen. It stays 1 if there are no phrase entries, so the phrase loop never
     * runs.
     */
    int maxLen = 1;

    public S2T(AssetManager am) throws Exception {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                am.open("dict/s2t.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Skips lines with no tab or an empty simplified side.
                if (tab <= 0) continue;
                String s = line.substring(0, tab);
                String t = line.substring(tab + 1);
                if (s.length() == 1 && t.length() == 1) ch.put(s.charAt(0), t.charAt(0));
                else { ph.put(s, t); if (s.length() > maxLen) maxLen = s.length(); }
            }
        }
    }

    public String conv(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int i = 0;
        while (i < in.length()) {
            boolean done = false;
            int max = Math.min(maxLen, in.length() - i);
            // With maxLen 4 and 3 chars left, lengths 3 then 2 are tried, so longer phrases win
            // over their prefixes.
            for (int len = max; len >= 2; len--) {
                String rep = ph.get(in.substring(i, i + len));
                if (rep != null) { out.append(rep); i += len; done = true; break; }
            }
            if (!done) {
                char c = in.charAt(i);
                Character t = ch.get(c);
                // Characters without a mapping pass through unchanged.
                out.append(t != null ? t : c);
                i++;
            }
        }
        return out.toString();
    }
}

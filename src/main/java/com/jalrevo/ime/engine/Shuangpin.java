package com.jalrevo.ime.engine;

import java.util.HashMap;
import java.util.Set;

/** Shuangpin -> canonical full Pinyin. Two keys = initial + final, so two
 *  side-by-side keys become one full syllable, and a lone key yields just its initial. */
public final class Shuangpin {

    static final HashMap<String, String[]> FIN = new HashMap<>();        // scheme -> "key:final[,final]" entries
    static final HashMap<String, HashMap<Character, String[]>> TAB = new HashMap<>();
    static final HashMap<String, String> HINT = new HashMap<>();          // scheme -> "k:a k:b ..." key labels
    static {
        // 小鹤双拼. Some keys carry two finals.
        FIN.put("xiaohe", new String[]{"q:iu","w:ei","e:e","r:uan","t:ue,ve","y:un","u:u","i:i","o:o,uo","p:ie",
            "a:a","s:ong,iong","d:ai","f:en","g:eng","h:ang","j:an","k:ing,uai","l:iang,uang",
            "z:ou","x:ia,ua","c:ao","v:ui,v","b:in","n:iao","m:ian"});
        // 自然码.
        FIN.put("ziranma", new String[]{"q:iu","w:ia,ua","e:e","r:uan,er","t:ue,ve","y:ing,uai","u:u","i:i","o:o,uo","p:un",
            "a:a","s:ong,iong","d:iang,uang","f:en","g:eng","h:ang","j:an","k:ao","l:ai","z:ei","x:ie","c:iao",
            "v:ui,v","b:ou","n:in","m:ian"});
        HINT.put("xiaohe",
            "q:iu w:ei r:uan t:ue y:un u:sh i:ch o:uo p:ie s:ong d:ai f:en g:eng h:ang j:an k:ing l:iang z:ou x:ia c:ao v:zh b:in n:iao m:ian");
        HINT.put("ziranma",
            "q:iu w:ia r:uan t:ue y:ing u:sh i:ch o:uo p:un s:ong d:iang f:en g:eng h:ang j:an k:ao l:ai z:ei x:ie c:iao v:zh b:ou n:in m:ian");
    }

    static HashMap<Character, String[]> tab(String scheme) {
        HashMap<Character, String[]> t = TAB.get(scheme);
        // Tables are parsed lazily and cached in an unsynchronized static map.
        if (t != null) return t;
        String[] pairs = FIN.get(scheme);
        if (pairs == null) return null;
        t = new HashMap<>();
        for (String p : pairs) {
            int c = p.indexOf(':');
            // The key is the first char of each entry, so every entry must be one letter followed
            // by ':'.
            t.put(p.charAt(0), p.substring(c + 1).split(","));
        }
        TAB.put(scheme, t);
        return t;
    }

    /** The hint label for key `k` in `scheme`, or null if not mapped. */
    public static String hint(String scheme, char k) {
        String h = HINT.get(scheme);
        if (h == null) return null;
        int i = h.indexOf(k + ":");
        // The match must start at the string start or after a space, so "k:" cannot match inside a
        // longer token such as a final.
        if (i < 0 || (i > 0 && h.charAt(i - 1) != ' ')) return null;
        int e = h.indexOf(' ', i);
        // The label starts two chars past the match, skipping the key and ':', and runs to the
        // next space or the end.
        return h.substring(i + 2, e < 0 ? h.length() : e);
    }

    /** Whether `scheme` has a built-in table. */
    public static boolean known(String scheme) { return scheme != null && FIN.containsKey(scheme); }

    // Shuangpin's own initials (i=ch, u=sh, v=zh); other keys map to themselves.
    static String initialOf(char k) {
        switch (k) { case 'i': return "ch"; case 'u': return "sh"; case 'v': return "zh"; default: return String.valueOf(k); }
    }

    /** Canonical full pinyin for two side-by-side keys: initial(k1)+final matched in `syllables`, or null.
     *  Zero-initial syllables start with a/e/o; else try initial+final. */
    public static String syllable(char k1, char k2, String scheme, Set<String> syllables) {
        HashMap<Character, String[]> t = tab(scheme);
        if (t == null) return null;
        // Here a/e/o act as the zero-initial marker, not as initials, so the second key is read as
        // a literal or as a final beginning with that vowel.
        if (k1 == 'a' || k1 == 'e' || k1 == 'o') {
            if (k2 == k1) return String.valueOf(k1);                  // a / e / o, no initial
            String s = "" + k1 + k2;
            if (syllables.contains(s)) return s;
            String[] fins = t.get(k2);                                // fall back to a final starting with k1, e.g. ang
            if (fins != null) for (String f : fins) if (f.charAt(0) == k1 && syllables.contains(f)) return f;
            // This only runs when "er" itself is not in syllables, since the literal pair "er" is
            // tried just above.
            if (k2 == 'r' && k1 == 'e') return "er";                  // "er" keys = ER
            return null;
        }
        String ini = initialOf(k1);
        String[] fins = t.get(k2);
        if (fins == null) return null;
        for (String f : fins) {
            String s = ini + f;
            if (syllables.contains(s)) return s;
            // When ini+"v" or ini+"ve" is not a listed syllable, the u spelling is tried instead,
            // for example "j"+"ve" becomes "jue".
            if (f.equals("v") || f.equals("ve")) {                      // ü after j/q/x/y is written u, not v ("ji"+ü=ju, "yu" = yü)
                String u = ini + (f.equals("v") ? "u" : "ue");
                if ((ini.equals("j") || ini.equals("q") || ini.equals("x") || ini.equals("y")) && syllables.contains(u)) return u;
            }
        }
        return null;
    }

    public static final class Result { public String full; public int[] map; public boolean ok; }

    /** Tokenize shuangpin letters into full pinyin + a char->src-index map
     *  (map.length == full.length()+1). Each 2 keys = a known syllable; a lone key
     *  yields its initial. Characters other than a-z are skipped. */
    public static Result convert(String sp, String scheme, Set<String> syllables) {
        Result r = new Result(); r.ok = true;
        StringBuilder out = new StringBuilder();
        // Each key expands to at most four chars, one separator plus up to three letters as in
        // "sh"+"a", so 4 slots per input char plus the sentinel is enough.
        int[] mi = new int[sp.length() * 4 + 4];
        int k = 0, n = sp.length(), i = 0;
        while (i < n) {
            char c = sp.charAt(i);
            // The apostrophe test is redundant with the range check; any non-lowercase char is
            // dropped and gets no map slot.
            if (c == '\'' || c < 'a' || c > 'z') { i++; continue; }   // skip apostrophes and non-letters
            // The separator maps to the index of the key that starts the next syllable.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\'') { out.append('\''); mi[k++] = i; } // syllable separator
            // Only a letter directly after c counts as a pair; an apostrophe or other char between
            // two keys splits them into lone keys.
            boolean pair = i + 1 < n && sp.charAt(i + 1) >= 'a' && sp.charAt(i + 1) <= 'z';
            String syl; int consumed;
            if (pair) {                                              // two keys
                String s = syllable(c, sp.charAt(i + 1), scheme, syllables);
                // A failed pair consumes only the first key, so the second key starts the next
                // syllable, and ok is set false.
                if (s != null) { syl = s; consumed = 2; }
                else { syl = initialOf(c); consumed = 1; r.ok = false; }   // 2-key combo not a real syllable
            } else { syl = initialOf(c); consumed = 1; }             // lone key -> initial only
            for (int s = 0; s < syl.length(); s++) mi[k++] = i;      // every expanded char maps to this pair/key
            out.append(syl);
            i += consumed;
        }
        // After the sentinel, map.length equals full.length()+1, and map[full.length()] equals
        // sp.length().
        mi[k++] = n;                                                  // sentinel = input length
        r.full = out.toString();
        r.map = new int[k];
        System.arraycopy(mi, 0, r.map, 0, k);
        return r;
    }
}

// 生成 assets/dict 下的小词典：en.txt（Debian scowl）、s2t.txt（HanLP tc/s2t.txt）、
// emoji_kw.txt（rime-data-emoji，键转简体）、emoji_tone.txt（emoji-test.txt），
// 并把 emoji-test.txt 的分组填进 panels.json 的 "emoji":[]。
// 用法：java -cp hanlp-portable.jar tools/GenDict.java <assetsDir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GenDict {
    static final String SCOWL = "/usr/share/dict/scowl/", RIME = "/usr/share/rime-data/opencc/",
            TEST = "/usr/share/unicode/emoji/emoji-test.txt";

    public static void main(String[] a) throws Exception {
        Path d = Paths.get(a[0], "dict");
        Files.createDirectories(d);
        en(d);
        s2t(d);
        emoji(d);
    }

    static List<String> lines(InputStream in) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) out.add(l);
        }
        return out;
    }
    static List<String> lines(String f) throws IOException { return lines(new FileInputStream(f)); }
    static InputStream res(String n) throws IOException {
        InputStream in = ClassLoader.getSystemResourceAsStream(n);
        if (in == null) throw new FileNotFoundException(n + " (hanlp jar on -cp?)");
        return in;
    }
    static void write(Path p, Collection<String> ls) throws IOException {
        Files.write(p, ls, StandardCharsets.UTF_8);
        System.out.println(p + ": " + ls.size() + " lines");
    }

    // 英文：scowl 级别 10..60（小=常用→频次高），去掉所有格；大写词记 "#原形"（小写形同样常用或更常用时不记）
    static void en(Path d) throws IOException {
        int[] lv = {10, 20, 35, 40, 50, 55, 60};
        String[] kinds = {"english-words", "american-words", "english-upper", "american-upper", "english-contractions"};
        TreeMap<String, Integer> fr = new TreeMap<>();
        Map<String, String> caps = new TreeMap<>();
        Map<String, Integer> lower = new HashMap<>(), capLv = new HashMap<>();
        for (int l : lv) for (String k : kinds) {
            File f = new File(SCOWL + k + "." + l);
            if (!f.exists()) continue;
            int q = 127 - (l - 10) * 17 / 10;   // 10→127 … 60→42
            for (String w : lines(f.getPath())) {
                if (w.endsWith("'s") || !w.matches("[\\p{L}']+")) continue;
                String lc = w.toLowerCase(Locale.ROOT);
                fr.merge(lc, q, Math::max);
                if (lc.equals(w)) lower.putIfAbsent(lc, l);
                else if (caps.putIfAbsent(lc, w) == null) capLv.put(lc, l);
            }
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : caps.entrySet()) if (capLv.get(e.getKey()) < lower.getOrDefault(e.getKey(), 99)) out.add("#" + e.getValue());
        for (Map.Entry<String, Integer> e : fr.entrySet()) out.add(e.getKey() + "\t" + e.getValue());
        write(d.resolve("en.txt"), out);
    }

    // 简=繁 → 简\t繁；单字同形的行不必写
    static void s2t(Path d) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : lines(res("data/dictionary/tc/s2t.txt"))) {
            int e = l.indexOf('=');
            if (e <= 0 || e == l.length() - 1) continue;
            String s = l.substring(0, e), t = l.substring(e + 1);
            if (s.equals(t) && s.codePointCount(0, s.length()) == 1) continue;
            out.add(s + "\t" + t);
        }
        write(d.resolve("s2t.txt"), out);
    }

    static boolean tone(int c) { return c >= 0x1F3FB && c <= 0x1F3FF; }
    static String norm(String s) { return s.replace("\uFE0F", ""); }

    static void emoji(Path d) throws IOException {
        Map<String, String> tabName = Map.of("Smileys & Emotion", "笑脸", "People & Body", "人物",
                "Animals & Nature", "动物", "Food & Drink", "美食", "Travel & Places", "旅行",
                "Activities", "活动", "Objects", "物品", "Symbols", "符号", "Flags", "旗帜");
        Map<String, String> fq = new HashMap<>();                     // 去 FE0F 形 → 标准形
        LinkedHashMap<String, StringBuilder> tabs = new LinkedHashMap<>();
        LinkedHashMap<String, String[]> tones = new LinkedHashMap<>(); // 去肤色去 FE0F 形 → 五种肤色
        String tab = null;
        for (String l : lines(TEST)) {
            if (l.startsWith("# group: ")) { tab = tabName.get(l.substring(9).trim()); continue; }
            int sc = l.indexOf(';');
            if (l.startsWith("#") || sc < 0 || !l.substring(sc).contains("fully-qualified")) continue;
            StringBuilder all = new StringBuilder(), e = new StringBuilder();
            int mod = 0, mods = 0;
            for (String h : l.substring(0, sc).trim().split(" +")) {
                int c = Integer.parseInt(h, 16);
                all.appendCodePoint(c);
                if (tone(c)) { if (c != mod) mods++; mod = c; } else e.appendCodePoint(c);
            }
            String s = all.toString();
            fq.putIfAbsent(norm(s), s);
            if (mods == 1) tones.computeIfAbsent(norm(e.toString()), k -> new String[5])[mod - 0x1F3FB] = s;
            else if (mods == 0 && tab != null) {
                StringBuilder b = tabs.computeIfAbsent(tab, k -> new StringBuilder());
                b.append(b.length() > 0 ? " " : "").append(s);
            }
        }
        // emoji_tone.txt：基形\t白\t中浅\t中等\t中深\t深
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : tones.entrySet()) {
            String base = fq.get(e.getKey());
            if (base != null && !Arrays.asList(e.getValue()).contains(null))
                out.add(base + "\t" + String.join("\t", e.getValue()));
        }
        write(d.resolve("emoji_tone.txt"), out);

        // emoji_kw.txt：词\t表情 表情…；rime 的词是繁体，另写一行简体键
        Map<String, String> t2s = new HashMap<>();
        int max = 1;
        for (String l : lines(res("data/dictionary/tc/t2s.txt"))) {
            int e = l.indexOf('=');
            if (e <= 0) continue;
            t2s.put(l.substring(0, e), l.substring(e + 1));
            max = Math.max(max, e);
        }
        LinkedHashMap<String, LinkedHashSet<String>> kw = new LinkedHashMap<>();
        for (String f : new String[]{"emoji_word.txt", "emoji_category.txt"}) for (String l : lines(RIME + f)) {
            String[] p = l.split("\t");
            if (p.length != 2 || p[0].isEmpty()) continue;
            List<String> es = new ArrayList<>();
            for (String t : p[1].split(" ")) { String s = fq.get(norm(t)); if (s != null) es.add(s); }
            if (es.isEmpty()) continue;
            kw.computeIfAbsent(p[0], k -> new LinkedHashSet<>()).addAll(es);
            String simp = conv(p[0], t2s, max);
            if (!simp.equals(p[0])) kw.computeIfAbsent(simp, k -> new LinkedHashSet<>()).addAll(es);
        }
        out.clear();
        for (Map.Entry<String, LinkedHashSet<String>> e : kw.entrySet()) out.add(e.getKey() + "\t" + String.join(" ", e.getValue()));
        write(d.resolve("emoji_kw.txt"), out);

        // panels.json：手写文件里的 "emoji":[] 换成各分组
        Path pj = d.resolve("panels.json");
        String js = Files.readString(pj);
        StringBuilder em = new StringBuilder("\"emoji\":[");
        for (Map.Entry<String, StringBuilder> e : tabs.entrySet())
            em.append(em.length() > 9 ? ",\n  " : "\n  ").append("[\"").append(e.getKey()).append("\",\"").append(e.getValue()).append("\"]");
        em.append("]");
        if (!js.contains("\"emoji\":[]")) {   // ant 的 copy 不覆盖更新过的目标：上回已填好
            if (!js.contains("\"emoji\":[\n")) throw new IOException(pj + " has no \"emoji\":[]");
            System.out.println(pj + ": emoji tabs already in");
            return;
        }
        Files.writeString(pj, js.replace("\"emoji\":[]", em));
        System.out.println(pj + ": " + tabs.size() + " emoji tabs");
    }

    // 繁→简：最长匹配
    static String conv(String in, Map<String, String> m, int max) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); ) {
            int n = Math.min(max, in.length() - i);
            for (; n > 1; n--) if (m.containsKey(in.substring(i, i + n))) break;
            String r = m.get(in.substring(i, i + n));
            out.append(r != null ? r : in.substring(i, i + n));
            i += n;
        }
        return out.toString();
    }
}

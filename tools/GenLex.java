// 生成 assets/dict/mile.lex（engine.Lexicon 读的格式）：
//   词条/读音/词频来自 Debian rime-data-pinyin-simp（/usr/share/rime-data/pinyin_simp.dict.yaml），
//   词二元来自 HanLP portable 的核心二元表（CoreBiGramTableDictionary，按 CoreDictionary 的词号）。
// 代价一律为整数 -ln(p)*64。二元用 Witten-Bell 插值：P(b|a)=(f(a,b)+T(a)·P(b))/(f(a)+T(a))，
// 表外退回 uni(b)+bo(a)，bo(a)=-ln(T/(f+T))*64。句首 = 词 0 = HanLP 的「始##始」。
// 用法：java -Xmx2g -cp hanlp-portable.jar tools/GenLex.java <assetsDir>
// 文件格式（大端）：10 个 int 头 {MAGIC, 1, nSyl, sylBytes, nWord, nChars, nEnt, nKey, nBi, nTri}，
// 之后各段按 4 字节对齐：音节(ASCII, '\n' 分隔) | wordOff int[nWord+1] | 词文 char[nChars] |
// uni int[nWord] | bo int[nWord] | rowOff int[nWord+1] | biWord int[nBi] | biCost int[nBi] |
// entOff int[nEnt+1] | 键 short[nKey] | entWord int[nEnt] | entRead byte[nEnt] | tri int[nTri*4](a,b,c,cost)。
// 词条按音节号序列字典序排（短键在前），同键按代价升序。
import com.hankcs.hanlp.dictionary.CoreBiGramTableDictionary;
import com.hankcs.hanlp.dictionary.CoreDictionary;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the lexicon in memory, then writes it in one pass. Rime rows become entries keyed by
 * syllable ids, and repeated word-plus-reading entries are merged. Unigram costs come from each
 * word's total weight, and reading costs come from each entry's share of that weight. Entries are
 * sorted, and each word's HanLP bigram row, read through reflection, is remapped to the lexicon's
 * own word ids. All sections go into a byte buffer that replaces the output only after it has been
 * fully written.
 */
public class GenLex {
    static final String RIME = "/usr/share/rime-data/pinyin_simp.dict.yaml";
    static final int MAGIC = 0x4D4C5831, MAXKEY = 8;
    /**
     * Example: a reading share of 0.5 gives round(0.693*16)=11, and 11×4=44 matches cost(0.5)=44
     * on the 64 scale.
     */
    static final double SC = 64, READ = 16;   // 代价单位：-ln(p)*64；读音代价 -ln(份额)*16（解码时 ×4）

    public static void main(String[] a) throws Exception {
        long t0 = System.currentTimeMillis();
        Path out = Paths.get(a[0], "dict", "mile.lex");
        Files.createDirectories(out.getParent());
        // ---- rime 词条 ----
        List<String[]> rows = new ArrayList<>();
        TreeSet<String> sylSet = new TreeSet<>();
        boolean body = false;
        for (String l : Files.readAllLines(Paths.get(RIME), StandardCharsets.UTF_8)) {
            // The YAML header and the "..." line itself are both skipped.
            if (!body) { body = l.equals("..."); continue; }
            String[] f = l.split("\t");
            if (f.length < 2 || f[0].isEmpty() || l.startsWith("#")) continue;
            String[] ps = f[1].trim().split(" +");
            if (ps.length == 0 || ps.length > MAXKEY) continue;
            boolean ok = true;
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("lue") || ps[i].equals("nue")) ps[i] = ps[i].charAt(0) + "ve";   // 与 UserDict 一致：lue/nue → lve/nve
                // One syllable that is not plain lowercase rejects the whole row.
                if (!ps[i].matches("[a-z]+")) ok = false;
            }
            if (!ok) continue;
            sylSet.addAll(Arrays.asList(ps));
            rows.add(new String[]{f[0], String.join(" ", ps), f.length > 2 ? f[2].trim() : "0"});
        }
        // The TreeSet gives alphabetical order, so syllable ids follow alphabetical order.
        String[] syl = sylSet.toArray(new String[0]);
        HashMap<String, Integer> sid = new HashMap<>();
        for (int i = 0; i < syl.length; i++) sid.put(syl[i], i);
        // ---- 词表：词 0 为句首 ----
        LinkedHashMap<String, Integer> wid = new LinkedHashMap<>();
        wid.put("", 0);
        ArrayList<Double> cnt = new ArrayList<>(); cnt.add(0.0);
        int nE = rows.size();
        int[][] ekey = new int[nE][]; int[] ew = new int[nE]; double[] eWt = new double[nE];
        for (int e = 0; e < nE; e++) {
            String[] r = rows.get(e);
            Integer w = wid.get(r[0]);
            // A new word takes the next id in first-seen order, and the LinkedHashMap keeps that
            // order for the words array.
            if (w == null) { w = wid.size(); wid.put(r[0], w); cnt.add(0.0); }
            double wt = 1;
            // Weight is max(0,freq)+1, and unparsable text gives 1, so every entry weighs at least
            // 1 and every logarithm below stays finite. Example: "-5" gives 1.
            try { wt = Math.max(0, Double.parseDouble(r[2])) + 1; } catch (NumberFormatException ignored) {}
            String[] ps = r[1].split(" ");
            ekey[e] = new int[ps.length];
            for (int i = 0; i < ps.length; i++) ekey[e][i] = sid.get(ps[i]);
            ew[e] = w; eWt[e] = wt; cnt.set(w, cnt.get(w) + wt);
        }
        // 同词同读音只留一条（权重相加）
        HashMap<String, Integer> seen = new HashMap<>();
        boolean[] drop = new boolean[nE];
        for (int e = 0; e < nE; e++) {
            String k = ew[e] + ":" + Arrays.toString(ekey[e]);
            Integer p = seen.putIfAbsent(k, e);
            // The first occurrence keeps the summed weight; dropped entries still get eRead but
            // are never written.
            if (p != null) { eWt[p] += eWt[e]; drop[e] = true; }
        }
        int nW = wid.size();
        String[] words = wid.keySet().toArray(new String[0]);
        // Word 0 is excluded, so its uni stays 0.
        double N = 0; for (int w = 1; w < nW; w++) N += cnt.get(w);
        int[] uni = new int[nW];
        double[] pu = new double[nW];
        for (int w = 1; w < nW; w++) { pu[w] = cnt.get(w) / N; uni[w] = cost(pu[w]); }
        int[] eRead = new int[nE];
        // Example: a word totalling 10 with a reading weighing 5 gives round(-ln(0.5)*16)=11. The
        // 255 clamp fits the value into a byte.
        for (int e = 0; e < nE; e++) eRead[e] = Math.min(255, (int) Math.round(-Math.log(eWt[e] / cnt.get(ew[e])) * READ));
        Integer[] ord = new Integer[nE];
        int m = 0; for (int e = 0; e < nE; e++) if (!drop[e]) ord[m++] = e;
        ord = Arrays.copyOf(ord, m);
        // A key that is a prefix of another sorts first; ties fall back to the combined cost, then
        // to word id, so the order is deterministic.
        Arrays.sort(ord, (x, y) -> {
            int[] p = ekey[x], q = ekey[y];
            for (int i = 0; i < Math.min(p.length, q.length); i++) if (p[i] != q[i]) return p[i] - q[i];
            if (p.length != q.length) return p.length - q.length;
            int cx = uni[ew[x]] + 4 * eRead[x], cy = uni[ew[y]] + 4 * eRead[y];
            return cx != cy ? cx - cy : ew[x] - ew[y];
        });
        // ---- HanLP 二元 ----
        Field fs = CoreBiGramTableDictionary.class.getDeclaredField("start"); fs.setAccessible(true);
        Field fp = CoreBiGramTableDictionary.class.getDeclaredField("pair"); fp.setAccessible(true);
        // For HanLP word h, pairs start[h]..start[h+1]-1 sit interleaved in pair as (successor id,
        // frequency).
        int[] start = (int[]) fs.get(null), pair = (int[]) fp.get(null);
        int[] h2w = new int[start.length]; Arrays.fill(h2w, -1);
        int[] w2h = new int[nW]; Arrays.fill(w2h, -1);
        for (int w = 0; w < nW; w++) {
            int h = CoreDictionary.getWordID(w == 0 ? "始##始" : words[w]);
            // The h+1 bound guarantees start[h+1] exists for the row lookup.
            if (h >= 0 && h + 1 < start.length) { h2w[h] = w; w2h[w] = h; }
        }
        int[] bo = new int[nW], rowOff = new int[nW + 1];
        ArrayList<int[]> bi = new ArrayList<>();
        for (int w = 0; w < nW; w++) {
            // rowOff is set before the skip, so words without bigrams get an empty row.
            rowOff[w] = bi.size();
            int h = w2h[w]; if (h < 0 || start[h] >= start[h + 1]) continue;
            // T counts distinct successors and c sums their frequencies.
            double c = 0; int T = start[h + 1] - start[h];
            for (int k = start[h]; k < start[h + 1]; k++) c += pair[2 * k + 1];
            // Example: T=3 and c=7 give cost(0.3)=77.
            bo[w] = cost(T / (c + T));
            ArrayList<int[]> row = new ArrayList<>();
            for (int k = start[h]; k < start[h + 1]; k++) {
                // Successors missing from the lexicon, or mapping to word 0, are dropped, but
                // their frequency stays in c.
                int b = h2w[pair[2 * k]]; if (b <= 0) continue;
                // Example: f=2, T=3, pu=0.01, c=7 give (2+0.03)/10=0.203, so the cost is 102.
                row.add(new int[]{b, cost((pair[2 * k + 1] + T * pu[b]) / (c + T))});
            }
            // Rows are re-sorted because HanLP id order differs from lexicon id order.
            row.sort(Comparator.comparingInt(r -> r[0]));
            bi.addAll(row);
        }
        rowOff[nW] = bi.size();
        // ---- 写出 ----
        ByteArrayOutputStream buf = new ByteArrayOutputStream(1 << 22);
        DataOutputStream d = new DataOutputStream(buf);
        // Syllables are joined with no trailing newline.
        byte[] sylBytes = String.join("\n", syl).getBytes(StandardCharsets.US_ASCII);
        int nChars = 0; for (String w : words) nChars += w.length();
        int nKey = 0; for (int e : ord) nKey += ekey[e].length;
        int nTri = 0;   // 本数据源没有三元
        for (int v : new int[]{MAGIC, 1, syl.length, sylBytes.length, nW, nChars, ord.length, nKey, bi.size(), nTri}) d.writeInt(v);
        d.write(sylBytes); pad(d);
        // Offsets are in chars, with nW+1 values; the empty word 0 makes the first two both 0.
        int off = 0; for (String w : words) { d.writeInt(off); off += w.length(); } d.writeInt(off);
        // writeChars writes two big-endian bytes per char, so padding is needed.
        for (String w : words) d.writeChars(w); pad(d);
        for (int v : uni) d.writeInt(v);
        for (int v : bo) d.writeInt(v);
        for (int v : rowOff) d.writeInt(v);
        for (int[] r : bi) d.writeInt(r[0]);
        for (int[] r : bi) d.writeInt(r[1]);
        // Key offsets count syllables, not bytes.
        off = 0; for (int e : ord) { d.writeInt(off); off += ekey[e].length; } d.writeInt(off);
        for (int e : ord) for (int s : ekey[e]) d.writeShort(s); pad(d);
        for (int e : ord) d.writeInt(ew[e]);
        for (int e : ord) d.writeByte(eRead[e]); pad(d);
        d.flush();
        // The existing file is replaced only after the complete buffer is on disk.
        Path tmp = Paths.get(out + ".tmp");
        Files.write(tmp, buf.toByteArray());
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("mile.lex: " + syl.length + " syllables, " + nW + " words, " + ord.length + " entries, "
                + bi.size() + " bigrams, " + Files.size(out) + " bytes, " + (System.currentTimeMillis() - t0) + " ms");
    }

    /**
     * Example: p=1 gives 0, and p=0.5 gives round(44.36)=44.
     */
    static int cost(double p) { return (int) Math.round(-Math.log(p) * SC); }
    /**
     * d.size() counts bytes from the header start, so every section begins at a buffer offset
     * divisible by 4.
     */
    static void pad(DataOutputStream d) throws IOException { while (d.size() % 4 != 0) d.writeByte(0); }
}

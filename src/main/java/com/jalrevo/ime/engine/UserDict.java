package com.jalrevo.ime.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * 用户词典 / 个人统计层。三层合一：
 *   1) 系统词升频表：sys    systemWordIndex → (key, count, lastUsed)
 *   2) 自定义/用户词：phrases key → [(text, count, lastUsed)]
 *   3) 二元语言模型：bigram  prevWord → {word → (count, lastUsed)}
 * 另有 pin(按读音记住的首选)、quick(快捷短语)、en(英文词)、blocked(屏蔽词)、sents(句子历史)、acct(账号/邮箱历史)。
 */
public final class UserDict {

    public static final int    FILE_VER   = 4;
    static final int    KEEP_PHRASE = 85_000;  // 词条超限裁剪后保留的条数
    static final int    MAX_PHRASE = 100_000; // 自定义词典词条上限(超了裁到 KEEP_PHRASE)
    static final String SENT_END   = "\u3002\uff01\uff1f!?\uff1b;\n";  // 分句标点

    private final Lexicon lexicon;

    public UserDict(Lexicon lexicon) { this.lexicon = lexicon; }

    /** 拼音猜测兜底：词条没有可用读音时按文本猜一串拼音（由上层注入） */
    public volatile Function<String, String> pyGuess;

    /** 频次统计：key=读音串(可空)，c=次数，t=最近使用时刻(分钟)。 */
    public static final class Stat {
        public String key; public float c; public int t;  // t=分钟精度
        Stat(String k, float c, int t) { key=k; this.c=c; this.t=t; }
    }

    /** 自定义词条：key=读音串，text=文本，c=次数(可为 0，仅导入、未用过)，t=最近使用时刻(分钟)。 */
    public static final class Phrase {
        public final String key; public final String text; public float c; public int t;
        Phrase(String k, String t, float c, int ts) { key=k; text=t; this.c=c; this.t=ts; }
    }

    /** 解码输出的一段：上屏文本、读音 key、系统词序号(<0=非系统词)、是否选了非首选。 */
    public static final class Seg {
        public final String text; public final String key; public final int word; public final boolean chosenNotFirst;
        public Seg(String text, String key, int word, boolean chosenNotFirst) {
            this.text=text; this.key=key; this.word=word; this.chosenNotFirst=chosenNotFirst;
        }
    }

    /** 当前时间(分钟) */
    public static int now() { return (int)(System.currentTimeMillis() / 60000L); }

    // sys 的前缀索引：key+"\u0001"+序号 → 序号；为 null 时按需重建
    private TreeMap<String, Integer> sysIdx;
    public final HashMap<Integer, Stat> sys = new HashMap<>();
    // 自定义词典：读音 key → 短语列表。系统词不存这里，频次记在 sys。
    public final TreeMap<String, ArrayList<Phrase>> phrases = new TreeMap<>();
    public final HashMap<String, HashMap<String,Stat>> bigram = new HashMap<>();
    // bigram 总条数缓存：incBigram/forget/prune 维护
    private int bigramN = 0;
    // 读音 key → 用户选过的非首选词
    public final HashMap<String, String> pin = new HashMap<>();
    // 快捷短语：短语 → 文本(可为长文本)
    public final LinkedHashMap<String, String> quick = new LinkedHashMap<>();
    public volatile boolean mergeQuick = true; // 合并外部导入时是否追加快捷短语(不覆盖已有)
    // 英文词：小写 → Stat{key=原始大小写}
    public final HashMap<String, Stat> en = new HashMap<>();
    // 屏蔽词
    public final HashSet<String> blocked = new HashSet<>();
    // 句子历史：原句→Stat{key=null,c,t}。按插入顺序淘汰最旧，最多 3000 条。
    public final LinkedHashMap<String, Stat> sents = new LinkedHashMap<>();
    // 账号/邮箱历史：key=邮箱小写/电话只留数字和+号，c=次数，t=最近。
    public final LinkedHashMap<String, Stat> acct = new LinkedHashMap<>();
    public volatile boolean learning = true;

    /** 最近一次内存数据变更的时间戳(毫秒)。不入库。 */
    public volatile long changedAt = 0L;
    /** 最近一次保存或载入完成的时间戳(毫秒)。不入库。 */
    public volatile long savedAt = 0L;

    // ============ 读取 ============

    /** syllableId 数组的 [from,to) 段 → key(每个 id 加 256 存为一个字符) */
    public static String keyOf(int[] ids, int from, int to) {
        char[] ca = new char[to-from];
        for (int i=from;i<to;i++) ca[i-from] = (char)(ids[i]+256);
        return new String(ca);
    }

    /** key → syllableId 数组(每个字符减 256) */
    public static int[] idsOf(String key) {
        int n = key.length();
        int[] ids = new int[n];
        for (int i=0;i<n;i++) ids[i] = key.charAt(i)-256;
        return ids;
    }

    // 供 UI 显示：把 key 还原回拼音
    public String pyOf(String key) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<key.length();i++){
            if (i>0) sb.append('\'');
            int sc = key.charAt(i)-256;
            if (sc>=0 && sc<lexicon.nSyl) sb.append(lexicon.syl[sc]);
        }
        return sb.toString();
    }
    // 拼音('分隔)→key；有未知音节时返回 null
    public String keyOfPy(String py){
        String[] parts = py.split("'");
        char[] ca = new char[parts.length];
        for (int i=0;i<parts.length;i++){
            int sid = Arrays.binarySearch(lexicon.syl, parts[i]);
            if (sid<0) return null;
            ca[i] = (char)(sid+256);
        }
        return new String(ca);
    }

    /**
     * 用户频次加成（对数饱和，封顶 10.5×64）。
     * 3 天内用过再加一档。
     */
    public static int bonus(float count, int time, int now) {
        if (count <= 0) return 0;
        double b = 4.0 + 1.2 * Math.log1p(count);
        if (now - time < 60*72) b += 1.0;
        return (int)(Math.min(b, 10.5) * 64.0);
    }

    /** 系统词的用户频次加成。 */
    public int sysBonus(int sysId, int now) {
        Stat s = sys.get(sysId); if (s==null) return 0;
        return bonus(s.c, s.t, now);
    }
    /** bigram(prev→word)的加成，对数饱和，封顶 6×64。 */
    public int bigramBonus(String prev, String word, int now) {
        if (prev==null) return 0;
        HashMap<String,Stat> m = bigram.get(prev); if (m==null) return 0;
        Stat s = m.get(word); if (s==null) return 0;
        return (int)(Math.min(2.0 + Math.log1p(s.c), 6.0) * 64.0);
    }

    private void incBigram(String prev, String word, float by, int now, boolean max) {
        HashMap<String,Stat> m = bigram.get(prev);
        if (m==null){ m=new HashMap<>(4); bigram.put(prev,m); }
        Stat s = m.get(word);
        if (s==null){ m.put(word,new Stat(null,by,now)); bigramN++; }
        else if (max){ s.c = Math.max(s.c, by); s.t = Math.max(s.t, now); }
        else { s.c += by; s.t = now; }
    }

    /** 基于 bigram 联想：prev 的后继词（按 score 降序），不返回被屏蔽的词。 */
    public synchronized List<String> successors(String prev, int topK) {
        HashMap<String,Stat> m = bigram.get(prev);
        if (m==null) return Collections.emptyList();
        ArrayList<Map.Entry<String,Stat>> es = new ArrayList<>(m.entrySet());
        es.sort((a,b)-> Double.compare(score(b.getValue().c,b.getValue().t),
                score(a.getValue().c,a.getValue().t)));
        ArrayList<String> out = new ArrayList<>();
        for (int i=0;i<es.size() && out.size()<topK;i++) if (!blocked.contains(es.get(i).getKey())) out.add(es.get(i).getKey());
        return out;
    }

    // ============ 写入 ============

    /** 判断一个词是否被用户屏蔽 */
    public boolean isBlocked(String w) { return !blocked.isEmpty() && blocked.contains(w); }

    /** 从一次上屏的分段学习：系统词记入 sys，其它进自定义词典；相邻段记 bigram(首段的前词为 prev)。
     *  wholePhrase=整句被明确选中。 */
    public synchronized void learn(List<Seg> segs, String prev, boolean wholePhrase) {
        if (!learning) return;
        if (segs.isEmpty()) return;
        int now = now();
        StringBuilder whole=new StringBuilder();   // 整句文本(有读音的段)
        StringBuilder keyAll=new StringBuilder();  // 整串读音key(各段串联)
        String prevWord = prev;
        for (Seg g : segs) {
            if (g.key==null || g.key.isEmpty()){ prevWord = g.text; continue; }
            if (g.word >= 0) {
                Stat s=sys.get(g.word);
                if (s==null){ sys.put(g.word,new Stat(g.key,1f,now)); idxAdd(g.key,g.word); }
                else { if (!g.key.equals(s.key)) sysIdx=null; s.c+=1f; s.t=now; s.key=g.key; }
            } else {
                addPhrase(g.key,g.text,1f,now);        // 非系统词:进自定义词典
            }
            if (g.chosenNotFirst) pin.put(g.key, g.text);  // 选了非首选:按读音记住
            if (prevWord != null)
                incBigram(prevWord, g.text, 1f, now, false);
            prevWord = g.text;
            whole.append(g.text); keyAll.append(g.key);
        }
        // 整句被明确选中(≤12 字的多段)：登记为自定义词并记为首选；
        // 否则 3..10 字的多段整句作弱短语登记。
        if (wholePhrase && segs.size() >= 2 && whole.length() <= 12 && whole.length() == keyAll.length()) {
            addPhrase(keyAll.toString(), whole.toString(), 1.5f, now);
            pin.put(keyAll.toString(), whole.toString());
        } else if (segs.size() >= 2 && whole.length() >= 3 && whole.length() <= 10 && whole.length() == keyAll.length()) {
            addPhrase(keyAll.toString(), whole.toString(), 0.5f, now);
        }
        blocked.remove(whole.toString());  // 用户自己打出这句=解除屏蔽
        touch();
        prune();
    }

    /** 自定义词典追加词条；若该词其实是系统词，改记到 sys，否则去重后追加。 */
    public synchronized void addPhrase(String key, String text, float count, int time) {
        ArrayList<Phrase> lst = phrases.get(key);
        if (lst==null){ lst=new ArrayList<>(2); phrases.put(key,lst); }
        for (Phrase p : lst) if (p.text.equals(text)) { p.c+=count; p.t=time; return; }
        int sid = lexicon.findWord(text, idsOf(key));
        if (sid >= 0){   // 系统词:频次记在 sys
            Stat s = sys.get(sid);
            if (s==null){ sys.put(sid,new Stat(key,count,time)); idxAdd(key,sid); } else { s.c+=count; s.t=time; }
            if (lst.isEmpty()) phrases.remove(key);   // 撤掉上面新建的空列表
        } else lst.add(new Phrase(key,text,count,time));
    }
    // 单词模式：学一个英文单词(2..32 字符)。map key 小写，Stat key 存原始大小写。
    public synchronized void learnEnglish(String word) {
        if (!learning || word.length()<2 || word.length()>32) return;
        String k = word.toLowerCase(Locale.ROOT);
        Stat s = en.get(k);
        if (s==null) en.put(k, new Stat(word, 1f, now()));
        else { s.c+=1f; s.t=now(); s.key=word; }
        touch();
    }
    // 单词联想：学"前一英文词→当前词"的二元组，复用 bigram。key 全小写。
    public synchronized void learnEnNext(String prev, String word) {
        if (!learning || prev==null || word==null || prev.isEmpty() || word.isEmpty()
            || prev.length()>32 || word.length()>32) return;
        incBigram(prev.toLowerCase(Locale.ROOT), word.toLowerCase(Locale.ROOT), 1f, now(), false);
        touch();
    }

    // 统计文本里的汉字数
    static int hanCount(String s){
        int c=0;
        for (int i=0;i<s.length();i++)
            if (Character.UnicodeScript.of(s.charAt(i))==Character.UnicodeScript.HAN) c++;
        return c;
    }
    /**
     * 记一句话（用于句子续写联想）。去首尾空白后 4..80 字且至少含 3 个汉字才收。
     * 按 LRU 逐出，最多 3000 句。
     */
    public synchronized void learnSentence(String raw) {
        if (!learning || raw==null) return;
        String t = raw.trim();
        if (t.length()<4 || t.length()>80) return;
        if (hanCount(t) < 3) return;
        Stat s = sents.remove(t);
        if (s==null) s=new Stat(null,0f,0);
        s.c+=1f; s.t=now();
        sents.put(t,s);                                    // LRU：更新=移到尾=最新
        while (sents.size()>3000) {
            Iterator<String> it = sents.keySet().iterator(); it.next(); it.remove();
        }
        touch();
    }

    /**
     * 句子续写联想：取光标前最后一个分句的末尾 2..10 字，在句子历史里找包含它的句子，
     * 返回其后的延续文本(截到分句标点为止，最多 30 字)。最长匹配优先。
     */
    public synchronized List<String> continueSentence(String before, int topK) {
        ArrayList<String> out = new ArrayList<>();
        if (before==null || sents.isEmpty()) return out;
        int cut = before.length()-1;                       // 只取光标所在分句
        while (cut>=0 && SENT_END.indexOf(before.charAt(cut))<0) cut--;
        if (cut>=0) before = before.substring(cut+1);
        int now = now();
        for (int len = Math.min(10, before.length()); len >= 2; len--) {
            String pre = before.substring(before.length()-len);
            if (hanCount(pre)==0) continue;                // 不含汉字不续
            HashMap<String,Double> best = new HashMap<>();
            for (Map.Entry<String,Stat> e : sents.entrySet()) {
                String s = e.getKey();
                int i = s.indexOf(pre);
                if (i<0) continue;
                String ext = s.substring(i+len);           // 匹配处之后的文本
                int cp=0;                                  // 截到分句标点(含)
                while (cp<ext.length() && SENT_END.indexOf(ext.charAt(cp))<0) cp++;
                if (cp<ext.length()) ext=ext.substring(0,cp+1);
                if (ext.length()>30) ext=ext.substring(0,30);
                if (hanCount(ext)<1 || ext.trim().length()<2 || blocked.contains(ext)) continue;  // 只建议中文延续
                double sc = Math.log1p(e.getValue().c) - (now-e.getValue().t)/86400.0
                            + (i==0 ? 0.3 : 0);            // 句首命中略优先
                Double prev = best.get(ext);
                if (prev==null || sc>prev) best.put(ext, sc);
            }
            if (!best.isEmpty()) {
                ArrayList<String> ks = new ArrayList<>(best.keySet());
                ks.sort((a,b)-> Double.compare(best.get(b), best.get(a)));
                for (String k : ks) { if (out.size()>=topK) break; out.add(k); }
                return out;                                // 最长上下文命中优先,不再短匹
            }
        }
        return out;
    }

    // 删一条历史句
    public synchronized void forgetSentence(String t) { if (sents.remove(t)!=null) touch(); }

    public static boolean isEmail(String s){ return s!=null && s.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"); }
    /** 学一条账号/邮箱：邮箱转小写；否则按电话处理，只留数字和+号(不计+号 ≥7 位，总长 ≤16)。 */
    public synchronized void learnAcct(String raw) {
        if (!learning || raw==null) return;
        String k = raw.trim();
        if (k.isEmpty() || k.length()>64) return;
        if (isEmail(k)) k = k.toLowerCase(Locale.ROOT);          // 邮箱小写
        else { k = k.replaceAll("[^0-9+]",""); if (k.replace("+","").length() < 7 || k.length()>16) return; }  // 电话:留数字和+号,丢分隔符
        Stat s = acct.remove(k); if (s==null) s=new Stat(null,0f,0);
        s.c+=1f; s.t=now(); acct.put(k,s);                 // LRU:更新=置尾
        while (acct.size()>200) { Iterator<String> it=acct.keySet().iterator(); it.next(); it.remove(); }
        touch();
    }
    /** 账号/邮箱联想：kind=email 取邮箱，否则取电话；prefix=已输前缀(可空)。排除与前缀相同的，常用/新近优先。 */
    public synchronized List<String> accts(String kind, String prefix, int topK) {
        int now = now();
        String p = prefix==null ? "" : prefix.toLowerCase(Locale.ROOT);
        ArrayList<Map.Entry<String,Stat>> es = new ArrayList<>();
        for (Map.Entry<String,Stat> e : acct.entrySet()) {
            boolean isEmail = e.getKey().indexOf('@')>0;
            if ((kind.equals("email")) != isEmail) continue;
            if (!e.getKey().toLowerCase(Locale.ROOT).startsWith(p)) continue;
            if (e.getKey().equalsIgnoreCase(prefix)) continue;   // 已完整输入=不提示
            es.add(e);
        }
        es.sort((a,b)-> Double.compare(Math.log1p(b.getValue().c)-(now-b.getValue().t)/86400.0,
                                       Math.log1p(a.getValue().c)-(now-a.getValue().t)/86400.0));
        ArrayList<String> out = new ArrayList<>();
        for (int i=0;i<es.size() && out.size()<topK;i++) out.add(es.get(i).getKey());
        return out;
    }
    /** 删一条账号/邮箱历史。 */
    public synchronized void forgetAcct(String k) { if (acct.remove(k)!=null) touch(); }

    /**
     * 批量导入词表：每行 {词, 拼音(可空), 频次(可空)}。只收纯汉字、≤24 字的词；
     * 拼音缺失或字数不符时用 pyGuess 猜。
     * zeroCount=true：以 0 频次直接进自定义词典(系统词/已有的跳过)；
     * 否则按频次 addPhrase(已有的跳过)。返回 {新增数, 跳过数}。
     */
    public synchronized int[] importWords(List<String[]> rows, boolean zeroCount){
        int now = now(); int init = 2;
        int added=0, skipped=0;
        Function<String,String> pg = pyGuess;
        for (String[] r : rows){
            String word = r[0]==null? "" : r[0].trim();
            if (word.isEmpty() || word.length()>24 || hanCount(word)!=word.length()) continue;  // 只收纯汉字词
            // 拼音规范化:ü/u:→v,只留字母、' 与空格,分隔统一为 '
            String py = r.length>1 && r[1]!=null ? r[1].trim().toLowerCase(Locale.ROOT)
                .replace('|','\'').replace("\u00fc","v").replace("u:","v")
                .replaceAll("[^a-z' ]","").replaceAll("[ ']+","'").replaceAll("^'|'$","") : "";
            if (py.contains("ue")) py=("'"+py+"'").replace("'lue'","'lve'").replace("'nue'","'nve'").replace("'lue'","'lve'").replace("'nue'","'nve'").replaceAll("^'|'$","");  // lue/nue → lve/nve
            String key = py.isEmpty()? null : keyOfPy(py);
            if (key==null || key.length()!=word.length()) { String g=pg==null?null:pg.apply(word); key = g==null?null:keyOfPy(g); }  // 无有效拼音/字数不符→猜拼音
            if (key==null || key.length()!=word.length()) continue;  // 猜不到读音→丢
            int sid = lexicon.findWord(word, idsOf(key));
            if (zeroCount) {          // 以 0 频次进自定义词典;系统词/已有则跳过
                if (sid>=0) { skipped++; continue; }
                ArrayList<Phrase> lst = phrases.get(key);
                boolean dup = false;
                if (lst!=null) for (Phrase p : lst) if (p.text.equals(word)) { dup=true; break; }
                if (dup) { skipped++; continue; }
                phrases.computeIfAbsent(key, k->new ArrayList<>(2)).add(new Phrase(key,word,0f,now));
            } else {                  // 按频次登记:有频次→log1p×0.8+1,限 1..12;无/坏频次→2
                float c = init;
                if (r.length>2 && r[2]!=null && !r[2].isEmpty())
                    try { c = (float)Math.max(1, Math.min(12, Math.log1p(Double.parseDouble(r[2]))*0.8+1.0)); } catch(Exception ig){ c=init; }
                boolean have = sid>=0 && sys.containsKey(sid);
                if (!have) { ArrayList<Phrase> lst=phrases.get(key); if (lst!=null) for (Phrase p:lst) if (p.text.equals(word)) have=true; }
                if (have) { skipped++; continue; }
                addPhrase(key, word, c, now);
            }
            added++;
        }
        if (added>0){ touch(); prune(); }
        return new int[]{added, skipped};
    }

    // sysIdx 已建时同步追加一条
    private void idxAdd(String key, int sid) {
        TreeMap<String,Integer> idx = sysIdx;
        if (idx!=null && key!=null) idx.put(key+"\u0001"+sid, sid);
    }

    // 补全候选：text 用于展示+上屏，key 为其读音，word=系统词序号(-1=自定义词)。
    public static final class Comp {
        public final String text; public final String key; public final int word; public final double score;
        Comp(String t,String k,int s,double sc){ text=t; key=k; word=s; score=sc; }
    }

    /**
     * 补全候选：key 以当前读音串为前缀且更长(最多长 maxExtra)的用户词。
     * 来源：自定义词典中用过的词条 + sys 里记过读音的系统词。分数=频次/新近度+长度加分。
     */
    public synchronized List<Comp> completions(String keyStr, int maxExtra, int limit) {
        ArrayList<Comp> out = new ArrayList<>();
        if (keyStr==null || keyStr.isEmpty()) return out;
        int now=now(), len=keyStr.length();
        String hi = keyStr+'\uffff';   // 前缀区间上界
        for (Map.Entry<String,ArrayList<Phrase>> e : phrases.subMap(keyStr,false,hi,false).entrySet()) {
            int extra=e.getKey().length()-len;
            if (extra<=0 || extra>maxExtra) continue;
            for (Phrase p : e.getValue()) {
                if (p.c<=0 || blocked.contains(p.text)) continue;  // 0 频次(仅导入)不补
                out.add(new Comp(p.text, p.key, -1, cScore(p.c,p.t,now)+ (extra)*0.15));
            }
        }
        if (sysIdx==null) { sysIdx=new TreeMap<>();   // 按需重建索引
            for (Map.Entry<Integer,Stat> es : sys.entrySet()) if (es.getValue().key!=null)
                sysIdx.put(es.getValue().key+"\u0001"+es.getKey(), es.getKey()); }
        for (Map.Entry<String,Integer> ei : sysIdx.subMap(keyStr,false,hi,false).entrySet()) {
            String ek = ei.getKey(); int sep=ek.indexOf('\u0001'); int extra=sep-len;
            if (extra<=0 || extra>maxExtra) continue;
            Stat s=sys.get(ei.getValue()); if (s==null) continue;
            out.add(new Comp(lexicon.word(ei.getValue()), ek.substring(0,sep), ei.getValue(),
                cScore(s.c,s.t,now)+(extra)*0.15));
        }
        out.sort((a,b)-> Double.compare(b.score,a.score));
        while (out.size()>limit) out.remove(out.size()-1);
        return out;
    }
    // 补全评分：log1p(次数) - 距上次使用的天数/30
    private static double cScore(float c, int t, int now) {
        return Math.log1p(c) - (now-t)/43200.0;
    }

    /** 从学习层删除一个词：sys、自定义词典、pin、bigram 后继。系统词(sysId>=0)同时加入屏蔽集。 */
    public synchronized void forget(String text, String key, int sysId) {
        if (sysId>=0 && sys.remove(sysId)!=null) sysIdx=null;  // 删系统词后索引需重建
        if (key!=null){
            ArrayList<Phrase> lst=phrases.get(key);
            if (lst!=null){ lst.removeIf(p->p.text.equals(text)); if (lst.isEmpty()) phrases.remove(key); }
            if (text.equals(pin.get(key))) pin.remove(key);
        }
        for (HashMap<String,Stat> m : bigram.values()) if (m.remove(text)!=null) bigramN--;
        if (sysId>=0) blocked.add(text);
        touch();
    }

    /** 全量清空学习层(快捷短语除外)。 */
    public synchronized void clearAll() {
        sys.clear(); sysIdx=null; phrases.clear(); bigram.clear(); pin.clear(); bigramN=0;
        en.clear(); blocked.clear(); sents.clear(); acct.clear(); touch();
    }

    private void touch(){ changedAt = System.currentTimeMillis(); }
    public int bigramCount(){ return bigramN; }

    public int size(){ int n=sys.size()+bigramN+en.size()+sents.size()+acct.size(); for (ArrayList<Phrase> l:phrases.values()) n+=l.size(); return n; }

    // 自定义词典词条总数
    public int phraseCount(){ int n=0; for (ArrayList<Phrase> l:phrases.values()) n+=l.size(); return n; }

    // 各表超限时按 score 保留最强的一部分
    private void prune() {
        if (sys.size()>40000) { pruneMap(sys, 30000); sysIdx=null; }  // 剪枝后索引需重建
        if (bigramN>60000) {
            ArrayList<Object[]> all = new ArrayList<>();
            for (Map.Entry<String,HashMap<String,Stat>> e : bigram.entrySet())
                for (Map.Entry<String,Stat> e2 : e.getValue().entrySet()) all.add(new Object[]{e.getKey(),e2.getKey(),e2.getValue()});
            all.sort((a,b)-> Double.compare(score(((Stat)b[2]).c,((Stat)b[2]).t),
                                            score(((Stat)a[2]).c,((Stat)a[2]).t)));
            bigram.clear(); bigramN=0;
            for (int i=0;i<45000 && i<all.size();i++){
                Stat st=(Stat)all.get(i)[2];
                incBigram((String)all.get(i)[0],(String)all.get(i)[1],st.c,st.t,true);
            }
        }
        if (en.size()>20000) pruneMap(en, 15000);
        // 自定义词典超限:用过的(c>0)优先保留,其次按 score
        if (phraseCount() > MAX_PHRASE) {
            ArrayList<Phrase> all = new ArrayList<>();
            for (ArrayList<Phrase> l : phrases.values()) all.addAll(l);
            all.sort((a,b)-> Double.compare(score(b.c,b.t)+(b.c>0?100:0), score(a.c,a.t)+(a.c>0?100:0)));
            phrases.clear();
            for (int i=0;i<KEEP_PHRASE && i<all.size();i++){ Phrase q=all.get(i); phrases.computeIfAbsent(q.key,k->new ArrayList<>(2)).add(q); }
        }
        if (pin.size() > 20000) { int n=pin.size()-15000; Iterator<String> it=pin.keySet().iterator(); while(n-->0&&it.hasNext()){it.next();it.remove();} }
    }
    private static double score(float c, int t) {
        return Math.log1p(c) - (now()-t)/129600.0;   // 分钟:每 90 天衰减 1
    }
    private static <K> void pruneMap(HashMap<K,Stat> m, int keep){
        ArrayList<Map.Entry<K,Stat>> es = new ArrayList<>(m.entrySet());
        es.sort((a,b)-> Double.compare(score(b.getValue().c,b.getValue().t),
                                       score(a.getValue().c,a.getValue().t)));
        m.clear();
        for (int i=0;i<Math.min(keep,es.size());i++) m.put(es.get(i).getKey(), es.get(i).getValue());
    }
    // 长字符串读写:int 长度 + UTF-8 字节(writeUTF 限 64KB)
    static void writeLong(DataOutputStream d, String s) throws IOException { byte[] b=s.getBytes("UTF-8"); d.writeInt(b.length); d.write(b); }
    static String readLong(DataInputStream d) throws IOException { int n=d.readInt(); if (n<0||n>64*1024*1024) throw new IOException("bad len"); byte[] b=new byte[n]; d.readFully(b); return new String(b,"UTF-8"); }

    public synchronized void save(File out) throws IOException {
        File tmp = new File(out.getPath()+".tmp");
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            d.writeInt(0x4D494C55); d.writeInt(FILE_VER);
            d.writeBoolean(learning);
            d.writeInt(sys.size());
            for (Map.Entry<Integer,Stat> e : sys.entrySet()){
                d.writeUTF(lexicon.word(e.getKey())); d.writeUTF(e.getValue().key==null?"":e.getValue().key); d.writeFloat(e.getValue().c); d.writeInt(e.getValue().t);
            }
            d.writeInt(phraseCount());
            for (ArrayList<Phrase> lst : phrases.values()) for (Phrase p : lst){ d.writeUTF(p.text); d.writeUTF(p.key); d.writeFloat(p.c); d.writeInt(p.t); }
            d.writeInt(bigramN);
            for (Map.Entry<String,HashMap<String,Stat>> e : bigram.entrySet())
                for (Map.Entry<String,Stat> e2 : e.getValue().entrySet()){
                    d.writeUTF(e.getKey()+"\u0001"+e2.getKey());
                    d.writeFloat(e2.getValue().c); d.writeInt(e2.getValue().t);
                }
            d.writeInt(pin.size());
            for (Map.Entry<String,String> e : pin.entrySet()){ d.writeUTF(e.getKey()); d.writeUTF(e.getValue()); }
            d.writeInt(quick.size());  // 快捷短语的值可能超过 writeUTF 的 64KB 限制
            for (Map.Entry<String,String> e : quick.entrySet()){ d.writeUTF(e.getKey()); writeLong(d,e.getValue()); }
            d.writeInt(en.size());
            for (Map.Entry<String,Stat> e : en.entrySet()){
                // 原始大小写在 Stat key；为空时退用小写 map key
                d.writeUTF(e.getValue().key==null? e.getKey() : e.getValue().key); d.writeFloat(e.getValue().c); d.writeInt(e.getValue().t);
            }
            d.writeInt(blocked.size());   // v3 段：屏蔽集
            for (String w : blocked) d.writeUTF(w);
            d.writeInt(sents.size());     // v4：句子历史
            for (Map.Entry<String,Stat> e : sents.entrySet()){ d.writeUTF(e.getKey()); d.writeFloat(e.getValue().c); d.writeInt(e.getValue().t); }
            d.writeInt(acct.size());      // v4：账号/邮箱历史
            for (Map.Entry<String,Stat> e : acct.entrySet()){ d.writeUTF(e.getKey()); d.writeFloat(e.getValue().c); d.writeInt(e.getValue().t); }
        }
        if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out); }
        savedAt = System.currentTimeMillis();
    }

    public synchronized void load(File in) throws IOException {
        sysIdx=null;
        if (!in.exists()) return;
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new FileInputStream(in)))) {
            int magic=d.readInt(); if (magic!=0x4D494C55) return;
            int ver=d.readInt();
            learning = d.readBoolean();
            int ns=d.readInt();
            for (int i=0;i<ns;i++){
                String w=d.readUTF(); String kk=d.readUTF(); float c=d.readFloat(); int t=d.readInt();
                int sid = kk.isEmpty()? -1 : lexicon.findWord(w, idsOf(kk));   // kk 空=无读音,不当系统词
                if (sid>=0) sys.put(sid, new Stat(kk,c,t));
                else if (!kk.isEmpty()) phrases.computeIfAbsent(kk,k->new ArrayList<>(2)).add(new Phrase(kk,w,c,t));   // 找不到系统词的进自定义词典;空 key 丢弃
            }
            int np=d.readInt();
            for (int i=0;i<np;i++){ String w=d.readUTF(), kk=d.readUTF(); float c=d.readFloat(); int t=d.readInt();
                phrases.computeIfAbsent(kk,k->new ArrayList<>(2)).add(new Phrase(kk,w,c,t)); }
            int nb=d.readInt();
            for (int i=0;i<nb;i++){
                String kk=d.readUTF(); float c=d.readFloat(); int t=d.readInt();
                int sep=kk.indexOf('\u0001');
                if (sep>0) incBigram(kk.substring(0,sep), kk.substring(sep+1), c, t, true);
            }
            int npin=d.readInt();
            for (int i=0;i<npin;i++){ String kk=d.readUTF(), w=d.readUTF(); pin.put(kk,w); }
            int nq=d.readInt(); for (int i=0;i<nq;i++){ String k=d.readUTF(); quick.put(k, ver>=4?readLong(d):d.readUTF()); }   // v4 起值为长字符串格式
            int ne=d.readInt();
            for (int i=0;i<ne;i++){
                String w=d.readUTF(); float c=d.readFloat(); int t=d.readInt();
                en.put(w.toLowerCase(Locale.ROOT), new Stat(w,c,t));   // map key 小写,Stat key 留原始大小写
            }
            if (ver>=3){ int nbk=d.readInt(); for (int i=0;i<nbk;i++) blocked.add(d.readUTF()); }  // v3:屏蔽集
            if (ver>=4){   // v4：句子历史 / 账号邮箱历史
                int ns2=d.readInt(); for (int i=0;i<ns2;i++){ String t=d.readUTF(); sents.put(t,new Stat(null,d.readFloat(),d.readInt())); }
                int na=d.readInt();  for (int i=0;i<na;i++){  String t=d.readUTF(); acct.put(t,new Stat(null,d.readFloat(),d.readInt())); }
            }
        }
        savedAt = System.currentTimeMillis();   // 刚载入=磁盘与内存一致
    }

    // ============ 导出/合并 ============

    public synchronized String exportJson() {
        StringBuilder sb = new StringBuilder(0x10000);
        sb.append("{\"v\":1,\"t\":").append(System.currentTimeMillis());
        sb.append(",\"sys\":[");
        boolean first=true;
        for (Map.Entry<Integer,Stat> e : sys.entrySet()){
            Stat s=e.getValue(); if (s.key==null) continue;
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(lexicon.word(e.getKey()))).append(',').append(Json.q(pyOf(s.key))).append(',')
              .append(fmt(s.c)).append(',').append(s.t).append(']');
            first=false;
        }
        sb.append("],\"ph\":[");
        first=true;
        for (ArrayList<Phrase> lst : phrases.values()) for (Phrase p : lst){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(p.text)).append(',').append(Json.q(pyOf(p.key))).append(',')
              .append(fmt(p.c)).append(',').append(p.t).append(']');
            first=false;
        }
        sb.append("],\"bi\":[");
        first=true;
        for (Map.Entry<String,HashMap<String,Stat>> e : bigram.entrySet())
            for (Map.Entry<String,Stat> s : e.getValue().entrySet()){
                if (!first) sb.append(',');
                sb.append('[').append(Json.q(e.getKey())).append(',').append(Json.q(s.getKey())).append(',')
                  .append(fmt(s.getValue().c)).append(',').append(s.getValue().t).append(']');
                first=false;
            }
        sb.append("],\"pin\":[");
        first=true;
        for (Map.Entry<String,String> e : pin.entrySet()){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(pyOf(e.getKey()))).append(',').append(Json.q(e.getValue())).append(']');
            first=false;
        }
        sb.append("],\"qp\":[");
        first=true;                  // 快捷短语(短语→文本)
        for (Map.Entry<String,String> e : quick.entrySet()){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(e.getKey())).append(',').append(Json.q(e.getValue())).append(']');
            first=false;
        }
        sb.append("],\"en\":[");
        first=true;                  // 英文词(原始大小写+频次)
        for (Map.Entry<String,Stat> e : en.entrySet()){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(e.getValue().key==null? e.getKey() : e.getValue().key)).append(',')
              .append(fmt(e.getValue().c)).append(',').append(e.getValue().t).append(']');
            first=false;
        }
        sb.append("],\"blk\":[");    // 屏蔽集
        first=true;
        for (String w : blocked){ if (!first) sb.append(','); sb.append(Json.q(w)); first=false; }
        sb.append("],\"st\":[");     // 句子历史
        first=true;
        for (Map.Entry<String,Stat> e : sents.entrySet()){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(e.getKey())).append(',').append(fmt(e.getValue().c)).append(',').append(e.getValue().t).append(']');
            first=false;
        }
        sb.append("],\"ac\":[");     // 账号/邮箱历史
        first=true;
        for (Map.Entry<String,Stat> e : acct.entrySet()){
            if (!first) sb.append(',');
            sb.append('[').append(Json.q(e.getKey())).append(',').append(fmt(e.getValue().c)).append(',').append(e.getValue().t).append(']');
            first=false;
        }
        sb.append("]}");
        return sb.toString();
    }
    // 整数原样输出,否则保留 1 位小数
    private static String fmt(float v){ int i=(int)v; return v==i ? Integer.toString(i) : String.format(java.util.Locale.ROOT,"%.1f",v); }

    /**
     * 合并外部导出的 JSON：已有条目取较大的频次/时间，新条目追加；
     * "im" 段按词表导入。返回新增条目数。
     */
    @SuppressWarnings("unchecked")
    public synchronized int mergeJson(String json) {
        Object root = Json.parse(json);
        if (!(root instanceof Map)) return 0;
        Map<?,?> o = (Map<?,?>) root;
        sysIdx=null;   // 合并后索引需重建
        int added=0;
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("sys"))){   // 系统词:已有取较大值(不计新增)
            String w=str(row,0); String k=keyOfPy(str(row,1)); if (k==null) continue;
            float c=num(row,2); int t=(int)num(row,3);
            int sid = lexicon.findWord(w, idsOf(k));
            if (sid>=0){ Stat s=sys.get(sid); if (s!=null){ s.c=Math.max(s.c,c); s.t=Math.max(s.t,t); continue; } sys.put(sid,new Stat(k,c,t)); }
            else if (!mergePhrase(k,w,c,t)) continue;   // 本机词库无此词:进自定义词典
            added++;
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("ph"))){     // 自定义词
            String w=str(row,0); String k=keyOfPy(str(row,1)); if (k==null) continue;
            if (mergePhrase(k,w,num(row,2),(int)num(row,3))) added++;
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("bi"))){
            int before=bigramN; incBigram(str(row,0),str(row,1),num(row,2),(int)num(row,3),true);
            if (bigramN>before) added++;
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("pin"))){    // 首选:不覆盖本机已定
            String k=keyOfPy(str(row,0)); if (k==null) continue;
            if (!pin.containsKey(k)){ pin.put(k,str(row,1)); added++; }
        }
        if (mergeQuick) for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("qp"))){     // 快捷短语:不覆盖本机同名
            if (!quick.containsKey(str(row,0))){ quick.put(str(row,0),str(row,1)); added++; }
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("en"))){     // 英文词
            String w=str(row,0), kk=w.toLowerCase(Locale.ROOT);
            float c=num(row,1); int t=(int)num(row,2);
            Stat s=en.get(kk);
            if (s==null){ en.put(kk,new Stat(w,c,t)); added++; }
            else { s.c=Math.max(s.c,c); s.t=Math.max(s.t,t); }
        }
        for (Object row : list(o.get("blk"))){     // 屏蔽集:并集
            if (row instanceof String && blocked.add((String)row)) added++;
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("st"))){      // 句子历史:并集,已有取较大值
            String t=str(row,0); if (t.isEmpty()||t.length()>80) continue;
            Stat s=sents.get(t);
            if (s==null){ sents.put(t,new Stat(null,num(row,1),(int)num(row,2))); added++; }
            else { s.c=Math.max(s.c,num(row,1)); s.t=Math.max(s.t,(int)num(row,2)); }
        }
        while (sents.size()>3000){ Iterator<String> it=sents.keySet().iterator(); it.next(); it.remove(); }  // 合并后仍守上限
        // 词表导入段:第 4 列 >0 的以 0 频次导入,其余按频次导入
        List<Object> ims = list(o.get("im"));
        if (!ims.isEmpty()){
            ArrayList<String[]> counted=new ArrayList<>(), zeroCount=new ArrayList<>();
            for (Object r2 : ims){ if (!(r2 instanceof List)) continue; List<Object> rr=(List<Object>)r2;
                String[] row=new String[]{str(rr,0),str(rr,1),str(rr,2)};
                if (num(rr,3)>0) zeroCount.add(row); else counted.add(row); }
            if (!counted.isEmpty()) added+=importWords(counted,false)[0];
            if (!zeroCount.isEmpty()) added+=importWords(zeroCount,true)[0];
        }
        for (List<Object> row : (List<List<Object>>)(List<?>) list(o.get("ac"))){      // 账号/邮箱历史:并集,已有取较大值
            String t=str(row,0); if (t.isEmpty()||t.length()>64) continue;
            Stat s=acct.get(t);
            if (s==null){ acct.put(t,new Stat(null,num(row,1),(int)num(row,2))); added++; }
            else { s.c=Math.max(s.c,num(row,1)); s.t=Math.max(s.t,(int)num(row,2)); }
        }
        if (added>0){ touch(); prune(); }
        return added;
    }
    // 合并时追加自定义词(不转去 sys):已有 → 取较大值;无 → 追加。返回是否新增。
    private boolean mergePhrase(String key, String text, float c, int t){
        ArrayList<Phrase> lst = phrases.computeIfAbsent(key, k->new ArrayList<>(2));
        for (Phrase p : lst) if (p.text.equals(text)){ p.c=Math.max(p.c,c); p.t=Math.max(p.t,t); return false; }
        lst.add(new Phrase(key,text,c,t)); return true;
    }
    // 合并辅助(json=Map/List/String/Number/Boolean/null)
    @SuppressWarnings("unchecked") private static List<Object> list(Object v){ return (v instanceof List)? (List<Object>)v : Collections.emptyList(); }
    private static String str(List<Object> r,int i){ Object v=i<r.size()?r.get(i):null; return v==null? "" : v.toString(); }
    private static float num(List<Object> r,int i){ Object v=i<r.size()?r.get(i):null; return v instanceof Number? ((Number)v).floatValue() : 0f; }
}

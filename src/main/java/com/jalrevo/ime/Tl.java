package com.jalrevo.ime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 译写：把用户输入的原文切段后译成目标语，译文作为 composing 文本显示在输入框里。
 * 繁体中文目标且不含拉丁字母时直接本地简→繁转换，不连网。
 */
final class Tl {

    interface Host {
        Context ctx();

        InputConnection ic();

        void tlChanged();

        void tlFinished(boolean commit);

        void tlOwnEdit();

        S2T s2t();
    }

    // 译写语言表。[0]=语言代码，[1]=简体名，[2]=本土名，[3]=缩写，[4]=国旗
    static final String[][] LANGS = {
            {"en", "英语", "English", "EN", "🇺🇸"},
            {"ja", "日语", "日本語", "日", "🇯🇵"},
            {"ko", "韩语", "한국어", "韩", "🇰🇷"},
            {"zh-TW", "繁体中文", "繁體中文", "繁", "🇹🇼"},
            {"yue", "粤语", "粵語", "粤", "🇭🇰"},
            {"zh-CN", "简体中文", "简体中文", "中", "🇨🇳"},
            {"es", "西班牙语", "Español", "ES", "🇪🇸"},
            {"fr", "法语", "Français", "FR", "🇫🇷"},
            {"de", "德语", "Deutsch", "DE", "🇩🇪"},
            {"ru", "俄语", "Русский", "RU", "🇷🇺"},
            {"ar", "阿拉伯语", "العربية", "AR", "🇸🇦"},
            {"pt", "葡萄牙语", "Português", "PT", "🇧🇷"},
            {"it", "意大利语", "Italiano", "IT", "🇮🇹"},
            {"th", "泰语", "ไทย", "TH", "🇹🇭"},
            {"vi", "越南语", "Tiếng Việt", "VI", "🇻🇳"},
            {"id", "印尼语", "Indonesia", "ID", "🇮🇩"},
            {"ms", "马来语", "Melayu", "MS", "🇲🇾"},
            {"fil", "菲律宾语", "Filipino", "FIL", "🇵🇭"},
            {"hi", "印地语", "हिन्दी", "HI", "🇮🇳"},
            {"tr", "土耳其语", "Türkçe", "TR", "🇹🇷"},
            {"fa", "波斯语", "فارسی", "FA", "🇮🇷"},
            {"he", "希伯来语", "עברית", "HE", "🇮🇱"},
            {"nl", "荷兰语", "Nederlands", "NL", "🇳🇱"},
            {"pl", "波兰语", "Polski", "PL", "🇵🇱"},
            {"uk", "乌克兰语", "Українська", "UK", "🇺🇦"},
            {"my", "缅甸语", "မြန်မာ", "MY", "🇲🇲"},
            {"km", "高棉语", "ខ្មែរ", "KM", "🇰🇭"},
            {"lo", "老挝语", "ລາວ", "LO", "🇱🇦"},
            {"bn", "孟加拉语", "বাংলা", "BN", "🇧🇩"},
            {"ur", "乌尔都语", "اردو", "UR", "🇵🇰"},
            {"mn", "蒙古语", "Монгол", "MN", "🇲🇳"},
            {"sw", "斯瓦希里语", "Kiswahili", "SW", "🇰🇪"},
            {"lzh", "文言文", "文言", "文", "📜"},
    };

    static String[] lang(String code) {
        if (code != null)
            for (String[] l : LANGS)
                if (l[0].equals(code))
                    return l;
        return null;
    }

    static boolean cjk(String t) { // 目标是否 CJK（不加空格、保留全角标点）
        return t != null && (t.equals("ja") || t.equals("zh-CN") || t.equals("zh-TW")
                || t.equals("yue") || t.equals("lzh"));
    }

    static final int MAX_SRC = 6000; // src 最多保留的字符数
    static final String END = "。！？!?；;…"; // 句末
    static final String CLOSE = "。！？!?…\"”’」』)）"; // 句末闭合符，切分时一并带走

    static final int DEBOUNCE = 350; // 停顿多久（毫秒）后发请求
    static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    final Host host;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    String to = null; // 译往目标语；null=关
    final StringBuilder src = new StringBuilder(); // 用户打的整段原文（含换行）
    String shown = "";   // 当前输入框里的 composing 串（用于校验）
    String lead = "";    // 译文前导（句首空格）
    final LinkedHashMap<String, String> cache = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 600;
        }
    };
    final HashSet<String> inflight = new HashSet<>();
    final HashMap<Integer, String> stale = new HashMap<>(); // 段序号→上次显示的译文
    String sess = newSess();
    int gen = 0; // 会话世代号，clearBuffer 时递增
    int err = 0; // 0无 1未登录 2超额 3网络
    String errMsg = "";
    boolean ready = true; // 所有段都已有译文
    int sendAfter = 0;      // 0无等待 1等译完后定型 2等译完后定型并提交
    long sendDeadline = 0;
    int used = -1, free = 30;
    boolean vip = false;
    final Runnable tick = () -> requestDone(true);

    Tl(Host host) {
        this.host = host;
    }

    static String newSess() {
        return Long.toString(System.currentTimeMillis() % 100000000L, 36)
                + Integer.toString(new Random().nextInt(46656), 36);
    }

    boolean on() {
        return to != null;
    }

    boolean hasText() {
        return src.length() > 0;
    }

    // ---- 对外入口（键盘调用）----

    /** 逐字输入：键盘消费普通键后调。 */
    void append(String s) {
        if (s == null || s.isEmpty())
            return;
        sendAfter = 0; // 新字到来 → 取消排队中的送出
        // 输入框光标左侧实际文字 ≠ 我们以为的 shown → 丢弃当前缓冲重新开始
        if (!shown.isEmpty()) {
            InputConnection ic = host.ic();
            CharSequence ac = (ic == null) ? null : ic.getTextBeforeCursor(shown.length(), 0);
            if (ac == null || !ac.toString().equals(shown))
                clearBuffer();
        }
        if (src.length() == 0)
            lead = leadFor(); // 句首：是否补前导空格
        src.append(s);
        if (src.length() > MAX_SRC)
            src.delete(0, src.length() - MAX_SRC);
        changed(endsSentence(s));
    }

    /** 退格 n 个码点（代理对整对删除）。 */
    void deleteBack(int n) {
        for (int k = 0; k < n && src.length() > 0; k++) {
            int back = (src.length() >= 2 && Character.isSurrogatePair(src.charAt(src.length() - 2), src.charAt(src.length() - 1)))
                    ? 2 : 1;
            src.setLength(src.length() - back);
        }
        sendAfter = 0;
        changed(false);
    }

    /** 向前删词：汉字删两个字，其余删到非字母数字处；至少删一个字符。 */
    void deleteWord() {
        int n = src.length();
        while (n > 0 && Character.isWhitespace(src.charAt(n - 1)))
            n--;
        if (n > 0 && Character.UnicodeScript.of(src.charAt(n - 1)) == Character.UnicodeScript.HAN)
            n = Math.max(0, n - 2);
        else
            while (n > 0 && Character.isLetterOrDigit(src.charAt(n - 1)))
                n--;
        if (n == src.length())
            n = Math.max(0, n - 1);
        sendAfter = 0;
        src.setLength(n);
        changed(false);
    }

    /** 句首要不要补空格：CJK 目标、前面无字、空白或开括号/开引号 → 不补；其余 → 补空格。 */
    String leadFor() {
        if (cjk(to))
            return "";
        InputConnection ic = host.ic();
        CharSequence pc = (ic == null) ? null : ic.getTextBeforeCursor(1, 0);
        if (pc == null || pc.length() == 0)
            return "";
        char c = pc.charAt(0);
        if (Character.isWhitespace(c) || "([{“‘「『（《".indexOf(c) >= 0)
            return "";
        return " ";
    }

    /** 取原文末尾 n 个字符。 */
    String before(int n) {
        return src.substring(Math.max(0, src.length() - n));
    }

    /** 末字符是否结束一整句（。！？!?；;… 或换行）。 */
    static boolean endsSentence(String s) {
        if (s.isEmpty())
            return false;
        return "。！？!?；;…\n".indexOf(s.charAt(s.length() - 1)) >= 0;
    }

    /** 切分：返回多段「[主体, 后缀]」——主体是要译的句子，后缀是其后的空白/换行（直出）。 */
    static ArrayList<String[]> split(String text) {
        ArrayList<String[]> segs = new ArrayList<>();
        int sStart = 0, i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // 句末标点或换行切；「.」仅在前为字母、后为空白时切
            boolean punct = c == '\n' || END.indexOf(c) >= 0;
            if (!punct && c == '.' && i + 1 < n && Character.isWhitespace(text.charAt(i + 1)) && i > 0 && Character.isLetter(text.charAt(i - 1)))
                punct = true;
            boolean cut = punct;
            if (!cut && i - sStart >= 120 && "，,、".indexOf(c) >= 0)
                cut = true; // 段长 120+ 时逗号也切
            if (!cut && i - sStart >= 300 && (Character.isWhitespace(c) || i - sStart >= 360) && !Character.isHighSurrogate(c))
                cut = true; // 超长段在空白处硬切，360 起无论何处都切（不拆代理对）
            if (cut) {
                int end = (c == '\n') ? i : i + 1;
                if (c != '\n') // 换行不收标点
                    while (end < n && CLOSE.indexOf(text.charAt(end)) >= 0)
                        end++;
                int gapStart = end; // 段尾空白作后缀
                while (end < n && Character.isWhitespace(text.charAt(end)))
                    end++;
                if (gapStart > sStart || end > gapStart)
                    segs.add(new String[] { text.substring(sStart, gapStart), text.substring(gapStart, end) });
                sStart = end;
                i = end - 1; // 下轮继续
            }
            i++;
        }
        if (sStart < n) { // 残余：正在打的尾巴，末尾空白（换行除外）作后缀
            int t = n;
            while (t > sStart && Character.isWhitespace(text.charAt(t - 1)) && text.charAt(t - 1) != '\n')
                t--;
            segs.add(new String[] { text.substring(sStart, t), text.substring(t) });
        }
        return segs;
    }

    /** 串里有无字母（任意文字）。 */
    static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.isLetter(s.charAt(i)))
                return true;
        return false;
    }

    /** 串里有无拉丁字母（a-zA-Z）。 */
    static boolean hasLatin(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                return true;
        }
        return false;
    }

    /** 全角标点→半角（非 CJK 目标用），合并多余空格并去首尾空白。 */
    static String halfPunct(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '，':
                case '、':
                    sb.append(", ");
                    break;
                case '。':
                    sb.append(". ");
                    break;
                case '；':
                    sb.append("; ");
                    break;
                case '：':
                    sb.append(": ");
                    break;
                case '？':
                    sb.append("? ");
                    break;
                case '！':
                    sb.append("! ");
                    break;
                case '（':
                    sb.append(" (");
                    break;
                case '）':
                    sb.append(") ");
                    break;
                case '“':
                case '”':
                    sb.append('"');
                    break;
                case '‘':
                case '’':
                    sb.append('\'');
                    break;
                case '…':
                    sb.append("...");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString().replaceAll(" +", " ").trim();
    }

    String key(String source) {
        return to + "\u0001" + source;
    }

    /** 本地能答就返（纯空白源返空串），答不了返 null。 */
    String local(String source) {
        if (source.trim().isEmpty())
            return ""; // 纯空白段→本地答空，不发请求
        String hit = cache.get(key(source));
        if (hit != null)
            return hit;
        if (!hasLetter(source))                // 纯标点/数字：不发请求
            return cjk(to) ? source : halfPunct(source); // CJK 目标传原样；非 CJK 转半角
        if (to.equals("zh-TW") && !hasLatin(source) && host.s2t() != null) { // 不含拉丁字母→本地简→繁
            String conv = host.s2t().conv(source);
            cache.put(key(source), conv);
            return conv;
        }
        return null;
    }

    /** 原文变了：渲染 + 防抖后请求翻译。 */
    void changed(boolean immediate) {
        render();
        mainHandler.removeCallbacks(tick);
        mainHandler.postDelayed(tick, immediate ? 0 : DEBOUNCE);
        requestDone(false);
        host.tlChanged();
    }

    /** 按 split 切段，逐段取本地答案或缓存译文拼成 composing 串。 */
    void render() {
        if (to == null)
            return;
        ArrayList<String[]> segs = split(src.toString());
        boolean c = cjk(to);
        StringBuilder out = new StringBuilder();
        boolean allDone = true;
        for (int i = 0; i < segs.size(); i++) {
            String source = segs.get(i)[0], gap = segs.get(i)[1];
            String local = local(source);
            String t;
            if (local != null) {
                t = local;
                stale.put(i, t);
            } else {
                // 出错或送出超时→显示原文；否则先挂上次的译文
                String cached = (err != 0 || (sendAfter > 0 && SystemClock.uptimeMillis() > sendDeadline)) ? source : stale.get(i);
                if (cached != null)
                    t = cached;
                else
                    t = "";
                allDone = false;
            }
            if (!t.isEmpty()) {
                if (!c && out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1)))
                    out.append(' ');
                out.append(t);
            }
            // 后缀里的换行直出
            int nls = 0;
            for (int k = 0; k < gap.length(); k++)
                if (gap.charAt(k) == '\n')
                    nls++;
            for (int k = 0; k < nls; k++)
                out.append('\n');
            // 末段后缀有空格时补一个空格（非 CJK）
            if (nls == 0 && i == segs.size() - 1 && !c && gap.contains(" ") && out.length() > 0)
                out.append(' ');
        }
        // 清掉超出当前段数的旧译文
        for (int k = segs.size(); stale.containsKey(k); k++)
            stale.remove(k);
        ready = allDone;
        String body = out.toString();
        // 前导空格：译文以空白或收尾标点开头时不补
        if (!lead.isEmpty() && body.length() > 0 && !Character.isWhitespace(body.charAt(0))
                && ",.!?;:)]}，。！？".indexOf(body.charAt(0)) < 0)
            body = lead + body;
        setField(body);
        // 排队的送出：全部译完、出错或超时后定型
        if (sendAfter > 0) {
            if (allDone || err != 0 || (SystemClock.uptimeMillis() > sendDeadline)) {
                int kind = sendAfter;
                sendAfter = 0;
                commitNow();
                host.tlFinished(kind == 2);
            }
        }
    }

    void setField(String s) {
        if (s.equals(shown))
            return;
        InputConnection ic = host.ic();
        if (ic == null)
            return;
        host.tlOwnEdit();
        ic.setComposingText(s, 1);
        shown = s;
    }

    /** 把还没译的段送去译（同时在途最多 4 个）；seed=true 时末段无后缀也送。 */
    void requestDone(boolean seed) {
        if (to == null)
            return;
        if (err == 1 || err == 2)
            return; // 未登录/超额：不再请求；网络错误(3)可试
        ArrayList<String[]> segs = split(src.toString());
        for (int i = 0; i < segs.size(); i++) {
            if (i == segs.size() - 1 && segs.get(i)[1].isEmpty() && !seed)
                break; // 末段无后缀→还在打，等停顿
            String source = segs.get(i)[0];
            if (local(source) != null)
                continue; // 本地能答，不发请求
            String key = key(source);
            if (inflight.contains(key))
                continue;
            if (inflight.size() >= 4)
                continue;
            StringBuilder ctx = new StringBuilder(); // 前两段作上下文
            for (int j = Math.max(0, i - 2); j < i; j++)
                ctx.append(segs.get(j)[0]).append(segs.get(j)[1]);
            fire(source, key, sess + "-" + i, ctx.toString().trim());
        }
    }

    /** 后台线程发翻译请求；回主线程写缓存、更新额度并重新渲染。 */
    void fire(String text, String key, String sid, String ctx) {
        inflight.add(key);
        String toCode = to;
        int myGen = gen; // 发起时的世代，只有本世代的失败才写错误
        POOL.execute(() -> {
            String out = null;
            int errKind = 3;
            JSONObject resp = null;
            try {
                if (!Api.get(host.ctx()).loggedIn())
                    throw new Api.ApiError(401, "login", null);
                resp = Api.get(host.ctx()).call("tl", new JSONObject().put("text", text)
                        .put("to", toCode).put("sid", sid).put("ctx", ctx), true);
                out = resp.optString("out", null);
                if (out != null)
                    errKind = 0;
            } catch (Api.ApiError e) {
                errKind = (e.status == 401) ? 1 : (e.status == 402) ? 2 : 3;
                if (e.body != null && e.status == 402) mainHandler.post(() -> {
                    used = e.body.optInt("used", used);
                    free = e.body.optInt("free", free);
                });
            } catch (Exception e) {
                errKind = 3;
            }
            String o = out;
            int ek = errKind;
            JSONObject rp = resp;
            mainHandler.post(() -> {
                inflight.remove(key);
                if (o != null) {
                    cache.put(toCode + "\u0001" + text, o);
                    if (rp != null) {
                        used = rp.optInt("used", used);
                        free = rp.optInt("free", free);
                        vip = rp.optBoolean("vip", vip);
                    }
                    if (err == 3)
                        err = 0; // 网络恢复，清除网络错误
                } else if (myGen == gen) {
                    err = ek;
                    errMsg = (ek == 1) ? "登录青枫社通行证后即可同传（每天免费 " + free + " 句）· 点这里登录"
                            : (ek == 2) ? ("今天免费的 " + free + " 句同传用完了 · 开会员无限同传")
                                    : "网络有点慢，原文先放着 · 点这里重试";
                }
                // 网络失败：2.5 秒后同一世代内自动重试
                if (o == null && ek == 3 && myGen == gen) {
                    mainHandler.postDelayed(() -> {
                        if (myGen == gen && to != null)
                            requestDone(true);
                    }, 2500L);
                }
                String cur = to;
                if (cur != null && toCode.equals(cur)) { // 目标语未变才重新渲染
                    render();
                    host.tlChanged();
                }
            });
        });
    }

    /** 「点这里重试」。 */
    void retry() {
        err = 0;
        errMsg = "";
        render();
        requestDone(true);
        host.tlChanged();
    }

    /** 结束译写：译完即定型；未译完则排队等待（最多约 8 秒）。 */
    void finish(boolean doCommit) {
        if (src.length() == 0) {
            host.tlFinished(doCommit);
            return;
        }
        mainHandler.removeCallbacks(tick);
        if (err == 3)
            err = 0;
        render();
        // 未译完：排队，译完后在 render 里定型
        if (!ready && err == 0) {
            sendAfter = doCommit ? 2 : 1;
            sendDeadline = SystemClock.uptimeMillis() + 8000;
            requestDone(true);
            host.tlChanged();
            // 看门狗：到时仍未送出则标记网络错误并重新渲染
            mainHandler.postDelayed(() -> {
                if (sendAfter > 0) {
                    if (err == 0)
                        err = 3;
                    render();
                    host.tlChanged();
                }
            }, 8100);
            return;
        }
        commitNow();
        host.tlFinished(doCommit);
    }

    /** 定型当前 composing 文本并清空缓冲。 */
    void commitNow() {
        InputConnection ic = host.ic();
        if (ic != null) {
            host.tlOwnEdit();
            ic.finishComposingText();
        }
        clearBuffer();
    }

    void clearBuffer() {
        src.setLength(0);
        shown = "";
        lead = "";
        stale.clear(); // 段序号从 0 重计
        sendAfter = 0;
        sess = newSess();
        gen++; // 世代作废，旧请求的失败不再写错误
        if (err == 3)
            err = 0;
        mainHandler.removeCallbacks(tick);
        host.tlChanged();
    }

    /** 切目标语：清旧译文并立即重译；关闭时原文直接上屏。 */
    void setLang(String lang) {
        if (lang != null && lang.equals(to))
            return;
        to = lang;
        err = 0;
        stale.clear();
        if (cjk(to))
            lead = ""; // CJK 目标不加前导空格
        if (to == null) {
            // 译写关：原文定型上屏，清空
            if (src.length() > 0) {
                InputConnection ic = host.ic();
                if (ic != null) {
                    host.tlOwnEdit();
                    ic.setComposingText(src.toString(), 1);
                    ic.finishComposingText();
                }
                clearBuffer();
            }
            return;
        }
        if (src.length() > 0)
            changed(true);
    }
}

/*
 * Supplies emoji suggestions for typed Chinese words and the emoji, kaomoji and symbol panel
 * contents. forWord checks the built-in table W first, then the keyword lists that init loads from
 * an asset. Each candidate is kept only if the system font has a glyph for it, and it may be
 * swapped for a skin-tone variant chosen by the shared tone field. Until init has run, only W is
 * consulted. data parses the panel JSON once and keeps the result for the process.
 */
package com.jalrevo.ime;

import android.content.res.AssetManager;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Emoji {
    /**
     * Parallel lists: emojiTabs.get(i) names the tab whose items are emoji.get(i), and symTabs and
     * sym pair the same way.
     */
    public static final class Data {
        public final List<String> emojiTabs = new ArrayList<>();
        public final List<List<String>> emoji = new ArrayList<>();
        public final List<String> kao = new ArrayList<>();
        public final List<String> symTabs = new ArrayList<>();
        public final List<List<String>> sym = new ArrayList<>();
    }

    private static Data data;

    static final HashMap<String, String> W = new HashMap<>();

    static {
        // Flat list of word, emoji pairs read two at a time below. A repeated key such as 爱心 is
        // simply overwritten by its later entry.
        String[] pairs = {
                "哈哈","😂","哈哈哈","😂","哈哈哈哈","🤣","笑","😄", "开心","😊","高兴","😄","快乐","🥳","爱你","❤️", 
                "我爱你","❤️","喜欢","😍","爱心","❤️","好的","👌", "可以","👌","收到","👌","谢谢","🙏","感谢","🙏","感恩","🙏", 
                "加油","💪","棒","👍","厉害","👍","赞","👍","点赞","👍", 
                "难过","😢","伤心","😭","哭","😭","生气","😠","愤怒","😡", 
                "害羞","😳","尴尬","😅","无语","😑","惊讶","😮","震惊","😱","害怕","😨", 
                "晚安","🌙","早安","🌞","早上好","🌞","午安","☀️","睡觉","😴", "困","😪","亲亲","😘","么么哒","😘","抱抱","🤗","拥抱","🤗", "钱","💰","发财","💰","财运","💰","红包","🧧","恭喜发财","🎉","生日快乐","🎂","生日","🎂","蛋糕","🎂","礼物","🎁","花","🌹","玫瑰","🌹","太阳","☀️", "月亮","🌙","星星","⭐","下雨","🌧️","雪","❄️","火","🔥","好看","😍","美","😍","帅","😎","酷","😎", 
                "猫","🐱","狗","🐶","猪","🐷","牛","🐮","龙","🐉","蛇","🐍","马","🐴","羊","🐑","猴","🐵","鸡","🐔","老鼠","🐭","兔子","🐰","老虎","🐯", 
                "吃饭","🍚","咖啡","☕","奶茶","🧋","啤酒","🍺","干杯","🍻","西瓜","🍉","苹果","🍎", "加油鸭","🦆","鸭","🦆", "电话","📞","手机","📱","电脑","💻","飞机","✈️","汽车","🚗", "回家","🏠","家","🏠","工作","💼","学习","📚","考试","📝", "塔罗","🔮","塔罗牌","🔮","算命","🔮","占卜","🔮","运势","🔮","水晶球","🔮", "佛","🙏","阿弥陀佛","🙏","保佑","🙏","好运","🍀","幸运","🍀", 
                "OK","👌","耶","✌️","胜利","✌️","握手","🤝","鼓掌","👏", 
                "拜托","🙏","求求你","🙏","求你","🙏","麻烦你","🙏","辛苦了","🙏","抱歉","🙇","对不起","🙇", 
                "思考","🤔","想想","🤔","嘘","🤫",
                "中国","🇨🇳","美国","🇺🇸","日本","🇯🇵","韩国","🇰🇷",
                "英国","🇬🇧","法国","🇫🇷","德国","🇩🇪","俄罗斯","🇷🇺",
                "加拿大","🇨🇦","澳大利亚","🇦🇺","香港","🇭🇰","新加坡","🇸🇬",
                "马来西亚","🇲🇾","泰国","🇹🇭","越南","🇻🇳","印度","🇮🇳",
                "意大利","🇮🇹","西班牙","🇪🇸","巴西","🇧🇷","迪拜","🇦🇪",
                // 常用表情
                "微笑","🙂","调皮","😜","流泪","😢","大哭","😭","笑哭","😂",
                "捂脸","🤦","偷笑","🤭",
                "坏笑","😏","可怜","🥺","委屈","🥺","疑问","❓",
                // 心情/状态
                "强","💪","比心","🫶","爱心","❤️","心碎","💔",
                "发呆","😶","奋斗","💪",
                // 节日/场景
                "庆祝","🎉","新年快乐","🧨","过年","🧨",
                "中秋","🥮","月饼","🥮",
                "圣诞","🎄","圣诞快乐","🎄",
                // 加密货币 / 投资行情
                "比特币","₿",
                "涨","📈","上涨","📈",
                "跌","📉","下跌","📉",
                // 其它补充
                "火箭","🚀","暴富","🤑","有钱","🤑","钻石","💎","皇冠","👑","星","⭐","紫微","✨"
        };
        // The i + 1 < length test drops a trailing key that has no emoji after it.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            W.put(pairs[i], pairs[i + 1]);
        }
    }

    /* 对 hasGlyph 的结果按字符串做缓存 */
    static final Paint GP = new Paint();
    /**
     * Shared by all callers, so both GP and this map are only touched while holding the glyph
     * lock.
     */
    static final HashMap<String, Boolean> glyph = new HashMap<>();

    /** 该字符串在当前系统字体下是否有字形 */
    static boolean ok(String s) {
        synchronized (glyph) {
            Boolean v = glyph.get(s);
            if (v == null) {
                v = GP.hasGlyph(s);
                glyph.put(s, v);
            }
            return v;
        }
    }

    /**
     * 0 means no skin tone. Only 1 to 5 select a variant in toned; any other value leaves emoji
     * unchanged.
     */
    public static volatile int tone = 0;
    static volatile HashMap<String, String[]> KW;
    static volatile HashMap<String, String[]> TONE;

    /** 进程级缓存：两份 asset 只读一次，已加载时直接返回。 */
    public static void init(AssetManager am) {
        // Returns early once KW is set, so the assets are read at most once after a completed
        // load.
        if (KW != null) return;
        HashMap<String, String[]> kw = new HashMap<>(8192);
        HashMap<String, String[]> tm = new HashMap<>(512);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(am.open("dict/emoji_kw.txt"), "UTF-8"))) {
            // Each line is a key, a tab, then space-separated emoji. Lines with no tab, or with
            // the tab first, are skipped.
            String line; while ((line = r.readLine()) != null) { int tab = line.indexOf('\t'); if (tab <= 0) continue; kw.put(line.substring(0, tab), line.substring(tab + 1).split(" ")); }
        } catch (Exception ignored) {}
        try (BufferedReader r = new BufferedReader(new InputStreamReader(am.open("dict/emoji_tone.txt"), "UTF-8"))) {
            // Only lines with exactly six tab fields count: the base emoji, then five toned forms.
            // Each is stored under the base and under the base without U+FE0F, so either spelling
            // finds it.
            String line; while ((line = r.readLine()) != null) { String[] p = line.split("\t"); if (p.length == 6) { String[] v = new String[5]; System.arraycopy(p, 1, v, 0, 5); tm.put(p[0], v); tm.put(p[0].replace("\uFE0F", ""), v); } }
        } catch (Exception ignored) {}
        // TONE is assigned before KW, so once the KW guard sees a value, TONE is already set.
        TONE = tm;
        KW = kw;
    }

    public static String toned(String e) {
        int t = tone; HashMap<String, String[]> m = TONE;
        if (t <= 0 || t > 5 || m == null || e == null) return e;
        String[] variants = m.get(e);
        if (variants == null) return e;
        // For example, tone 3 picks variants[2]. If the font cannot draw it, the untoned emoji is
        // kept.
        String v = variants[t - 1];
        return ok(v) ? v : e;
    }

    public static List<String> forWord(String word, int limit) {
        List<String> out = new ArrayList<>(2);
        if (word == null || word.isEmpty()) return out;
        String e = W.get(word);
        // The glyph check uses the untoned emoji, but the toned form is what gets added.
        if (e != null && ok(e)) out.add(toned(e));
        HashMap<String, String[]> kw = KW;
        String[] es = kw != null ? kw.get(word) : null;
        // Duplicates are detected on the toned form. Example: limit 2, W gives 😂, and the list is
        // 😂 🤣 😹; 😂 is skipped, 🤣 is added, and the loop stops. The trim after this loop matters
        // when limit is 0 and W matched.
        if (es != null) { for (String s : es) { if (out.size() >= limit) break; String st = toned(s); if (!out.contains(st) && ok(s)) out.add(st); } }
        while (out.size() > limit) out.remove(out.size() - 1);
        return out;
    }

    /** 返回第一个匹配的表情，没有则返回 null */
    public static String forWord(String word) {
        // Same lookup capped at one result.
        List<String> l = forWord(word, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 从 assets/dict/panels.json 懒加载。 */
    public static synchronized Data data(AssetManager am) {
        // The method is synchronized, so concurrent first calls parse the file only once.
        Data d = data;
        if (d != null) return d;
        d = new Data();
        try (InputStream is = am.open("dict/panels.json")) {
            JSONObject root = new JSONObject(Api.read(is));
            JSONArray em = root.getJSONArray("emoji");
            for (int i = 0; i < em.length(); i++) {
                JSONArray tab = em.getJSONArray(i);
                d.emojiTabs.add(tab.getString(0));
                // Each tab is a pair of a name and one space-separated string of emoji.
                d.emoji.add(Arrays.asList(tab.getString(1).split(" ")));
            }
            JSONArray kao = root.getJSONArray("kao");
            for (int i = 0; i < kao.length(); i++) d.kao.add(kao.getString(i));
            JSONArray sym = root.getJSONArray("sym");
            for (int i = 0; i < sym.length(); i++) {
                JSONArray tab = sym.getJSONArray(i);
                d.symTabs.add(tab.getString(0));
                List<String> row = new ArrayList<>();
                String all = tab.getString(1);
                // Splitting by code point keeps a character outside the BMP, which takes two
                // chars, as one item.
                for (int j = 0; j < all.length(); ) {
                    int cp = all.codePointAt(j);
                    j += Character.charCount(cp);
                    row.add(new String(Character.toChars(cp)));
                }
                d.sym.add(row);
            }
        } catch (Exception ignored) {
        }
        // A parse error still caches the partly filled Data, so the file is not read again.
        data = d;
        return d;
    }
}

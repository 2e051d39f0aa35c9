/*
 * Builds keyboard layouts as rows of Key objects through static factories: qwerty gives the 26-key
 * pinyin or English board, t9 the nine-key pinyin board and num the number pad. Each Key carries a
 * code (a character code, 0 for plain text keys, or one of the negative function constants), a
 * type, a width in relative units, and optional label, hint, sub, text and popup alternatives. The
 * key rectangle r starts empty, and no factory here sets it.
 */
package com.jalrevo.ime;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** 键盘布局数据：全拼 / 九宫 / 数字 / 英文。 */
public final class Kb {

    /**
     * The overlay shows preview bubbles for T_LETTER, T_DIGIT and T_TEXT keys.
     */
    public static final int T_LETTER = 0, T_FN = 1, T_SPACE = 2, T_ENTER = 3,
            T_TEXT = 4, T_DIGIT = 5;

    /**
     * Function codes are negative, so they never clash with the character codes of letter and
     * digit keys.
     */
    public static final int SHIFT = -1, DEL = -2, ENTER = -3, SPACE = -4, SYM = -5, LANG = -6,
            NUM = -7, BACK = -8, SEP = -9, EMOJI = -10, CLEAR = -11, T9PUNCT = -12;

    /**
     * Hint strings line up with the letter rows by index, so q gets "1" and a gets "~"; the Z
     * variants hold full-width Chinese punctuation and have the same lengths, 9 and 7.
     */
    private static final String R1 = "qwertyuiop", R2 = "asdfghjkl", R3 = "zxcvbnm";
    private static final String H1 = "1234567890";
    private static final String H2 = "~!@#%'&*?";
    private static final String H2Z = "～！@#%‘&*？";
    private static final String H3 = "(),.:;\"";
    private static final String H3Z = "（），。：；“";

    /**
     * Letters indexed by digit; 0 and 1 have none.
     */
    public static final String[] T9 = {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /**
     * Keys default to type T_LETTER and width 1; the builder methods return the same key so they
     * can be chained.
     */
    public static final class Key {
        public String label, sub, text, hint;
        public int code, type = T_LETTER, row;
        public float w = 1f;
        public final RectF r = new RectF();
        public String[] more;
        Key(int code, String label) { this.code = code; this.label = label; }
        Key width(float w) { this.w = w; return this; }
        Key type(int t) { this.type = t; return this; }
        Key hint(String h) { this.hint = h; return this; }
        Key sub(String s) { this.sub = s; return this; }
        Key more(String... m) { this.more = m; return this; }
    }

    public static final class Layout {
        public final List<List<Key>> rows = new ArrayList<>();
        public final String id;
        /** 每行左侧缩进，与 rows 按下标对齐。 */
        public float[] leftPad;
        Layout(String id) { this.id = id; }
        /**
         * Returns a new flat list each call, with keys in row order and left to right within a
         * row.
         */
        public List<Key> all() {
            List<Key> l = new ArrayList<>();
            for (List<Key> r : rows) l.addAll(r);
            return l;
        }
    }

    /**
     * The character's own value is the key code.
     */
    static Key letter(char c, String hint) {
        Key k = new Key(c, String.valueOf(c));
        k.hint = hint;
        return k;
    }

    /**
     * Text keys use code 0 and insert the same string they show.
     */
    static Key text(String s) {
        Key k = new Key(0, s);
        k.text = s;
        k.type = T_TEXT;
        return k;
    }

    static Key fn(int code, String label, float w) {
        return new Key(code, label).type(T_FN).width(w);
    }

    /** 全拼 / 英文 26 键。 */
    public static Layout qwerty(boolean chinese) {
        Layout l = new Layout(chinese ? "py26" : "en26");
        List<Key> r1 = new ArrayList<>(), r2 = new ArrayList<>(), r3 = new ArrayList<>(),
                r4 = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            char c = R1.charAt(i);
            r1.add(letter(c, H1.substring(i, i + 1)));
        }
        for (int i = 0; i < 9; i++) {
            char c = R2.charAt(i);
            r2.add(letter(c, (chinese ? H2Z : H2).substring(i, i + 1)));
        }
        // In Chinese mode, the slot that holds shift in English becomes the syllable separator.
        r3.add(fn(chinese ? SEP : SHIFT, chinese ? "分词" : "⇧", 1.45f));
        for (int i = 0; i < 7; i++) {
            char c = R3.charAt(i);
            r3.add(letter(c, (chinese ? H3Z : H3).substring(i, i + 1)));
        }
        r3.add(fn(DEL, "⌫", 1.45f));
        r4.add(fn(SYM, "符", 1.15f));
        r4.add(fn(NUM, "123", 1.15f));
        Key k;
        k = text(chinese ? "，" : ",");
        k.w = 1.0f;
        k.hint = chinese ? "、" : "'";
        // "more" lists the alternatives offered for this key, starting with its own character.
        k.more = chinese ? new String[]{"，", "、", "；", "：", "……"} : new String[]{",", "'", ";", ":", "\""};
        r4.add(k);
        r4.add(new Key(SPACE, chinese ? "弥勒输入法" : "Mile").type(T_SPACE).width(3.6f));
        k = text(chinese ? "。" : ".");
        k.hint = chinese ? "？" : "?";
        k.more = chinese ? new String[]{"。", "？", "！", "……", "～"} : new String[]{".", "?", "!", "...", "~"};
        r4.add(k);
        r4.add(fn(LANG, chinese ? "中/英" : "英/中", 1.15f));
        r4.add(new Key(ENTER, "⏎").type(T_ENTER).width(1.6f));
        l.rows.add(r1);
        l.rows.add(r2);
        l.rows.add(r3);
        l.rows.add(r4);
        // 第二行缩进半键
        l.leftPad = new float[]{0f, 0.5f, 0f, 0f};
        return l;
    }

    /** 九宫格（中文）。 */
    public static Layout t9() {
        Layout l = new Layout("py9");
        List<Key> r1 = new ArrayList<>(), r2 = new ArrayList<>(), r3 = new ArrayList<>(),
                r4 = new ArrayList<>();
        Key k = text("，");
        k.w = 0.9f;
        k.type = T_TEXT;
        r1.add(k);
        // The key starts as '1' (code 49) but its code becomes SEP, while it keeps T_DIGIT and the
        // "1" sub and hint.
        k = new Key(49, "分词").type(T_DIGIT).sub("1");
        k.code = SEP;
        k.hint = "1";
        r1.add(k);
        r1.add(dig(2));
        r1.add(dig(3));
        r1.add(fn(DEL, "⌫", 0.9f));
        k = text("。");
        k.w = 0.9f;
        r2.add(k);
        r2.add(dig(4));
        r2.add(dig(5));
        r2.add(dig(6));
        r2.add(fn(CLEAR, "重输", 0.9f));
        k = text("？");
        k.w = 0.9f;
        r3.add(k);
        r3.add(dig(7));
        r3.add(dig(8));
        r3.add(dig(9));
        k = text("！");
        k.w = 0.9f;
        r3.add(k);
        r4.add(fn(SYM, "符", 0.9f));
        r4.add(fn(NUM, "123", 1.0f));
        // The nine-key board has no separate 0 key, so space carries "0" as its hint.
        Key sp = new Key(SPACE, "0 空格").type(T_SPACE).width(1.9f);
        sp.hint = "0";
        r4.add(sp);
        r4.add(fn(LANG, "中/英", 1.0f));
        r4.add(new Key(ENTER, "⏎").type(T_ENTER).width(0.9f));
        l.rows.add(r1);
        l.rows.add(r2);
        l.rows.add(r3);
        l.rows.add(r4);
        return l;
    }

    static Key dig(int d) {
        // Code is '0' + d, so dig(7) gets code 55 and label "PQRS".
        Key k = new Key(48 + d, T9[d].toUpperCase()).type(T_DIGIT);
        k.sub = String.valueOf(d);
        k.hint = String.valueOf(d);
        return k;
    }

    /** 数字键盘。 */
    public static Layout num() {
        Layout l = new Layout("num");
        // Column 0 holds operators as text keys, and columns 1–3 hold digits typed T_DIGIT; in the
        // right column row 0 is delete, so right[0] is never read.
        String[][] mid = {{"+", "1", "2", "3"}, {"-", "4", "5", "6"}, {"*", "7", "8", "9"}};
        String[] right = {null, ".", "@"};
        for (int i = 0; i < 3; i++) {
            List<Key> r = new ArrayList<>();
            Key a = text(mid[i][0]);
            a.w = 0.9f;
            a.type = T_TEXT;
            r.add(a);
            for (int j = 1; j < 4; j++) {
                Key k = text(mid[i][j]);
                k.type = T_DIGIT;
                k.w = 1.2f;
                r.add(k);
            }
            Key rr = i == 0 ? fn(DEL, "⌫", 0.9f) : text(right[i]);
            rr.w = 0.9f;
            r.add(rr);
            l.rows.add(r);
        }
        List<Key> r4 = new ArrayList<>();
        r4.add(fn(BACK, "返回", 0.9f));
        Key s = text("/");
        s.w = 0.6f;
        r4.add(s);
        // Zero is a text key typed T_DIGIT, matching the other digits.
        Key z = text("0");
        z.type = T_DIGIT;
        z.w = 1.2f;
        r4.add(z);
        r4.add(new Key(SPACE, "空格").type(T_SPACE).width(1.4f));
        s = text("=");
        s.w = 0.6f;
        r4.add(s);
        r4.add(new Key(ENTER, "⏎").type(T_ENTER).width(0.9f));
        l.rows.add(r4);
        return l;
    }

}

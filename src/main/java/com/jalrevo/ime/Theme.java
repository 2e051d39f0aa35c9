/*
 * Holds the colors, sizes, images and effect settings the keyboard is drawn with, preset to a
 * built-in look, and builds them from a theme JSON object. fromJson starts from the presets and
 * overrides only what each section supplies. It uses col for single colors and pair for two-stop
 * gradients. Images named in bg and deco are loaded by loadBmp, from a theme directory or an
 * assets folder. Unparseable colors mostly keep the current value, and a failed image leaves its
 * bitmap null.
 */
package com.jalrevo.ime;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 键盘外观主题,由 json 解析而来。
 * <ul>
 *   <li>bg → 背景渐变色、角度、背景图
 *   <li>key → 字键颜色、描边、阴影、圆角、字体
 *   <li>fn/enter/space → 功能键、回车键、空格键
 *   <li>cand/popup → 候选栏、长按弹框
 *   <li>panel → 面板
 *   <li>deco → 装饰图,x/y/w 为相对位置和宽度
 *   <li>particles → 粒子效果
 * </ul> */
public final class Theme {
    public String id = "baijin", name = "白金尊贵", author = "青禾社";

    // 背景
    public int bg1 = -521, bg2 = -792110;
    public float bgAngle = 90f;
    /**
     * Read from bg.imageAlpha, and 1 when a bg section omits it.
     */
    public float bgAlpha = 1f;
    /**
     * A color read with col from bg.dim. It is 0 when missing or unparseable.
     */
    public int   bgDim = 0;
    public Bitmap bgImage;

    // 字键
    public int keyBg1 = -1, keyBg2 = -264470, keyPress1 = -661565, keyPress2 = -1321050,
            keyStroke = -1914485, keyShadow = 1085312319, keyText = -12965360, keyHint = -5206721;
    public float keyStrokeW = 1f, radius = 8f, keyAlpha = 1f;

    // 功能键
    public int fnBg1 = -594213, fnBg2 = -1056062, fnText = -8758760;
    public int enterBg1 = -1457046, enterBg2 = -3562934, enterText = -1;
    public int spaceBg1 = -1, spaceBg2 = -264470, spaceText = -5206721;

    // 候选栏
    public int candBg = 0, candText = -12965360, candHl = -4684245, candPinyin = -6522324,
            candDivider = 867208511, candFirst = -7710208;
    // 长按弹框
    public int popupBg = -1, popupText = -12965360;
    // 面板
    public int panelBg = -134218249, panelText = -12965360, panelSub = -6522324, chipBg = -594213;
    // 强调色
    public int accent = -3562934;

    /**
     * Empty unless key.font is given.
     */
    public String font = "";
    public boolean bold = false;
    public float textScale = 1f;

    // 装饰图
    public Bitmap deco;
    /**
     * Relative values taken from the deco section. They keep these presets when deco is absent or
     * has no image.
     */
    public float decoX = 0.86f, decoY = 0.02f, decoW = 0.16f, decoAlpha = 0.9f;

    public String particles = "";
    /**
     * particleCount stays 0 without a particles section. A section without count gives 18.
     */
    public int   particleColor = -9846, particleCount = 0;

    /**
     * Taken from the dark flag, and false when absent.
     */
    public boolean dark;

    /** 解析 #AARRGGBB 或 Color.parseColor 认得的颜色,失败返回 {@code def}。 */
    static int col(Object v, int def) {
        // A missing value keeps the default. Unknown strings make Color.parseColor throw, which is
        // also caught and returns def.
        if (v == null) return def;
        try {
            String s = v.toString().trim();
            // The value is parsed as a long and narrowed, so an alpha above 7F gives a negative
            // int, which parseInt would reject. For example, #FF000000 gives -16777216.
            if (s.startsWith("#") && s.length() == 9) return (int) Long.parseLong(s.substring(1), 16);   // #AARRGGBB
            return Color.parseColor(s);
        } catch (Exception e) { return def; }
    }

    /** 取一对渐变色:数组取前两个,单值两端同色,缺省用默认值。 */
    static int[] pair(JSONObject o, String key, int dc1, int dc2) {
        if (o == null) return new int[]{dc1, dc2};
        Object v = o.opt(key);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            // A one-element array uses its only color for both ends. If that color fails to parse,
            // the ends fall back to dc1 and dc2. An empty array gives dc1 and dc2.
            return new int[]{col(a.opt(0), dc1), col(a.opt(a.length() > 1 ? 1 : 0), dc2)};
        }
        // A single value sets both stops. If it does not parse, both stops become dc1.
        if (v != null) { int c = col(v, dc1); return new int[]{c, c}; }
        return new int[]{dc1, dc2};
    }

    /**
     * When home is non-null, images come from that directory; otherwise they come from assets
     * under pre.
     */
    public static Theme fromJson(JSONObject j, File home, AssetManager am, String pre) {
        Theme t = new Theme();
        t.id = j.optString("id", t.id);
        t.name = j.optString("name", t.name);
        t.author = j.optString("author", t.author);
        t.dark = j.optBoolean("dark", false);

        JSONObject bg = j.optJSONObject("bg");
        if (bg != null) {
            int[] c = pair(bg, "colors", t.bg1, t.bg2); t.bg1 = c[0]; t.bg2 = c[1];
            t.bgAngle = (float) bg.optDouble("angle", 90);
            t.bgAlpha = (float) bg.optDouble("imageAlpha", 1);
            t.bgDim = col(bg.opt("dim"), 0);
            String img = bg.optString("image", "");
            // Decoded with maxPx 1440, as loadBmp explains. A failed load leaves the image null.
            if (!img.isEmpty()) t.bgImage = loadBmp(home, am, pre, img, 1440);
        }
        JSONObject key = j.optJSONObject("key");
        if (key != null) {
            int[] c;
            c = pair(key, "bg", t.keyBg1, t.keyBg2); t.keyBg1 = c[0]; t.keyBg2 = c[1];
            c = pair(key, "bgPressed", t.keyPress1, t.keyPress2); t.keyPress1 = c[0]; t.keyPress2 = c[1];
            t.keyStroke = col(key.opt("stroke"), t.keyStroke);
            t.keyStrokeW = (float) key.optDouble("strokeWidth", t.keyStrokeW);
            t.keyShadow = col(key.opt("shadow"), t.keyShadow);
            t.keyText = col(key.opt("text"), t.keyText);
            t.keyHint = col(key.opt("hint"), t.keyHint);
            t.radius = (float) key.optDouble("radius", t.radius);
            t.keyAlpha = (float) key.optDouble("alpha", 1);
            t.font = key.optString("font", "");
            t.bold = key.optBoolean("bold", false);
            t.textScale = (float) key.optDouble("textScale", 1);
        }
        // 没给 fn/space 时沿用字键底色,文字用提示色
        JSONObject fn = j.optJSONObject("fn");
        if (fn != null) {
            int[] f = pair(fn, "bg", t.fnBg1, t.fnBg2); t.fnBg1 = f[0]; t.fnBg2 = f[1];
            t.fnText = col(fn.opt("text"), t.fnText);
        } else { t.fnBg1 = t.keyBg1; t.fnBg2 = t.keyBg2; t.fnText = t.keyHint; }
        JSONObject en = j.optJSONObject("enter");
        if (en != null) {
            int[] e = pair(en, "bg", t.enterBg1, t.enterBg2); t.enterBg1 = e[0]; t.enterBg2 = e[1];
            t.enterText = col(en.opt("text"), t.enterText);
        }
        JSONObject sp = j.optJSONObject("space");
        if (sp != null) {
            int[] s = pair(sp, "bg", t.spaceBg1, t.spaceBg2); t.spaceBg1 = s[0]; t.spaceBg2 = s[1];
            t.spaceText = col(sp.opt("text"), t.spaceText);
        } else { t.spaceBg1 = t.keyBg1; t.spaceBg2 = t.keyBg2; t.spaceText = t.keyHint; }

        JSONObject cand = j.optJSONObject("cand");
        if (cand != null) {
            t.candBg = col(cand.opt("bg"), t.candBg);
            t.candText = col(cand.opt("text"), t.candText);
            t.candHl = col(cand.opt("hl"), t.candHl);
            t.candPinyin = col(cand.opt("pinyin"), t.candPinyin);
            t.candDivider = col(cand.opt("divider"), t.candDivider);
            // When cand exists without a first color, candFirst takes the resolved hl color rather
            // than its own preset.
            t.candFirst = col(cand.opt("first"), t.candHl);
        }
        JSONObject pop = j.optJSONObject("popup");
        if (pop != null) {
            t.popupBg = col(pop.opt("bg"), t.popupBg);
            t.popupText = col(pop.opt("text"), t.popupText);
        }
        JSONObject panel = j.optJSONObject("panel");
        if (panel != null) {
            t.panelBg = col(panel.opt("bg"), t.panelBg);
            t.panelText = col(panel.opt("text"), t.panelText);
            t.panelSub = col(panel.opt("sub"), t.panelSub);
            t.chipBg = col(panel.opt("chip"), t.chipBg);
        }
        t.accent = col(j.opt("accent"), t.accent);

        JSONObject deco = j.optJSONObject("deco");
        // A deco section without an image is ignored entirely, including its position values.
        if (deco != null && !deco.optString("image", "").isEmpty()) {
            t.deco = loadBmp(home, am, pre, deco.optString("image"), 600);
            t.decoX = (float) deco.optDouble("x", t.decoX);
            t.decoY = (float) deco.optDouble("y", t.decoY);
            t.decoW = (float) deco.optDouble("w", t.decoW);
            t.decoAlpha = (float) deco.optDouble("alpha", t.decoAlpha);
        }
        JSONObject pa = j.optJSONObject("particles");
        if (pa != null) {
            t.particles = pa.optString("type", "");
            t.particleColor = col(pa.opt("color"), t.particleColor);
            // The count defaults to 18 when the section omits it.
            t.particleCount = pa.optInt("count", 18);
        }
        return t;
    }

    /** 从主题目录或 assets 读图,按 2 的幂缩小到宽度不超过约 {@code maxPx} 的两倍;文件名不能含路径。 */
    static Bitmap loadBmp(File home, AssetManager am, String pre, String rel, int maxPx) {
        // Names containing .. or / are rejected, so the name cannot point outside the theme
        // directory or the asset folder.
        if (rel.contains("..") || rel.contains("/") ) return null;
        try {
            BitmapFactory.Options b = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The second pass decodes pixels with the
            // chosen sample size, and each pass opens the source again.
            b.inJustDecodeBounds = true;
            if (home != null) BitmapFactory.decodeFile(new File(home, rel).getPath(), b);
            else try (InputStream x = am.open(pre + "/" + rel)) { BitmapFactory.decodeStream(x, null, b); }
            int s = 1;
            while (b.outWidth / (s * 2) >= maxPx) s *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = s;
            if (home != null) return BitmapFactory.decodeFile(new File(home, rel).getPath(), o);
            // Any open or decode error returns null.
            try (InputStream x = am.open(pre + "/" + rel)) { return BitmapFactory.decodeStream(x, null, o); }
        } catch (Exception e) { return null; }
    }
}

package com.jalrevo.ime;

import android.content.Context;
import android.content.SharedPreferences;

/** 偏好统一封装。 */
public final class Prefs {
    /**
     * Lazily created by get() and shared for the whole process; holding the application context
     * avoids keeping an Activity or service alive through this static field.
     */
    private static Prefs inst;
    public final SharedPreferences sp;

    /**
     * Synchronized so two threads calling first at once cannot build two instances over the same
     * preferences file.
     */
    public static synchronized Prefs get(Context c) {
        if (inst == null) inst = new Prefs(c.getApplicationContext());
        return inst;
    }
    private Prefs(Context c) { sp = c.getSharedPreferences("mile", Context.MODE_PRIVATE); }

    public String layout()       { return sp.getString("layout", "py26"); }
    public String theme()        { return sp.getString("theme", "baijin"); }
    public boolean sound()       { return sp.getBoolean("sound", false); }
    public boolean vibrate()     { return sp.getBoolean("vibrate", true); }
    public int vibStrength()     { return sp.getInt("vib_ms", 12); }
    public boolean traditional() { return sp.getBoolean("trad", false); }
    public boolean predict()     { return sp.getBoolean("predict", true); }
    /** Show emoji candidates. */
    public boolean emojiCand()   { return sp.getBoolean("emoji_cand", true); }
    /** Default emoji skin tone. */
    public int emojiTone() {
        // Falls back to 0 (yellow, the default) if the stored value is neither an int nor a numeric string.
        try { return sp.getInt("emoji_tone", 0); }
        catch (ClassCastException e) {                      // value may be stored as a String
            try { return Integer.parseInt(sp.getString("emoji_tone", "0")); }
            catch (Exception ignored) { return 0; }
        }
    }
    /**
     * Scale factor for keyboard height; 1.0 means unscaled. The centre's setPref stores a whole
     * number (JSON 1) as an int, read back here as that number.
     */
    public float kbHeight() {
        try { return sp.getFloat("kb_h", 1.0f); } catch (ClassCastException e) { return sp.getInt("kb_h", 1); }
    }
    public boolean autoCap()     { return sp.getBoolean("auto_cap", true); }
    public boolean doubleSpace() { return sp.getBoolean("double_space", true); }
    public boolean syncAuto()    { return sp.getBoolean("sync_auto", true); }
    public boolean effects()     { return sp.getBoolean("effects", true); }
    /**
     * Empty string when no scheme has been chosen.
     */
    public String shuangpin()    { return sp.getString("shuangpin", ""); }

    public boolean cnPunctInEn() { return sp.getBoolean("cn_punct", true); }

    /** 模糊音位掩码。 */
    public int fuzzy() {
        // Each enabled toggle sets one bit, e.g. fz_z and fz_nl on gives 1|8 = 9; zero means no
        // fuzzy matching.
        int f = 0;
        if (sp.getBoolean("fz_z", false))  f |= 1;   // z=zh
        if (sp.getBoolean("fz_c", false))  f |= 2;   // c=ch
        if (sp.getBoolean("fz_s", false))  f |= 4;   // s=sh
        if (sp.getBoolean("fz_nl", false)) f |= 8;   // n=l
        if (sp.getBoolean("fz_fh", false)) f |= 16;  // f=h
        if (sp.getBoolean("fz_rl", false)) f |= 32;  // r=l
        if (sp.getBoolean("fz_an", false)) f |= 64;  // an=ang
        if (sp.getBoolean("fz_en", false)) f |= 128; // en=eng
        if (sp.getBoolean("fz_in", false)) f |= 256; // in=ing
        if (sp.getBoolean("fz_ian", false)) f |= 512; // ian=iang
        if (sp.getBoolean("fz_uan", false)) f |= 1024; // uan=uang
        return f;
    }

    /**
     * Stores by runtime type; Double is narrowed to float so kbHeight() can read it back with
     * getFloat, and any other type, including null, is saved as its String.valueOf text.
     */
    public void put(String k, Object v) {
        SharedPreferences.Editor e = sp.edit();
        if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else if (v instanceof Integer) e.putInt(k, (Integer) v);
        else if (v instanceof Float) e.putFloat(k, (Float) v);
        else if (v instanceof Double) e.putFloat(k, (float) (double) v);
        else if (v instanceof Long) e.putLong(k, (Long) v);
        else e.putString(k, String.valueOf(v));
        // Writes asynchronously, but later reads through sp see the new value at once.
        e.apply();
    }
}

package com.jalrevo.ime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 剪贴板历史：新的在前，置顶的不被挤掉也不被清空；只存在本机 files/clips.json。
 */
public final class ClipHistory {

    public static final class Clip {
        public final String text;
        public final long t;       // 复制时间
        public boolean pin;
        Clip(String text, long t, boolean pin) { this.text = text; this.t = t; this.pin = pin; }
    }

    static final int MAX = 60;     // 未置顶的最多留 60 条
    private static ClipHistory inst;

    /** 新的在前。 */
    public final List<Clip> list = new ArrayList<>();
    /** 上次在候选栏提示过的内容（每次复制只提示一次）。 */
    public String lastOffered;
    final File file;

    public static synchronized ClipHistory get(Context c) {
        if (inst == null) inst = new ClipHistory(new File(c.getApplicationContext().getFilesDir(), "clips.json"));
        return inst;
    }

    ClipHistory(File f) {
        file = f;
        if (!f.exists()) return;
        try (FileInputStream in = new FileInputStream(f)) {
            JSONArray a = new JSONArray(Api.read(in));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                list.add(new Clip(o.getString("s"), o.optLong("t"), o.optBoolean("p")));
            }
        } catch (Exception e) { Log.w("MileClip", "load " + e); }
    }

    /** 新复制的放最前；已有的同文挪到最前并保留置顶。 */
    public synchronized void add(String text) {
        if (text == null || text.trim().isEmpty()) return;
        boolean pin = false;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).text.equals(text)) { pin = list.remove(i).pin; break; }
        list.add(0, new Clip(text, System.currentTimeMillis(), pin));
        int n = 0;
        for (int i = 0; i < list.size(); i++)
            if (!list.get(i).pin && ++n > MAX) list.remove(i--);
        save();
    }

    /** 置顶的在前，其余按时间新→旧。 */
    public synchronized List<Clip> sorted() {
        List<Clip> out = new ArrayList<>();
        for (Clip c : list) if (c.pin) out.add(c);
        for (Clip c : list) if (!c.pin) out.add(c);
        return out;
    }

    public synchronized void togglePin(int i) {
        Clip c = list.get(i);
        c.pin = !c.pin;
        save();
    }

    /** 清空，置顶的保留。 */
    public synchronized void clear() {
        for (int i = list.size() - 1; i >= 0; i--)
            if (!list.get(i).pin) list.remove(i);
        save();
    }

    void save() {
        JSONArray a = new JSONArray();
        try {
            for (Clip c : list) a.put(new JSONObject().put("s", c.text).put("t", c.t).put("p", c.pin));
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(a.toString().getBytes(StandardCharsets.UTF_8)); }
            if (!tmp.renameTo(file)) Log.w("MileClip", "rename");
        } catch (Exception e) { Log.w("MileClip", "save " + e); }
    }

    /** 单行预览：空白折成一个空格，超过 n 字截断加 …（不拆代理对）。 */
    public static String preview(String text, int n) {
        String s = text.replaceAll("\\s+", " ").trim();
        if (s.length() <= n) return s;
        int end = Character.isHighSurrogate(s.charAt(n - 1)) ? n - 1 : n;
        return s.substring(0, end) + "…";
    }
}

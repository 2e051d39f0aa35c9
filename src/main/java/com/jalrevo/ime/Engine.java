/*
 * Holds one process-wide engine. On first get it starts a background thread that copies the
 * lexicon asset into app storage when it is missing or stale, memory-maps it, and builds the user
 * dictionary, decoder, English dictionary and S2T. Callers must check ready before reading lx, ud,
 * dec, en or s2t. A failure leaves ready false and its text in error. saveSoon writes the user
 * dictionary on its own thread when it has changed, with writes serialized by saveLock.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalrevo.ime.engine.Decoder;
import com.jalrevo.ime.engine.Lexicon;
import com.jalrevo.ime.engine.PyGuess;
import com.jalrevo.ime.engine.UserDict;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/** 全局惰性单例。构造时在后台线程载入词库（mmap）。
 *  线程安全：重对象字段 volatile，先发布字段再置位 ready。 */
public final class Engine {
    static final String LEX = "mile.lex";
    /**
     * Preferences key that stores the version of the copied lexicon.
     */
    static final String LEX_VER = "lexver";

    private static volatile Engine inst;
    public final Context ctx;
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public volatile Lexicon lx; public volatile UserDict ud;
    public volatile Decoder dec; public volatile EnDict en; public volatile S2T s2t;
    public volatile boolean noLearn = false;

    /**
     * Double-checked locking: inst is volatile, so a thread that sees it non-null sees a fully
     * built Engine; only the application context is kept.
     */
    public static Engine get(Context ctx) {
        if (inst == null) synchronized (Engine.class) {
            if (inst == null) inst = new Engine(ctx.getApplicationContext());
        }
        return inst;
    }

    /**
     * Returns at once; loading runs on the "mile-engine" thread at slightly above normal priority.
     */
    private Engine(Context ctx) {
        this.ctx = ctx;
        Thread t = new Thread(this::init, "mile-engine");
        t.setPriority(Thread.NORM_PRIORITY + 1);
        t.start();
    }

    public volatile String error = null;
    private void init() {
        try {
            File f = new File(ctx.getFilesDir(), LEX);
            String ver = Prefs.get(ctx).sp.getString(LEX_VER, "");
            // 词库完整性校验：版本号不符 或 文件大小不足 → 从 APK 重新复制。
            if (!f.exists() || !"lex-2026.10.15b".equals(ver) || f.length() < 1_000_000L) {
                copyAsset("dict/" + LEX, f);
                Prefs.get(ctx).sp.edit().putString(LEX_VER, "lex-2026.10.15b").apply();
            }
            FileChannel ch = new RandomAccessFile(f, "r").getChannel();
            // The whole file is mapped read-only, so Lexicon reads it without copying it onto the
            // heap.
            Lexicon lx = new Lexicon(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
            UserDict ud = new UserDict(lx);
            // fresh is taken before load, and is true only when no user file existed at startup.
            boolean fresh = !userFile().exists();
            // A user file that fails to load is renamed with a .bad suffix and startup continues.
            try { ud.load(userFile()); } catch (Exception e) { // 损坏 → 改名为 .bad
                File bad = userFile(); bad.renameTo(new File(bad.getPath() + ".bad"));
            }
            if (fresh) seedQuick(ud); // 用户词库文件不存在时预置快捷短语
            ud.pyGuess = new Function<String, String>() { // 拼音猜测（惰性创建 PyGuess）
                // PyGuess is created on first use; synchronized keeps concurrent callers from
                // creating or using it at the same time.
                PyGuess g; public synchronized String apply(String s) {
                    if (g == null) g = new PyGuess(lx); return g.guess(s);
                }
            };
            Decoder dec = new Decoder(lx, ud);
            applyPrefs(dec);
            EnDict en = new EnDict(ctx.getAssets(), ud);
            S2T s2t = new S2T(ctx.getAssets());
            Emoji.init(ctx.getAssets()); Emoji.tone = Prefs.get(ctx).emojiTone();
            // Every object is fully built in locals first, and these volatile writes come before
            // ready.set, so a reader that sees ready true sees all five.
            this.lx = lx; this.ud = ud; this.dec = dec; this.en = en; this.s2t = s2t; // 先发布
            ready.set(true);                                     // 后置位：读取方见到 ready 即见到新字段
            // Two warm-up decodes run after ready is set; their errors are ignored.
            try { dec.decode("nihao", 0, null, 10); dec.decode("woxiangni", 0, null, 10); } catch (Exception ignored) {}
        } catch (Throwable t) { this.error = String.valueOf(t); }
    }

    /** 把设置应用到解码器。 */
    public void applyPrefs(Decoder d) {
        Prefs p = Prefs.get(ctx);
        // Copies the fuzzy and correction settings into d; correction defaults to true.
        d.py.fuzzy = p.fuzzy();
        d.correction = p.sp.getBoolean("correction", true);
    }

    /** 先写 .tmp 再重命名。 */
    void copyAsset(String asset, File out) throws IOException {
        // Writing a .tmp sibling and then renaming it keeps a partial copy from ever sitting at
        // out.
        File tmp = new File(out.getPath() + ".tmp");
        try (InputStream in = new BufferedInputStream(ctx.getAssets().open(asset, AssetManager.ACCESS_STREAMING), 65536);
             OutputStream o = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
        }
        // If the rename fails, out is deleted and the rename retried once; a second failure
        // throws.
        if (!tmp.renameTo(out)) { out.delete(); if (!tmp.renameTo(out)) throw new IOException("rename"); }
    }

    public File userFile() { return new File(ctx.getFilesDir(), "userdict.bin"); }
    private final Object saveLock = new Object();

    /** 按需保存：有改动且距上次保存≥20s 才在后台线程写盘；force 忽略节流。
     *  写盘经 saveLock 串行。 */
    public void saveSoon(boolean force) {
        UserDict u = ud; if (u == null) return;
        // Returns when the last change is not newer than the last save.
        if (u.changedAt <= u.savedAt) return;                 // 无改动
        // Without force, a call within 20 000 ms of the last save is skipped and the change stays
        // pending for a later call.
        if (!force && System.currentTimeMillis() - u.savedAt < 20000) return; // 节流
        // u is captured so the thread saves the dictionary that was current at the time of the
        // call.
        new Thread(() -> { synchronized (saveLock) { try { u.save(userFile()); } catch (Exception ignored) {} } },
                "mile-save").start();
    }
    // 预置快捷短语：拼音码 → 短语
    static final String[][] DEFAULT_QUICK = {
            {"zaima", "您好，在的～有什么可以帮您？"},
            {"xiexie", "非常感谢您的支持与信任🙏"},
            {"shaodeng", "好的，请稍等，我马上为您处理。"},
            {"guanwang", "示例会官网：https://www.site.example"},
            {"yiduiyi", "首席大宗师一对一尊享服务：https://www.site.example/B"},
    };
    /** 判断该码与词是否为预置快捷短语。 */
    static boolean isDefaultQuick(String code, String word) {
        // Both code and phrase must match exactly, so an edited phrase under a default code is not
        // treated as default.
        for (String[] q : DEFAULT_QUICK) if (q[0].equals(code) && q[1].equals(word)) return true;
        return false;
    }
    /** quick 为空时播种预置快捷短语。 */
    static void seedQuick(UserDict u) {
        // Seeds only into an empty quick map, so existing entries are never overwritten.
        if (!u.quick.isEmpty()) return;
        for (String[] q : DEFAULT_QUICK) u.quick.put(q[0], q[1]);
    }
}

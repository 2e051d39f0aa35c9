package com.jalrevo.ime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 自动更新：问服务端 upd，有比本版(109)新的就下载到 files/，
 * 键盘收起且设定页不在前台时用 PackageInstaller 安装（installNow 立即装）。
 * 非强制且不在 Wi-Fi 时只记下 upd_wait=wifi / upd_code_avail。
 */
public final class Upd {

    static final int VER = 109;
    static volatile boolean running;      // 正在检查/下载
    static volatile boolean installing;   // 已提交安装会话，等 UpdReceiver 回报

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("upd", Context.MODE_PRIVATE);
    }

    /** ms 毫秒后做一次非强制检查。 */
    public static void checkLater(Context c, long ms) {
        Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> check(app, false), ms);
    }

    /** 后台检查；force=手动（不看 Wi-Fi）。下好了且空闲就装。 */
    public static void check(Context c, boolean force) {
        synchronized (Upd.class) { if (running) return; running = true; }
        Context ctx = c.getApplicationContext();
        new Thread(() -> {
            try { fetch(ctx, force); } catch (Exception e) { Log.w("MileUpd", "check " + e); }
            // 键盘收起、设定页不在前台、没有在装的会话 → 装已下好的包
            try { if (!MileImeService.inputShown && !UpdReceiver.uiFront && !installing) install(ctx); }
            catch (Exception e) { Log.w("MileUpd", "install " + e); }
            running = false;
        }, "mile-upd").start();
    }

    /** 立即安装已下载的包（设定页"立即安装"）。 */
    public static void installNow(Context c) {
        Context ctx = c.getApplicationContext();
        new Thread(() -> {
            try { install(ctx); } catch (Exception e) { Log.w("MileUpd", "install " + e); }
        }, "mile-upd-i").start();
    }

    static boolean wifi(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** 问 upd：{"code","name","url"}；url 可相对 base。 */
    static void fetch(Context c, boolean force) throws Exception {
        JSONObject r = Api.get(c).call("upd", null, true);
        int code = r.optInt("code", 0);
        SharedPreferences p = sp(c);
        File have = new File(p.getString("upd_file", ""));
        if (code <= VER) {                                 // 已是最新：清掉旧记录
            clear(c);
            return;
        }
        if (code == p.getInt("upd_code", 0) && have.isFile()) return;   // 这版已下好
        if (!force && !wifi(c)) {
            p.edit().putString("upd_wait", "wifi").putInt("upd_code_avail", code).apply();
            return;
        }
        File f = new File(c.getFilesDir(), "upd-" + code + ".apk");
        download(new URL(new URL(Api.get(c).base()), r.getString("url")), f);
        if (have.isFile() && !have.equals(f)) have.delete();
        p.edit().putInt("upd_code", code).putString("upd_file", f.getPath())
                .putString("upd_name", r.optString("name", "")).remove("upd_wait").remove("upd_code_avail").apply();
    }

    static void download(URL u, File out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http " + c.getResponseCode());
        File tmp = new File(out.getPath() + ".tmp");
        try (InputStream in = c.getInputStream(); FileOutputStream o = new FileOutputStream(tmp)) {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
        } finally { c.disconnect(); }
        if (!tmp.renameTo(out)) { tmp.delete(); throw new IOException("rename"); }
    }

    /** 把下好的包写进安装会话并提交；结果发给 UpdReceiver。 */
    static void install(Context c) throws IOException {
        SharedPreferences p = sp(c);
        File f = new File(p.getString("upd_file", ""));
        if (p.getInt("upd_code", 0) <= VER || !f.isFile()) return;
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(f); OutputStream o = s.openWrite("base.apk", 0, f.length())) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                s.fsync(o);
            }
            Intent it = new Intent(c, UpdReceiver.class).setAction(UpdReceiver.ACT);
            // 可变：安装器要往里填 EXTRA_STATUS
            PendingIntent pend = PendingIntent.getBroadcast(c, id, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            installing = true;
            s.commit(pend.getIntentSender());
        } catch (IOException | RuntimeException e) {
            installing = false;
            pi.abandonSession(id);
            throw e;
        }
    }

    /** 清掉下载记录和文件（upd_reopen 留给 MY_PACKAGE_REPLACED）。 */
    static void clear(Context c) {
        SharedPreferences p = sp(c);
        String f = p.getString("upd_file", "");
        if (!f.isEmpty()) new File(f).delete();
        p.edit().remove("upd_code").remove("upd_file").remove("upd_name")
                .remove("upd_wait").remove("upd_code_avail").apply();
    }
}

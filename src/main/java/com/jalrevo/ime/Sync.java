/*
 * Runs account sync jobs on background threads. memory downloads the cloud copy of the typing
 * memory, merges it into the engine's user data, uploads the merged result, and records the sync
 * time and entry count in prefs. quick reconciles the phrase list with the cloud, using a
 * watermark of the cloud updated_at and a dirty flag, both kept in prefs. addQuick and topQuick
 * edit the phrase map while holding the lock on eng.ud, mark the list dirty and start a forced
 * quick round. applyQuick replaces the map with a list from the server, and me copies account
 * details into prefs. Each job reports a message or null through Done, called on its own worker
 * thread.
 */
package com.jalrevo.ime;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把输入记忆和常用语同步到账号云端。
 * <ul>
 *   <li><b>memory</b>——输入记忆:拉云端、合并、再上传。
 *   <li><b>quick</b>——常用语:云端变了才应用,本地改了才上传。
 * </ul>
 */
public final class Sync {

    // 常用语上限 2000 条
    public static final int MAX_QUICK = 2000;

    /**
     * Set while a memory round runs, so a second call returns at once. It is cleared on the worker
     * thread before done is called.
     */
    static volatile boolean running;
    /**
     * The same guard, for quick rounds.
     */
    static volatile boolean qRunning;

    /** 后台合并同步输入记忆。{@code force} 手动触发;否则要开了自动同步且距上次 ≥6h。{@code done} 给说明文。 */
    public static void memory(Context ctx, boolean force, Done done) {
        Engine eng = Engine.get(ctx);
        Prefs p = Prefs.get(ctx);
        if (running || !eng.ready.get()) return;
        // Without force, auto sync must be on and at least 6 hours (6 × 3,600,000 ms) must have
        // passed since sync_at. A missing sync_at reads as 0, so the first automatic round always
        // passes this check.
        if (!force && (!p.syncAuto()
                || System.currentTimeMillis() - p.sp.getLong("sync_at", 0) < 6 * 3600_000L)) return;
        running = true;
        new Thread(() -> {
            // This failure text stays if the upload reply lacks ok=true or an ApiError other than
            // 401 is thrown.
            String msg = "☁ 同步失败，稍后自动重试";
            try {
                Api api = Api.get(ctx);
                if (!api.loggedIn()) {
                    msg = "登录青禾社通行证后，记忆会自动保存到云端";
                } else {
                    int got = 0;
                    // A null body fetches the stored copy. An empty data field means nothing is
                    // stored yet, and the merge is skipped.
                    JSONObject srv = api.call("sync", null, true);
                    String data = srv.optString("data", "");
                    eng.ud.mergeQuick = p.sp.getString("quick_rt", "").isEmpty();  // 还没记过 quick 水位时连常用语一起合并
                    if (!data.isEmpty()) got = eng.ud.mergeJson(Api.gunz(data));
                    // The upload carries the merged local state, not the downloaded copy, together
                    // with its entry count.
                    JSONObject body = new JSONObject().put("data", Api.gz(eng.ud.exportJson())).put("n", eng.ud.size()).put("ver", "1.0.9");
                    JSONObject res = api.call("sync", body, true);
                    // sync_at is stamped once both calls return without throwing, whatever the ok
                    // flag says, so the next automatic round waits another 6 hours.
                    p.put("sync_at", System.currentTimeMillis());
                    p.put("sync_n", eng.ud.size());
                    eng.saveSoon(true);                              // 合并来的要落盘
                    // got is the value mergeJson returned. For example, got = 3 gives the
                    // recovered-3 text, while got = 0 gives the synced text with the current size.
                    String okMsg = got > 0 ? "☁ 已从云端找回 " + got + " 条输入记忆"
                                  : "☁ 输入记忆已同步（" + eng.ud.size() + " 条）";
                    if (res.optBoolean("ok", false)) msg = okMsg;
                }
            } catch (Api.ApiError ae) {
                // Only a 401 gets the login prompt. Any non-API exception reports a network
                // problem instead.
                if (ae.status == 401) msg = "请先登录青禾社通行证";
            } catch (Exception ignore) { msg = "☁ 网络不好，稍后自动同步"; }
            running = false;
            if (done != null) done.done(msg);
        }, "mile-sync").start();
    }

    /** 拉/推常用语。有需要提示时 done 收到提示文,否则收到 null。
     *  {@code force}:不受 10 分钟间隔限制。 */
    public static void quick(Context ctx, boolean force, Done done) {
        Engine eng = Engine.get(ctx);
        Prefs p = Prefs.get(ctx);
        // Also returns when user data is not loaded, since the later steps lock on eng.ud.
        if (qRunning || !eng.ready.get() || eng.ud == null) return;
        boolean dirty = p.sp.getBoolean("quick_dirty", false);
        // A dirty list always goes ahead. Otherwise, without force, checks are spaced at least 10
        // minutes (600,000 ms) apart, measured from quick_chk.
        if (!force && !dirty
                && System.currentTimeMillis() - p.sp.getLong("quick_chk", 0) < 600_000L) return;
        qRunning = true;
        new Thread(() -> {
            String newRt = "";
            String msg = null;
            try {
                Api api = Api.get(ctx);
                if (api.loggedIn()) {
                    // The check time is stamped before the calls, so a failed round still waits
                    // the full interval unless the list is dirty.
                    p.put("quick_chk", System.currentTimeMillis());
                    // rt is the cloud updated_at adopted last time. It is empty when none has been
                    // recorded yet.
                    String rt = p.sp.getString("quick_rt", "");
                    // The local list as this round found it: an edit made while the calls run
                    // leaves it changed, and is then kept local and dirty for the next round.
                    String seen = localQuick(eng).toString();
                    JSONObject down = api.call("quick", null, true);
                    // A JSON null updated_at leaves newRt empty, which stops the pull branch from
                    // applying anything.
                    if (!down.isNull("updated_at")) newRt = down.optString("updated_at", "");
                    JSONArray remote = down.optJSONArray("items");
                    boolean hasRemote = remote != null && remote.length() > 0;
                    // This is the pull-only branch, taken when the list is clean and a watermark
                    // exists.
                    if (!dirty && !rt.isEmpty()) {
                        // 本地没改过:云端时间变了才应用
                        synchronized (eng.ud) {
                        // The check runs under the lock, so no edit can slip in between the
                        // comparison with the snapshot and the replacement. The cloud list must
                        // carry a timestamp that still differs from the watermark after
                        // normalising.
                        if (!newRt.isEmpty() && remote != null && !sameTime(newRt, rt)
                                && seen.equals(localQuick(eng).toString())) {
                            applyQuick(eng, remote == null ? new JSONArray() : remote);
                            p.put("quick_rt", newRt);
                            msg = "☁ 常用语已从云端更新";
                        }
                        }
                    } else {
                        // 本地改过或还没有水位:合并后上传
                        JSONArray merged = localQuick(eng);
                        // Merging happens when the cloud has items and either there is no
                        // watermark or the cloud changed since it. A dirty list whose watermark
                        // still matches the cloud is uploaded as it is and replaces the cloud
                        // copy.
                        if (hasRemote && (!dirty || rt.isEmpty() || !sameTime(newRt, rt))) {
                            JSONArray all = new JSONArray();
                            // Cloud items go first. Local ones follow, unless the cloud already
                            // holds the same code and text, and applyQuick later reassigns any
                            // code that is already taken.
                            HashSet<String> inCloud = new HashSet<>();
                            // Items are compared by their serialized JSON text, so a local pair is
                            // dropped only when both its code and its text match a cloud item
                            // exactly.
                            for (int i = 0; i < remote.length(); i++) { all.put(remote.opt(i)); inCloud.add(String.valueOf(remote.opt(i))); }
                            for (int i = 0; i < merged.length(); i++) {
                                JSONArray kv = merged.optJSONArray(i);
                                // Without a watermark, pairs that Engine.isDefaultQuick accepts
                                // are also left out, so the built-in defaults are not appended to
                                // a non-empty cloud list on the first round.
                                if (kv != null && !inCloud.contains(kv.toString()) && (!rt.isEmpty() || !Engine.isDefaultQuick(kv.optString(0), kv.optString(1))))
                                    all.put(kv);
                            }
                            merged = all;
                        }
                        JSONObject res = api.call("quick", new JSONObject().put("items", merged), true);
                        synchronized (eng.ud) {
                        // The reply is applied, the dirty flag cleared and the watermark moved
                        // only when the upload succeeded and the local list still matches the
                        // snapshot. Otherwise quick_dirty keeps its value for the next round.
                        if (res.optBoolean("ok") && seen.equals(localQuick(eng).toString())) {
                            applyQuick(eng, res.optJSONArray("items"));
                            p.sp.edit().putBoolean("quick_dirty", false)
                                .putString("quick_rt", res.optString("updated_at", "x")).apply();
                            // Only a round that started dirty reports. A first merge stays silent.
                            if (dirty) msg = "☁ 常用语已保存到云端";
                        }
                        }
                    }
                }
            } catch (Exception ignore) { }
            qRunning = false;
            if (done != null) done.done(msg);
        }, "mile-quick").start();
    }

    public interface Done { void done(String msg); }

    /** 两个 updated_at 是否同一时刻:格式可能不同(时区后缀、小数位数),按毫秒比。 */
    static boolean sameTime(String a, String b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        return norm(a).equals(norm(b));
    }
    static String norm(String s) {
        // Strips +00:00 and Z, then fixes the fraction at three digits. For example, 12:00:00.5Z
        // becomes 12:00:00.500 and 12:00:00+00:00 becomes 12:00:00.000. Other offsets are kept, so
        // they compare unequal.
        String t = s.replace("+00:00", "").replace("Z", "");
        int d = t.indexOf('.');
        if (d < 0) return t + ".000";
        // Appending 000 and then cutting to 3 digits keeps milliseconds: .5 gives 500 and .123456
        // gives 123.
        String frac = (t.substring(d + 1) + "000").substring(0, 3);
        return t.substring(0, d) + "." + frac;
    }

    /** 常用语自动编号:dy + 字母序号(a..z, aa..),取第一个未占用的。 */
    static String autoCode(Set<String> names) {
        // Tries dya, dyb and so on in order, returning the first code that names does not hold.
        for (int n = 1; ; n++) {
            StringBuilder q = new StringBuilder();
            // This is bijective base 26: n=1 gives a, 26 gives z, 27 gives aa and 28 gives ab.
            // Decrementing x before the modulo makes the digits run 1..26 instead of 0..25.
            for (int x = n; x > 0; x /= 26) q.insert(0, (char) ('a' + --x % 26));
            String c = "dy" + q;
            if (!names.contains(c)) return c;
        }
    }

    /** 把一段文字存为常用语,自动分配编码,返回提示文。 */
    public static String addQuick(Context ctx, String text) {
        Engine eng = Engine.get(ctx);
        if (eng.ud == null) return "输入法还在准备，请稍等一下再试";
        // CRLF becomes LF before trimming, so a pasted CRLF copy matches an existing LF entry in
        // the duplicate check.
        text = text == null ? "" : text.replace("\r\n", "\n").trim();
        if (text.isEmpty()) return "没有可以保存的文字";
        String code;
        synchronized (eng.ud) {
            // Both the duplicate test and the cap test run under the same lock as the insert, so
            // two concurrent saves cannot both pass the cap.
            if (eng.ud.quick.containsValue(text)) return "这段话已经在常用语里了";
            if (eng.ud.quick.size() >= MAX_QUICK) return "常用语已经有 " + MAX_QUICK + " 条了，请先在设置中心删掉一些不用的";
            code = autoCode(eng.ud.quick.keySet());
            eng.ud.quick.put(code, text);
            eng.ud.changedAt = System.currentTimeMillis();
        }
        eng.saveSoon(true);
        // The flag is set before the forced round so that round takes the upload branch. If a
        // round is already running, the call returns and the flag keeps the edit pending.
        Prefs.get(ctx).put("quick_dirty", true);
        quick(ctx, true, null);                          // 改了立即推到云端
        return "✓ 已存为常用语（打 " + code + " 也能出来）"
                + (Api.get(ctx).loggedIn() ? "，云端永久保存" : "，登录通行证后自动存到云端");
    }

    /** 把某条常用语移到最前面。 */
    public static void topQuick(Context ctx, String text) {
        Engine eng = Engine.get(ctx);
        if (eng.ud == null) return;
        String code;
        synchronized (eng.ud) {
            code = null;
            // Finds the first entry holding exactly this text. Unknown text changes nothing and
            // starts no sync.
            for (Map.Entry<String, String> e : eng.ud.quick.entrySet())
                if (e.getValue().equals(text)) { code = e.getKey(); break; }
            if (code == null) return;
            // Builds the new order with the chosen entry first, then refills the existing map
            // object in that order. No code is changed.
            LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
            ordered.put(code, text);
            for (Map.Entry<String, String> e : eng.ud.quick.entrySet())
                if (!e.getKey().equals(code)) ordered.put(e.getKey(), e.getValue());
            eng.ud.quick.clear();
            eng.ud.quick.putAll(ordered);
            eng.ud.changedAt = System.currentTimeMillis();
        }
        eng.saveSoon(true);
        Prefs.get(ctx).put("quick_dirty", true);
        quick(ctx, true, null);
    }

    /** 本地常用语转成 [[code, text], ...]。 */
    static JSONArray localQuick(Engine eng) {
        // Copies under the lock so the snapshot stays consistent. Its toString is what quick
        // compares to detect edits made during a round.
        JSONArray a = new JSONArray();
        synchronized (eng.ud) {
            for (Map.Entry<String, String> e : eng.ud.quick.entrySet())
                a.put(new JSONArray().put(e.getKey()).put(e.getValue()));
        }
        return a;
    }

    /** 用 [[code, text], ...] 整体替换本地常用语;编码只留小写字母,空的或重复的重新分配。 */
    static void applyQuick(Engine eng, JSONArray arr) {
        if (arr == null) return;
        synchronized (eng.ud) {
            eng.ud.quick.clear();
            // Positions beyond MAX_QUICK are ignored. For example, a 2,500-item list only ever
            // reads items 0 to 1999.
            for (int i = 0; i < arr.length() && i < MAX_QUICK; i++) {
                JSONArray kv = arr.optJSONArray(i);
                if (kv == null) continue;
                // Lowercases the code and keeps only a to z, so Dy-1b becomes dyb.
                String name = kv.optString(0, "").toLowerCase().replaceAll("[^a-z]", "");
                String word = kv.optString(1, "");
                if (word.trim().isEmpty()) continue;
                // Blank texts are dropped. An empty or already used code gets the next free dy
                // code, so the first occurrence of a code keeps it.
                if (name.isEmpty() || eng.ud.quick.containsKey(name)) name = autoCode(eng.ud.quick.keySet());
                eng.ud.quick.put(name, word);
            }
            eng.ud.changedAt = System.currentTimeMillis();
        }
        eng.saveSoon(true);
    }

    /** 拉取账号信息(皮肤、会员、余额、AI 次数、邮箱)存进 Prefs。{@code force} 手动;否则距上次 ≥3h 才拉。 */
    public static void me(Context ctx, boolean force, Done done) {
        Prefs p = Prefs.get(ctx);
        // Without force, runs at most once per 3 hours from me_at. me_at is written only on
        // success, so a failure retries on the next call.
        if (!force && System.currentTimeMillis() - p.sp.getLong("me_at", 0) < 3 * 3600_000L) return;
        new Thread(() -> {
            try {
                Api api = Api.get(ctx);
                if (!api.loggedIn()) {
                    // Only membership and owned skins are cleared. Balance, AI count and email
                    // keep their stored values.
                    p.sp.edit().putBoolean("vip", false).remove("owned_skins").apply();
                    if (done != null) done.done(null);
                    return;
                }
                JSONObject me = api.call("me", null, true);
                HashSet<String> skins = new HashSet<>();
                JSONArray arr = me.optJSONArray("skins");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) skins.add(arr.optString(i));
                }
                JSONObject vip = me.optJSONObject("vip");
                // All fields go in one editor commit. Missing parts become false, empty, 0 or an
                // empty skin set.
                p.sp.edit().putStringSet("owned_skins", skins)
                    .putBoolean("vip", vip != null && vip.optBoolean("active"))
                    .putString("vip_until", vip == null ? "" : vip.optString("until", ""))
                    .putFloat("balance", (float) me.optDouble("balance", 0.0))
                    .putInt("ai_left", me.optJSONObject("ai") != null ? me.optJSONObject("ai").optInt("left", 0) : 0)
                    .putLong("me_at", System.currentTimeMillis())
                    .putString("email", me.optJSONObject("user") != null ? me.optJSONObject("user").optString("email", "") : "")
                    .apply();
                // Reports ok on success, and null when logged out or on any error.
                if (done != null) done.done("ok");
            } catch (Exception e) {
                if (done != null) done.done(null);
            }
        }, "mile-me").start();
    }
}

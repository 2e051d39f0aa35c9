/*
 * Fetches up to three short cloud continuations for the text before the cursor and delivers them
 * to the Host on the main looper. request answers from the cache when it can, and otherwise queues
 * a call on the shared single-thread executor. The want field lets a queued job skip itself once a
 * newer request has replaced it. Errors set a backoff time or mark today as out of quota, and
 * usable() refuses requests until that clears.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 下一段云候选获取（mile-cloud mode:"next"）：异步、带缓存、失败退避。
 * 配额相关 UI 通过 Host 回调处理。独立 single-thread executor，
 * want 标记实现“只关心最新请求”的可取消语义。
 */
final class AiNext {
    interface Host {
        void aiItems(int markerWant, List<String> items);
        void aiQuota();
        Context ctx();
    }

    final Host host;
    AiNext(Host host) { this.host = host; }

    static final ExecutorService EX = Executors.newSingleThreadExecutor();
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Access order is on, so each get refreshes an entry and the one used least recently is
     * dropped past 300. The executor thread writes to it, so every access locks on the map.
     */
    final LinkedHashMap<String, List<String>> cache = new LinkedHashMap<String, List<String>>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) { return size() > 300; }
    };
    volatile int want = -1;
    volatile long backoffUntil = 0;
    volatile String quotaDay = "";

    static String today() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }

    boolean usable() {
        return System.currentTimeMillis() >= backoffUntil
                && !quotaDay.equals(today())
                && Api.get(host.ctx()).loggedIn();
    }

    void request(int marker, String before) {
        if (before == null || before.trim().length() < 2) return;
        if (!usable()) return;
        // Only the last 24 characters are sent and used as the cache key; a 30-character input
        // keeps characters 6 to 29.
        if (before.length() > 24) before = before.substring(before.length() - 24);
        final String ctx = before;
        List<String> hit;
        synchronized (cache) { hit = cache.get(ctx); }
        // A cache hit calls the Host right away on the caller's thread, not through the handler.
        if (hit != null) { host.aiItems(marker, hit); return; }
        this.want = marker;
        EX.execute(() -> {
            // This only skips jobs still waiting in the queue; a job already running still posts
            // its result.
            if (this.want != marker) return;
            List<String> items = new ArrayList<>();
            try {
                JSONObject req = new JSONObject().put("mode", "next").put("ctx", ctx);
                JSONObject out = Api.get(host.ctx()).callFn("mile-cloud", req, 2500, 4500);
                JSONArray arr = out.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length() && items.size() < 3; i++) {
                        String s = arr.optString(i, "").trim();
                        if (!s.isEmpty() && s.length() <= 16) items.add(s);
                    }
                }
                // Empty lists are cached too, so that context is not requested again while it
                // stays in the cache.
                synchronized (cache) { cache.put(ctx, items); }
                Log.i("MileAi", "next " + items.size() + " " + out.optInt("ms") + "ms " + out.optString("m"));
                h.post(() -> host.aiItems(marker, items));
            } catch (Api.ApiError e) {
                Log.w("MileAi", "err " + e.status);
                if (e.status == 402) { quotaDay = today(); h.post(host::aiQuota); }
                else backoffUntil = System.currentTimeMillis() + (e.status == 401 ? 600_000 : 20_000);
            } catch (Throwable t) {
                Log.w("MileAi", "fail " + t);
                backoffUntil = System.currentTimeMillis() + 20_000;
            }
        });
    }
}

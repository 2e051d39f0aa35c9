/*
 * Fetches a JSON version configuration on a background daemon thread and decides whether the
 * installed build is below the minimum required by the "apps" entry whose id is "mile". That
 * entry's minVersionCode is compared with the package's own version code, a download link is taken
 * from "apk" or else "web", and the flag is stored under "force_update_needed" in the
 * "mile_settings" preferences. A non-200 response, a missing entry or any exception yields
 * CheckResult(false, null, null) without writing to the preferences. onResult runs on the worker
 * thread, so callers must switch threads before touching views.
 */
package com.jalrevo.ime

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 弥勒输入法 · 强制版本检查
 *
 * 向服务端拉取 mile 的最新版本配置；
 * 若当前 versionCode 低于 minVersionCode，则 outdated=true，
 * 并把结果写入本地 prefs（force_update_needed）。
 */
object VersionGate {

    /**
     * outdated is true only when the server's minimum exceeds the installed code. url and notes
     * are null when the fields are empty or the check fails.
     */
    data class CheckResult(
        val outdated: Boolean,
        val url: String?,
        val notes: String?
    )

    fun checkAsync(context: Context, onResult: (CheckResult) -> Unit) {
        /**
         * The daemon flag keeps this thread from holding the process open.
         */
        Thread {
            val r = try {
                val url = URL("https://updates.example/api/app-version")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                val code = conn.responseCode
                // If reading the body fails, text becomes "". For a 200 response, that empty text
                // makes JSONObject throw, and the outer catch then reports the app as not
                // outdated.
                val text = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) { "" }
                conn.disconnect()
                if (code != HttpURLConnection.HTTP_OK) {
                    CheckResult(false, null, null)
                } else {
                    val arr = JSONObject(text).optJSONArray("apps")
                    // A missing "apps" array gives the empty range 0 until 0, so mile is null.
                    val mile = (0 until (arr?.length() ?: 0))
                        .mapNotNull { arr?.optJSONObject(it) }
                        .firstOrNull { it.optString("id") == "mile" }
                    if (mile == null) {
                        CheckResult(false, null, null)
                    } else {
                        // A missing minVersionCode defaults to 0, so outdated is false. For
                        // example, min 12 against an installed 10 gives true.
                        val minCode = mile.optInt("minVersionCode", 0)
                        val current = try {
                            val pi: PackageInfo = context.packageManager
                                .getPackageInfo(context.packageName, 0)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                pi.longVersionCode.toInt()
                            else @Suppress("DEPRECATION") pi.versionCode
                        } catch (e: Exception) { 0 }
                        val outdated = minCode > current
                        // Prefers "apk", falls back to "web", and becomes null when both are
                        // empty.
                        val durl = mile.optString("apk")
                            .ifEmpty { mile.optString("web").ifEmpty { null } }
                        val notes = mile.optString("note").ifEmpty { null }
                        // 同步一份到本地 prefs。
                        try {
                            context.getSharedPreferences("mile_settings", Context.MODE_PRIVATE)
                                .edit().putBoolean("force_update_needed", outdated).apply()
                        } catch (e: Exception) {}
                        CheckResult(outdated, durl, notes)
                    }
                }
            } catch (e: Exception) {
                CheckResult(false, null, null)
            }
            onResult(r)
        }.apply { isDaemon = true }.start()
    }
}

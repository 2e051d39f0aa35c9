/*
 * Keeps one process-wide store of keyboard themes. It merges a bundled asset catalog with theme
 * folders under the app's files/skins directory, decides which theme the user may use, and loads
 * parsed Theme objects through a per-id cache. Folders come from the custom editor (ids starting
 * with my-) or from HTTP downloads, and saveCustom, delete and download each end by dropping that
 * id's cache entry so the next load rereads from disk. current() relies on owned(), which rebuilds
 * the whole list() on each call, and on the public trial fields that callers set.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves and loads themes: bundled, downloaded, and user-custom. */
public final class ThemeStore {
    /**
     * Built from the application context, so the single instance holds no shorter-lived Context.
     */
    private static ThemeStore inst;
    public static synchronized ThemeStore get(Context c) {
        if (inst == null) inst = new ThemeStore(c.getApplicationContext());
        return inst;
    }

    /**
     * Catalog entry filled by info(); list() sets builtin or custom afterwards, depending on where
     * the entry came from.
     */
    public static final class Info {
        public String id, name, tag = "", preview, price = "0";
        public double p;
        public boolean premium, dark, custom, builtin;
    }

    final Context ctx;
    final File dir;                       // downloaded skins
    /**
     * Filled only by load() and emptied per id by invalidate(); a failed load for an id other than
     * baijin is not stored under that id.
     */
    final HashMap<String, Theme> cache = new HashMap<>();

    private ThemeStore(Context c) {
        ctx = c;
        dir = new File(c.getFilesDir(), "skins");
        dir.mkdirs();
    }

    /** Bundled catalog + downloaded + custom. */
    public List<Info> list() {
        List<Info> out = new ArrayList<>();
        // Any failure reading or parsing the asset catalog is swallowed, and the list then holds
        // only folder themes.
        try (InputStream in = ctx.getAssets().open("skins/index.json")) {
            JSONArray a = new JSONArray(Api.read(in));
            for (int i = 0; i < a.length(); i++) {
                Info f = info(a.getJSONObject(i));
                f.builtin = true;
                out.add(f);
            }
        } catch (Exception ignored) {}

        File[] ds = dir.listFiles();
        if (ds != null) {
            // Newest-modified folders come first.
            Arrays.sort(ds, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File sub : ds) {
                File themeFile = new File(sub, "theme.json");
                if (!themeFile.exists()) continue;
                boolean dup = false;
                // A bundled id beats a downloaded folder with the same name.
                for (Info f : out) if (f.id.equals(sub.getName())) dup = true;
                if (dup) continue;
                try {
                    Info f = info(new JSONObject(readFile(themeFile)));
                    f.id = sub.getName();
                    f.custom = sub.getName().startsWith("my-");
                    // Custom themes are inserted at index 0 one by one, so after the newest-first
                    // sort they end up at the top in oldest-first order; others are appended after
                    // the bundled ones.
                    out.add(f.custom ? 0 : out.size(), f);
                } catch (Exception ignored) {}
            }
        }
        return out;
    }

    static Info info(JSONObject o) {
        Info f = new Info();
        f.id = o.optString("id");
        f.name = o.optString("name", f.id);
        f.p = o.optDouble("price", 0);
        f.premium = f.p > 0;
        // A whole price prints without decimals, so 3.0 gives "3" and 2.5 gives "2.5".
        f.price = f.p == (long) f.p ? String.valueOf((long) f.p) : String.valueOf(f.p);
        f.tag = o.optString("tag", "");
        f.dark = o.optBoolean("dark", false);
        f.preview = o.optString("preview", "");
        return f;
    }

    /** Whether the user owns this theme: custom, free, VIP, or bought. */
    public boolean owned(String id) {
        // Editor themes are owned without any catalog lookup.
        if (id.startsWith("my-")) return true;
        // Premium means a price above zero; an id absent from every source falls through to false.
        for (Info f : list()) if (f.id.equals(id)) {
            if (!f.premium) return true;
            Prefs p = Prefs.get(ctx);
            if (p.sp.getBoolean("vip", false)) return true;
            return p.sp.getStringSet("owned_skins", Collections.emptySet()).contains(id);
        }
        return false;
    }

    /** Live theme, never a skin the user isn't entitled to unless within its trial; otherwise baijin. */
    public Theme current() {
        String id = Prefs.get(ctx).theme();
        // An unowned theme is still allowed while it is the trial id and the trial end time has
        // not passed.
        boolean ok = owned(id) || (id.equals(trialId) && System.currentTimeMillis() < trialUntil);
        return load(ok ? id : "baijin");
    }

    /** Trial session until (epoch ms); 0 = none. */
    public long trialUntil = 0L;
    public String trialId = null;

    public Theme load(String id) {
        Theme t = cache.get(id);
        if (t != null) return t;
        try {
            // A folder on disk takes precedence over an asset with the same id. Image paths
            // resolve against the folder or against the asset prefix.
            File d = new File(dir, id);
            if (new File(d, "theme.json").exists()) {
                t = Theme.fromJson(new JSONObject(readFile(new File(d, "theme.json"))), d, null, null);
            } else {
                try (InputStream in = ctx.getAssets().open("skins/" + id + "/theme.json")) {
                    t = Theme.fromJson(new JSONObject(Api.read(in)), null, ctx.getAssets(), "skins/" + id);
                }
            }
        } catch (Exception ignored) {}
        // Falls back to baijin; if baijin itself fails, an empty Theme is cached so the recursion
        // stops.
        if (t == null) {
            if (!id.equals("baijin")) return load("baijin");
            t = new Theme();
        }
        cache.put(id, t);
        return t;
    }

    public void invalidate(String id) { cache.remove(id); }

    // ---- custom-theme editor storage ----

    /**
     * Editor save: write theme.json, and a background image if one is included,
     * return the id. Always custom, never bundled or installed.
     */
    public String saveCustom(String themeJson, String bgData) throws Exception {
        JSONObject t = new JSONObject(themeJson);
        String id = t.optString("id", "");
        // Reuses the given id only if it starts with my- and child() resolves it directly under
        // skins; otherwise the id is built from base-36 milliseconds, for example 1000 gives "rs".
        if (!id.startsWith("my-") || child(id) == null) id = "my-" + Long.toString(System.currentTimeMillis(), 36);
        File d = new File(dir, id);
        d.mkdirs();
        if (bgData != null && bgData.startsWith("data:image/")) {
            // Decodes everything after the first comma of the data URL; with no comma, indexOf
            // gives -1 and the whole string is decoded.
            byte[] data = Base64.decode(bgData.substring(bgData.indexOf(',') + 1), Base64.DEFAULT);
            // Any image type other than png or webp is saved as jpg.
            String ext = bgData.startsWith("data:image/png") ? "png"
                       : bgData.startsWith("data:image/webp") ? "webp" : "jpg";
            try (FileOutputStream fos = new FileOutputStream(new File(d, "bg." + ext))) {
                fos.write(data);
            }
            JSONObject bg = t.optJSONObject("bg");
            if (bg == null) { bg = new JSONObject(); t.put("bg", bg); }
            // The theme's bg image points to the saved file by its bare name, relative to the
            // folder.
            bg.put("image", "bg." + ext);
        }
        t.put("id", id);
        // Price is forced to 0, so info() marks the theme as free.
        t.put("price", 0);
        try (FileOutputStream fos = new FileOutputStream(new File(d, "theme.json"))) {
            fos.write(t.toString().getBytes("UTF-8"));
        }
        invalidate(id);
        return id;
    }

    public boolean delete(String id) {
        // My themes can be deleted even if the folder isn't there yet.
        boolean mine = id.startsWith("my-");
        File d = child(id);
        if (d == null) return false;
        // Other ids need an existing folder. A my- id goes on even without one, and the deletes
        // below then find nothing.
        if (!mine && !d.exists()) return false;
        File[] fs = d.listFiles();
        // Only direct entries are removed before the folder itself.
        if (fs != null) for (File f : fs) f.delete();
        d.delete();
        invalidate(id);
        return true;
    }

    // ---- network ----

    /** Download theme.json + its images from a base URL. */
    public void download(String id, String baseUrl) throws Exception {
        // 2 to 40 lowercase letters, digits, underscores or hyphens, so the id stays one path
        // segment.
        if (!id.matches("[a-z0-9_-]{2,40}")) throw new IOException("bad id");
        // Everything is staged in id.tmp and moved to the final name only at the end; theme.json
        // is written after the images.
        File d = new File(dir, id + ".tmp");
        d.mkdirs();
        String tj = get(baseUrl + "/theme.json");
        JSONObject t = new JSONObject(tj);
        // Fetch referenced images.
        List<String> files = new ArrayList<>();
        JSONObject bg = t.optJSONObject("bg");
        if (bg != null && !bg.optString("image").isEmpty()) files.add(bg.optString("image"));
        JSONObject deco = t.optJSONObject("deco");
        if (deco != null && !deco.optString("image").isEmpty()) files.add(deco.optString("image"));
        for (String fn : files) {
            // Image names containing a slash or .. are skipped rather than fetched.
            if (fn.contains("/") || fn.contains("..")) continue;
            getFile(baseUrl + "/" + fn, new File(d, fn));
        }
        try (FileOutputStream fos = new FileOutputStream(new File(d, "theme.json"))) {
            fos.write(tj.getBytes("UTF-8"));
        }
        File de = new File(dir, id);
        // The old folder is removed first, so the rename has a free target.
        if (de.exists()) delete(id);
        if (!d.renameTo(de)) throw new IOException("rename");
        invalidate(id);
    }

    static String get(String u) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // Any status other than 200 throws, carrying the code in the message.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http " + c.getResponseCode());
        return Api.read(c.getInputStream());
    }

    static void getFile(String u, File out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("http " + c.getResponseCode());
        try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
            byte[] b = new byte[16384];
            int n; long total = 0;
            // Loops while read returns bytes; it returns -1 at end of stream.
            while ((n = in.read(b)) > 0) {
                fos.write(b, 0, n);
                total += n;
                // Stops above 6,000,000 bytes; the bytes written so far remain in the file.
                if (total > 6_000_000) throw new IOException("too big");
            }
        }
    }

    /** The folder for this id directly under the skins dir, or null if the id resolves elsewhere. */
    private File child(String id) {
        File f = new File(dir, id);
        try {
            // Compares canonical paths: "../x" or "a/b" resolve to a parent other than skins and
            // give null.
            File parent = f.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    static String readFile(File f) throws IOException {
        // Reads the whole file through Api.read and closes the stream.
        try (InputStream in = new FileInputStream(f)) { return Api.read(in); }
    }
}

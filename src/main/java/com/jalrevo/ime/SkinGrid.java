/*
 * Draws a vertically scrollable grid of skin cards above a fixed bottom action bar, and reports
 * taps to a Listener. set() takes the skin list, current id and panel theme, caches which skins
 * are owned, and lays the cards out in content coordinates. Touch events go through a
 * GestureDetector: down marks the pressed card, scroll and fling move scrollY within 0..maxS(), a
 * tap goes to click() and a long press goes to onSkinLong. onDraw fetches each visible card's
 * colors and preview through liteOf(), which parses the skin once and caches the result, then
 * paints the cards and the bar.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 皮肤宫格：多列皮肤卡片 + 底部操作条（返回 / 自己做皮肤 / 皮肤商城）
 */
public final class SkinGrid extends View {

    /**
     * click() and onLongPress call these only when ls is non-null, so with no listener taps do
     * nothing.
     */
    public interface Listener {
        void onSkin(ThemeStore.Info info);

        void onSkinLong(ThemeStore.Info info);

        void onMake();

        void onStore();

        void onBack();
    }

    Listener ls;
    List<ThemeStore.Info> items = new ArrayList<>();
    String cur = "";
    Theme theme;

    /**
     * Filled only by liteOf and never cleared here, so each id is parsed at most once for the life
     * of this view, including ids whose parse failed.
     */
    final HashMap<String, Theme> lite = new HashMap<>(); // id → 轻量 Theme（仅配色）
    /**
     * A key exists only when a preview bitmap actually loaded; a missing key makes onDraw paint
     * the mini keyboard instead.
     */
    final HashMap<String, Bitmap> thumbs = new HashMap<>(); // id → 预览图
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Index-aligned with items, in content coordinates before scrolling is applied.
     */
    final ArrayList<RectF> boxes = new ArrayList<>();
    float scrollY = 0f;
    float contentH;
    /**
     * Index of the card under the finger, or -1; onDraw darkens that card.
     */
    int pressed = -1;
    final OverScroller scroller;
    final GestureDetector gestureDetector;
    final float dp;

    public SkinGrid(Context c) {
        super(c);
        dp = getResources().getDisplayMetrics().density;
        scroller = new OverScroller(c);
        gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a new touch catches the content; returning true lets
                // the detector keep receiving the gesture.
                scroller.forceFinished(true);
                pressed = hit(e.getX(), e.getY());
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                pressed = -1;
                // dy is positive when the finger moves up, which scrolls the content further down;
                // the result is clamped to 0..maxS().
                scrollY = Math.max(0, Math.min(scrollY + dy, maxS()));
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated because a downward finger fling should reduce scrollY;
                // computeScroll then copies the animated position.
                scroller.fling(0, (int) scrollY, 0, (int) -vy, 0, 0, 0, (int) maxS());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                pressed = -1;
                invalidate();
                click(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int h = hit(e.getX(), e.getY());
                // hit() returns -1 inside the bar, so a long press there does nothing.
                if (h >= 0 && ls != null) ls.onSkinLong(items.get(h));
            }
        });
    }

    /**
     * At density 3 the bar is 120 px.
     */
    float barH() { return 40f * dp; }

    float maxS() {
        // The visible card area excludes the bar; e.g. contentH 1000, height 600 and bar 120 give
        // a limit of 520.
        return Math.max(0, contentH - (getHeight() - barH()));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = gestureDetector.onTouchEvent(e);
        // A long press leaves pressed set, so the highlight is cleared when the finger lifts.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            pressed = -1;
            invalidate();
        }
        return handled;
    }

    final HashSet<String> ownedSet = new HashSet<>();

    public void set(List<ThemeStore.Info> items, String cur, Theme t) {
        this.items = items;
        this.cur = cur;
        this.theme = t;
        // Ownership is read once per set() call, so a purchase shows in the tags only after set()
        // is called again.
        ownedSet.clear();
        com.jalrevo.ime.ThemeStore store = com.jalrevo.ime.ThemeStore.get(getContext());
        for (ThemeStore.Info it : items)
            if (store.owned(it.id)) ownedSet.add(it.id);
        // The item count changes the row count and contentH, so the boxes must be rebuilt.
        layoutBoxes();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        layoutBoxes();
    }

    void layoutBoxes() {
        boxes.clear();
        int w = getWidth();
        // Before the first layout the width is 0 and no boxes exist; onSizeChanged rebuilds them
        // once a size is known.
        if (w == 0) return;
        int cols = w > 700 * dp ? 5 : 3;
        float pad = 8 * dp;
        float cellW = (w - pad * 2) / cols;
        // Example at 1080 px wide with density 3: 1080 is below 2100, so 3 columns; pad 24, cellW
        // (1080-48)/3 = 344, cellH 344*0.62+72 ≈ 285.3.
        float cellH = cellW * 0.62f + 24 * dp; // 卡片高
        for (int i = 0; i < items.size(); i++) {
            int r = i / cols, c = i % cols;
            float x = pad + c * cellW, y = pad + r * cellH;
            boxes.add(new RectF(x, y, x + cellW, y + cellH));
        }
        // Rows use ceiling division, e.g. 7 items in 3 columns give (7+2)/3 = 3 rows.
        contentH = pad + (items.size() + cols - 1) / cols * cellH + pad;
        // Pulls scrollY back in range when the content shrinks.
        scrollY = Math.min(scrollY, maxS());
    }

    int hit(float x, float y) {
        if (y > getHeight() - barH()) return -1;
        // Converts the view y into content coordinates to match the boxes.
        float cy = y + scrollY;
        for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).contains(x, cy)) return i;
        return -1;
    }

    void click(float x, float y) {
        if (ls == null) return;
        if (y > getHeight() - barH()) {
            // The bar is split by x: under 60dp is back, the right half is the store, and the rest
            // is make.
            if (x < 60 * dp) ls.onBack();
            else if (x > getWidth() / 2f) ls.onStore();
            else ls.onMake();
            return;
        }
        int h = hit(x, y);
        if (h >= 0) ls.onSkin(items.get(h));
    }

    // ======== 绘制 ========

    Theme liteOf(ThemeStore.Info it) {
        // The skin's folder under the files directory is preferred; when theme.json is absent
        // there, the bundled asset copy is read.
        Theme have = lite.get(it.id);
        if (have != null) return have;
        Theme tt = null;
        try {
            File dir = new File(new File(getContext().getFilesDir(), "skins"), it.id);
            JSONObject j = null;
            if (new File(dir, "theme.json").exists()) {
                j = new JSONObject(ThemeStore.readFile(new File(dir, "theme.json")));
            } else {
                try (InputStream is = getContext().getAssets().open("skins/" + it.id + "/theme.json")) {
                    j = new JSONObject(Api.read(is));
                }
            }
            // The theme is built from a stripped copy, while the preview lookup below still uses
            // the original j with its bg.image.
            tt = Theme.fromJson(stripImages(j), null, null, null);
            // 预览图
            String prev = j.optString("preview", "");
            if (prev.isEmpty() && j.optJSONObject("bg") != null)
                prev = j.optJSONObject("bg").optString("image", "");
            if (!prev.isEmpty()) {
                // The image comes from the skin folder when the file exists there, otherwise from
                // the assets under the same skin id.
                Bitmap b = (new File(dir, prev).exists()) ? Theme.loadBmp(dir, null, null, prev, 300)
                        : Theme.loadBmp(null, getContext().getAssets(), "skins/" + it.id, prev, 300);
                if (b != null) thumbs.put(it.id, b);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or bad JSON, yields a default Theme; it is
            // cached below, so the load is not retried.
            tt = new Theme();
        }
        lite.put(it.id, tt);
        return tt;
    }

    /** 生成轻量Theme用（不需要背景层图片） */
    static JSONObject stripImages(JSONObject j) {
        try {
            // Round-tripping through a string makes a separate copy, so removing keys leaves the
            // caller's object intact; if that fails the original is returned.
            JSONObject c = new JSONObject(j.toString());
            JSONObject bg = c.optJSONObject("bg");
            if (bg != null) bg.remove("image");
            c.remove("deco");
            return c;
        } catch (Exception e) { return j; }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until set() supplies a theme.
        if (theme == null) return;
        float w = getWidth(), h = getHeight();

        paint.setColor(theme.panelBg);
        canvas.drawRect(0, 0, w, h, paint);

        canvas.save();
        // Clipping out the bar lets cards scroll under it; the translate makes drawing use the
        // same content coordinates as boxes.
        canvas.clipRect(0, 0, w, h - barH());
        canvas.translate(0, -scrollY);

        for (int i = 0; i < boxes.size(); i++) {
            RectF box = boxes.get(i);
            // Skips cards that lie entirely outside the scrolled window.
            if (box.bottom < scrollY || box.top > scrollY + h) continue; // 剔除屏外
            ThemeStore.Info it = items.get(i);
            Theme lt = liteOf(it);

            // ---- 缩略图区（卡片上大头）----
            RectF thumb = new RectF(box.left + 5 * dp, box.top + 4 * dp,
                    box.right - 5 * dp, box.bottom - 22 * dp);
            canvas.save();
            Path cp = new Path();
            cp.addRoundRect(thumb, 10 * dp, 10 * dp, Path.Direction.CW);
            canvas.clipPath(cp);
            // 底色梯度
            paint.setShader(new LinearGradient(thumb.left, thumb.top, thumb.left, thumb.bottom,
                    lt.bg1, lt.bg2, Shader.TileMode.CLAMP));
            canvas.drawRect(thumb, paint);
            paint.setShader(null);

            Bitmap bm = thumbs.get(it.id);
            if (bm != null) {
                // 按比例铺满缩略区
                float sc = Math.max(thumb.width() / bm.getWidth(), thumb.height() / bm.getHeight());
                float dw = bm.getWidth() * sc, dh = bm.getHeight() * sc;
                RectF dst = new RectF(thumb.centerX() - dw / 2, thumb.centerY() - dh / 2,
                        thumb.centerX() + dw / 2, thumb.centerY() + dh / 2);
                canvas.drawBitmap(bm, null, dst, paint);
            }
            // 带配色按键方块的迷你键盘模拟（无预览图或自制皮肤时）
            if (bm == null || it.custom) {
                // Draws 2 rows of 4 keys; the last key of the second row uses the enter color.
                float kw = thumb.width() / 5.4f, kh = thumb.height() / 4.2f;
                for (int r = 0; r < 2; r++) {
                    for (int c = 0; c < 4; c++) {
                        float kx = thumb.left + kw * 0.35f + c * kw * 1.25f;
                        float ky = thumb.top + thumb.height() * 0.32f + r * kh * 1.3f;
                        RectF kr = new RectF(kx, ky, kx + kw, ky + kh);
                        boolean accent = (c == 3 && r == 1);
                        paint.setColor(accent ? lt.enterBg1 : lt.keyBg1);
                        // setColor also sets alpha, so alpha is applied after it and reset to 255
                        // for the next shapes drawn with the shared paint; the floor of 0.35 keeps
                        // keys visible.
                        paint.setAlpha((int) (255 * Math.max(0.35f, lt.keyAlpha)));
                        canvas.drawRoundRect(kr, 4 * dp, 4 * dp, paint);
                        paint.setAlpha(255);
                    }
                }
            }
            // Drops the rounded clip so the outline and tag can draw at the card's edge.
            canvas.restore();

            // ---- 选中描边 ----
            if (it.id.equals(cur)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f * dp);
                paint.setColor(theme.accent);
                canvas.drawRoundRect(thumb, 10 * dp, 10 * dp, paint);
                // The paint is shared, so the fill style is restored for later shapes.
                paint.setStyle(Paint.Style.FILL);
            }
            if (i == pressed) {
                paint.setColor(0x22000000);
                canvas.drawRoundRect(thumb, 10 * dp, 10 * dp, paint);
            }

            // ---- 名称行 ----
            textPaint.setColor(theme.panelText);
            textPaint.setTextSize(12.5f * dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            String name = it.name;
            // Names longer than 7 chars are cut to their first 7.
            if (name.length() > 7) name = name.substring(0, 7);
            canvas.drawText(name, box.centerX(), box.bottom - 6 * dp, textPaint);

            // ---- 角标 ----
            String tag = null;
            // Tag precedence: custom, then premium (owned or price), then the skin's own tag.
            if (it.custom) tag = "自制";
            else if (it.premium) tag = ownedSet.contains(it.id) ? "已拥有" : ("✦" + it.price);
            else if (!it.tag.isEmpty()) tag = it.tag;
            if (tag != null) {
                textPaint.setTextSize(10.5f * dp);
                float tw = textPaint.measureText(tag) + 10 * dp;
                RectF tr = new RectF(thumb.right - tw - 4 * dp, thumb.top + 4 * dp,
                        thumb.right - 4 * dp, thumb.top + 20 * dp);
                // Unowned premium skins get a distinct badge color; every other badge uses the
                // dark one.
                paint.setColor(it.premium && !ownedSet.contains(it.id) ? 0xE6B8862B : 0xCC333333);
                canvas.drawRoundRect(tr, 8 * dp, 8 * dp, paint);
                textPaint.setColor(0xFFFFFFFF);
                canvas.drawText(tag, tr.centerX(), tr.bottom - 4.5f * dp, textPaint);
            }
        }
        canvas.restore();

        // ---- 底部操作条 ----
        float bt = h - barH();
        // A 1dp divider along the top of the bar.
        paint.setColor(theme.candDivider);
        canvas.drawRect(0, bt, w, bt + dp, paint);
        textPaint.setTextSize(14 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(theme.candHl);
        canvas.drawText("返回", 30 * dp, bt + 25 * dp, textPaint);
        textPaint.setColor(theme.panelText);
        canvas.drawText("✎ 自己做皮肤", w * 0.32f, bt + 25 * dp, textPaint);
        // 主按钮：皮肤商城
        paint.setColor(theme.accent);
        RectF mall = new RectF(w * 0.56f, bt + 6 * dp, w - 10 * dp, h - 6 * dp);
        canvas.drawRoundRect(mall, 14 * dp, 14 * dp, paint);
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText("✦ 皮肤商城 · 更多新皮肤", mall.centerX(), mall.centerY() + 5 * dp, textPaint);

        // Restores left alignment on the shared text paint after the centered text.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}

/*
 * Stacks four children in a FrameLayout: a top bar, a candidate bar below it, a key area below
 * that, and a full-height overlay above all of them, placed by top margins that setSizes computes.
 * onMeasure forces the view's height to the sum of the three section heights. onDraw paints the
 * theme background behind the children in layers: a gradient, an optional cover-scaled image, a
 * dim tint and a decoration bitmap. setTheme passes the theme on to the bars and the overlay, and
 * both setTheme and setSizes drop the cached gradient so the next draw rebuilds it. The overlay
 * draws a key preview bubble and a self-rescheduling particle animation.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;

/** 根视图：主题背景 + 装饰 + 顶栏 + 候选栏 + 按键区 + 覆盖层。 */
public final class ImeView extends FrameLayout {

    /**
     * One paint serves every background layer, so each layer puts its shader or alpha back once it
     * has drawn.
     */
    final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Cached gradient sized to the current view; null means onDraw rebuilds it from the current
     * width, height and theme.
     */
    Shader bgShader;

    /**
     * When false, the overlay skips the particle animation but still draws key previews.
     */
    public boolean effects = true;

    final float density = getResources().getDisplayMetrics().density;

    final CandBar bar;
    final TlBar tlBar;
    final FrameLayout body;
    final Overlay overlay;

    /**
     * Section heights in pixels; a top bar height of 0 hides the top bar.
     */
    int barH, bodyH, topBarH;
    Theme theme;

    public ImeView(Context context) {
        super(context);
        // FrameLayout skips its own onDraw by default, and the themed background would never be
        // painted without this.
        setWillNotDraw(false);
        bar = new CandBar(context);
        tlBar = new TlBar(context);
        body = new FrameLayout(context);
        overlay = new Overlay(context);
        // Order of addition is drawing order, so the overlay, added last, draws over the bars and
        // keys.
        addView(tlBar);
        addView(bar);
        addView(body);
        addView(overlay);
    }

    /** 保留当前顶栏高度，只改候选栏与按键区。 */
    public void setSizes(int barH, int bodyH) { setSizes(barH, topBarH, bodyH); }

    /**
     * The fields start at 0, so the layout-params check makes the first call apply even when every
     * size passed is 0.
     */
    public void setSizes(int barH, int topH, int bodyH) {
        if (this.barH == barH && this.bodyH == bodyH && this.topBarH == topH && bar.getLayoutParams() != null)
            return;
        this.barH = barH;
        this.bodyH = bodyH;
        this.topBarH = topH;
        // The height is kept at least 1 px so the params stay valid while the top bar is GONE.
        tlBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, topH)));
        tlBar.setVisibility(topH > 0 ? VISIBLE : GONE);
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, barH);
        blp.topMargin = topH;
        bar.setLayoutParams(blp);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, bodyH);
        // Example: topH 40 and barH 50 put the candidate bar at y 40 and the key area at y 90, and
        // the overlay spans 90 + bodyH.
        lp.topMargin = topH + barH;
        body.setLayoutParams(lp);
        overlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, topH + barH + bodyH));
        // The gradient endpoints depend on the view size, so it has to be rebuilt.
        bgShader = null;
        requestLayout();
        invalidate();
    }

    public void setTheme(Theme t) {
        this.theme = t;
        this.bgShader = null;
        bar.setTheme(t);
        tlBar.setTheme(t);
        overlay.setTheme(t);
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Width is measured as requested; height is always exactly the three sections stacked.
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(barH + topBarH + bodyH, MeasureSpec.EXACTLY));
    }

    @Override protected void onDraw(Canvas canvas) {
        Theme t = theme;
        if (t == null) return;
        int w = getWidth(), h = getHeight();

        if (bgShader == null) {
            double rad = Math.toRadians(t.bgAngle);
            // The gradient runs through the view's center along bgAngle degrees, ending at center
            // ± (cos·w/2, sin·h/2); with y pointing down, 90° goes from bg1 at (w/2, 0) to bg2 at
            // (w/2, h).
            float dx = (float) (Math.cos(rad) * w / 2.0), dy = (float) (Math.sin(rad) * h / 2.0);
            bgShader = new LinearGradient(w / 2f - dx, h / 2f - dy, w / 2f + dx, h / 2f + dy,
                    t.bg1, t.bg2, Shader.TileMode.CLAMP);
        }
        bgPaint.setShader(bgShader);
        canvas.drawRect(0, 0, w, h, bgPaint);
        bgPaint.setShader(null);

        if (t.bgImage != null) {
            Bitmap b = t.bgImage;
            // The larger scale ratio makes the image cover the whole view and is centered,
            // cropping any overflow; for a 1080×800 view and a 540×200 image, s = max(2, 4) = 4,
            // giving 2160×800 drawn from x −540.
            float s = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
            float sw = b.getWidth() * s, sh = b.getHeight() * s;
            RectF dst = new RectF((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
            // bgAlpha is a 0–1 fraction turned into a 0–255 paint alpha.
            bgPaint.setAlpha((int) (t.bgAlpha * 255));
            canvas.drawBitmap(b, null, dst, bgPaint);
            bgPaint.setAlpha(255);
        }

        // The dim tint is drawn only when its color has non-zero alpha; setColor also sets the
        // paint's alpha, so it is put back to 255 afterwards.
        if (Color.alpha(t.bgDim) > 0) {
            bgPaint.setColor(t.bgDim);
            canvas.drawRect(0, 0, w, h, bgPaint);
            bgPaint.setAlpha(255);
        }

        if (t.deco != null) {
            Bitmap b = t.deco;
            // decoW is a fraction of the view width and the height follows the bitmap's aspect
            // ratio; decoX places the center and decoY the top edge, both as fractions of the
            // view.
            float dw = t.decoW * w;
            float dh = dw * b.getHeight() / (float) b.getWidth();
            bgPaint.setAlpha((int) (t.decoAlpha * 255));
            RectF r = new RectF(w * t.decoX - dw / 2, h * t.decoY,
                    w * t.decoX + dw / 2, h * t.decoY + dh);
            canvas.drawBitmap(b, null, r, bgPaint);
            bgPaint.setAlpha(255);
        }
    }

    /** 覆盖层：按键预览气泡 + 粒子动画，位于所有子视图之上。 */
    public final class Overlay extends View implements KeyboardView.Popup {
        long last;
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String ptext;
        RectF popupRect;
        Theme theme;
        final Random rnd = new Random();
        /**
         * Parallel per-particle arrays, created lazily in drawParticles and indexed together.
         */
        float[] particleX, particleY, particlePhase, particleSpeed;

        Overlay(Context c) {
            super(c);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Nulling the positions makes the next frame scatter a new set of particles.
         */
        void setTheme(Theme t) { this.theme = t; particleX = null; invalidate(); }

        @Override public void show(Kb.Key key, RectF rect, String text) {
            // A bubble appears for letter, digit and text keys, and for any key whose shown text
            // differs from its label; for anything else an open bubble is closed.
            if (key.type == Kb.T_LETTER || key.type == Kb.T_DIGIT
                    || key.type == Kb.T_TEXT || !text.equals(key.label)) {
                popupRect = new RectF(rect);
                // The offset equals the key area's top margin, so a rect relative to the key area
                // lands at the same spot on the overlay, which starts at the top of this view.
                popupRect.offset(0, topBarH + barH);
                ptext = text;
                invalidate();
            } else hide();
        }
        /**
         * Redraws only when a bubble is actually showing.
         */
        @Override public void hide() { if (ptext != null) { ptext = null; invalidate(); } }

        @Override protected void onDraw(Canvas c) {
            Theme t = theme;
            if (t == null) return;

            if (effects && t.particleCount > 0) drawParticles(c);

            if (ptext != null && popupRect != null) {
                // Example at density 2 with a 100×120 key: width max(125, 92) = 125 and height
                // 162, and the bubble's bottom overlaps the key's top by 18 px; it is then clamped
                // to the top edge and kept 2dp inside both sides.
                float pw = Math.max(popupRect.width() * 1.25f, 46 * density);
                float ph = popupRect.height() * 1.35f;
                float cx = popupRect.centerX();
                float top = popupRect.top - ph + popupRect.height() * 0.15f;
                if (top < 0) top = 0;
                RectF bg = new RectF(cx - pw / 2, top, cx + pw / 2, top + ph);
                if (bg.left < 2 * density) bg.offset((2 * density) - bg.left, 0);
                if (bg.right > getWidth() - 2 * density) bg.offset((getWidth() - 2 * density) - bg.right, 0);
                // A translucent black copy shifted 2dp down acts as a shadow, then come the fill
                // and a 1dp accent outline.
                fillPaint.setColor(0x33000000);
                c.drawRoundRect(bg.left, bg.top + 2 * density, bg.right, bg.bottom + 2 * density,
                        12 * density, 12 * density, fillPaint);
                fillPaint.setColor(t.popupBg);
                c.drawRoundRect(bg, 12 * density, 12 * density, fillPaint);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(density);
                fillPaint.setColor(t.accent);
                c.drawRoundRect(bg, 12 * density, 12 * density, fillPaint);
                // The style goes back to FILL because particles share this paint.
                fillPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(t.popupText);
                textPaint.setTextSize(Math.min(30 * density, ph * 0.5f));
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Subtracting half of ascent+descent centers the glyphs vertically on the bubble's
                // middle.
                c.drawText(ptext, bg.centerX(), bg.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }

        void drawParticles(Canvas c) {
            int n = theme.particleCount;
            final int w = getWidth(), h = getHeight();
            // Before layout the width is 0, and this returns without scheduling another frame.
            if (w == 0) return;
            if (particleX == null || particleX.length != n) {
                particleX = new float[n];
                particleY = new float[n];
                particlePhase = new float[n];
                particleSpeed = new float[n];
                for (int i = 0; i < n; i++) {
                    particleX[i] = rnd.nextFloat() * w;
                    particleY[i] = rnd.nextFloat() * h;
                    particlePhase[i] = rnd.nextFloat() * 6.28f;
                    // Phases fall in 0–2π and speeds in 0.6–2.2, and faster particles are drawn
                    // larger.
                    particleSpeed[i] = 0.6f + rnd.nextFloat() * 1.6f;
                }
            }
            // Seconds elapsed, taken modulo 100 seconds.
            final float t = (System.currentTimeMillis() % 100000) / 1000f;
            for (int i = 0; i < n; i++) {
                // tw swings between 0 and 1, so alpha runs from 40 to 220 and size from 60% to
                // 100% of its base.
                float tw = (float) (0.5 + 0.5 * Math.sin(t * (0.8 + particleSpeed[i] * 0.5) + particlePhase[i]));
                fillPaint.setColor(theme.particleColor);
                fillPaint.setAlpha((int) (40 + 180 * tw));
                float sz = (1.1f + particleSpeed[i]) * density * (0.6f + tw * 0.4f);
                // "hearts" draws hearts and any other value draws stars; only "snow" moves
                // particles, dropping them 0.35·speed dp per frame and wrapping to y −5 at a fresh
                // random x once they pass the bottom.
                if (theme.particles.equals("hearts")) drawHeart(c, particleX[i], particleY[i], sz * 1.6f);
                else drawStar(c, particleX[i], particleY[i], sz * 2.2f);
                if (theme.particles.equals("snow")) {
                    particleY[i] += particleSpeed[i] * 0.35f * density;
                    if (particleY[i] > h) { particleY[i] = -5; particleX[i] = rnd.nextFloat() * w; }
                }
            }
            fillPaint.setAlpha(255);
            // Asks for another frame in 50 ms, and each redraw calls this again, which keeps the
            // animation running.
            postInvalidateDelayed(50);
        }

        /**
         * One path is reused by both shapes and reset before each one.
         */
        final Path starPath = new Path();

        /**
         * Four-pointed star: tips at distance r on the axes, inner corners at 0.22·r on the
         * diagonals.
         */
        void drawStar(Canvas c, float cx, float cy, float r) {
            starPath.reset();
            float r2 = r * 0.22f;
            starPath.moveTo(cx, cy - r);
            starPath.lineTo(cx + r2, cy - r2);
            starPath.lineTo(cx + r, cy);
            starPath.lineTo(cx + r2, cy + r2);
            starPath.lineTo(cx, cy + r);
            starPath.lineTo(cx - r2, cy + r2);
            starPath.lineTo(cx - r, cy);
            starPath.lineTo(cx - r2, cy - r2);
            starPath.close();
            c.drawPath(starPath, fillPaint);
        }

        /**
         * Two mirrored cubic curves run from the bottom point at cy + 0.9r up to the notch at cy −
         * 0.35r.
         */
        void drawHeart(Canvas c, float cx, float cy, float r) {
            starPath.reset();
            starPath.moveTo(cx, cy + r * 0.9f);
            starPath.cubicTo(cx - r * 1.4f, cy - r * 0.1f, cx - r * 0.6f, cy - r * 1.1f,
                    cx, cy - r * 0.35f);
            starPath.cubicTo(cx + r * 0.6f, cy - r * 1.1f, cx + r * 1.4f, cy - r * 0.1f,
                    cx, cy + r * 0.9f);
            starPath.close();
            c.drawPath(starPath, fillPaint);
        }
    }
}

/*
 * Draws a keyboard layout as rounded, gradient-filled keys and turns pointer events into key,
 * text, cursor and delete callbacks. set or a size change lays the keys out by writing each key's
 * rectangle and row, and onDraw then paints every key from the current Theme, recolouring keys
 * held by a tracked touch. Each pointer id maps to a Touch record in touches. A delayed task
 * posted on the main-thread handler turns a held key into a long press, while moves switch space
 * into cursor stepping, backspace into a delete swipe, and hinted keys into swipe-up hint input.
 * On release the key fires unless one of those gestures already consumed it.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.List;

/** Custom-drawn keyboard: rounded keys, themed gradients, font scaling,
 *  multi-touch, long-press / swipe hint input, swipe-to-move-cursor,
 *  del-swipe, and key preview popup. */
public final class KeyboardView extends View {

    /**
     * Every call site checks ls for null, so a missing listener just drops events; onCursor always
     * receives +1 or -1, once per step.
     */
    public interface Listener {
        void onKey(Kb.Key key);
        void onText(String text);          // hint input
        void onCursor(int dir);
        void onSpaceLong();
        void onDelSwipe();                 // swipe-left on backspace
        void onPress(Kb.Key key);
    }
    /**
     * show gets the key, its rectangle and the text to preview; hide is called on every pointer
     * release or cancel, even while other fingers stay down.
     */
    public interface Popup { void show(Kb.Key key, RectF anchor, String text); void hide(); }

    Listener ls;
    Popup popup;
    /**
     * Any value above zero uppercases letter labels and gives the shift key the enter colours;
     * only 2 draws the shift arrow filled.
     */
    public int shift = 0;                  // 0 off, 1 once, 2 caps
    /**
     * While null, the enter key draws the return-arrow glyph; otherwise this text is drawn on it.
     */
    public String enterLabel = null;
    /**
     * Read only by drawLabel for the SEP key on the "py26" layout.
     */
    public boolean composing = false;

    Kb.Layout layout;
    Theme th;
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint hintP = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Gradient cache keyed by colour role plus the key's integer top, so keys in one row with the
     * same role share one shader. The colours are not part of the key, so set, setTheme and
     * onSizeChanged all clear it.
     */
    final HashMap<String, Shader> shaders = new HashMap<>();
    final float dp;
    /**
     * Scratch path reused by drawIcon, which resets it on every call.
     */
    final Path path = new Path();

    /**
     * Per-pointer gesture state. longDone marks that something already acted on the touch, so
     * release must not fire the key; swipeUp, delSwipe and cursorMode record which gesture took
     * over; lastX is the anchor for cursor steps.
     */
    static final class Touch {
        Kb.Key key; float downX, downY, lastX; long downTime;
        boolean longDone; boolean swipeUp; boolean delSwipe; boolean cursorMode;
        Runnable longPressTask; int cursorAcc;
    }
    /**
     * Keyed by pointer id. Being present here is also how longPress and repeatDel tell that a
     * touch is still live.
     */
    final SparseArray<Touch> touches = new SparseArray<>();

    public KeyboardView(Context c) {
        super(c);
        dp = getResources().getDisplayMetrics().density;
        stroke.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        hintP.setTextAlign(Paint.Align.RIGHT);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void set(Kb.Layout l, Theme t) {
        this.layout = l; this.th = t;
        shaders.clear();
        // placeKeys returns early while the width is still 0; onSizeChanged places the keys once
        // the view is measured.
        requestLayout(); placeKeys(); invalidate();
    }
    public void setTheme(Theme t) {
        this.th = t; shaders.clear();
        // Any font value other than "serif" falls back to the default typeface.
        Typeface base = t.font.equals("serif") ? Typeface.SERIF : Typeface.DEFAULT;
        text.setTypeface(t.bold ? Typeface.create(base, Typeface.BOLD) : base);
        invalidate();
    }

    /**
     * Key rectangles depend on the size and cached gradients on key tops, so both are rebuilt
     * here.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { placeKeys(); shaders.clear(); }

    /**
     * Rows get equal heights. Key widths are relative weights, scaled so that the row's weights
     * plus its padding on both sides fill the width minus 1dp at each edge. Example at dp 1 and
     * width 1000: weights summing to 10 with pad 0.5 give total 11, unit 998/11 ≈ 90.7, and the
     * first key starts at x ≈ 1 + 45.4.
     */
    void placeKeys() {
        if (layout == null || getWidth() == 0) return;
        float w = getWidth(), h = getHeight();
        int nRows = layout.rows.size();
        float rowH = h / nRows;
        float gap = 3f * dp;
        float vgap = 4.5f * dp;
        for (int ri = 0; ri < nRows; ri++) {
            List<Kb.Key> row = layout.rows.get(ri);
            // leftPad is indexed by row; a null array or a row past its end means no padding. The
            // pad is counted twice in total, so the same space is left on the right and the row is
            // centred.
            float pad = (layout.leftPad != null && ri < layout.leftPad.length) ? layout.leftPad[ri] : 0;
            float total = pad * 2;
            for (Kb.Key k : row) total += k.w;
            float unit = (w - 2 * dp) / total;
            float x = dp + pad * unit;
            float y = ri * rowH;
            for (Kb.Key k : row) {
                k.row = ri;
                float kw = k.w * unit;
                // Insetting by half the gap on each side leaves adjacent keys a full gap apart and
                // rows a full vgap apart.
                k.r.set(x + gap / 2, y + vgap / 2, x + kw - gap / 2, y + rowH - vgap / 2);
                x += kw;
            }
        }
    }

    Shader grad(String key, float top, float bot, int c0, int c1) {
        // Only the role and the truncated top form the key; the bottom and the colours are assumed
        // unchanged until the cache is cleared.
        String k = key + (int) top;
        Shader s = shaders.get(k);
        if (s == null) {
            s = new LinearGradient(0, top, 0, bot, c0, c1, Shader.TileMode.CLAMP);
            shaders.put(k, s);
        }
        return s;
    }

    /**
     * For each key it picks colours by type, then overrides them for an active shift and for a
     * pressed key, and draws shadow, body, outline and label in that order.
     */
    @Override protected void onDraw(Canvas c) {
        if (layout == null || th == null) return;
        Theme t = th;
        float r = t.radius * dp;
        float shadowDy = 1.4f * dp;
        float ts = t.textScale;

        for (List<Kb.Key> row : layout.rows) {
            for (Kb.Key k : row) {
                boolean pressed = isPressed(k);
                int c0, c1, txt; String gk;
                switch (k.type) {
                    case Kb.T_ENTER: c0 = t.enterBg1; c1 = t.enterBg2; txt = t.enterText; gk = "e"; break;
                    case Kb.T_FN: c0 = t.fnBg1; c1 = t.fnBg2; txt = t.fnText; gk = "f"; break;
                    case Kb.T_SPACE: c0 = t.spaceBg1; c1 = t.spaceBg2; txt = t.spaceText; gk = "s"; break;
                    default: c0 = t.keyBg1; c1 = t.keyBg2; txt = t.keyText; gk = "k";
                }
                // With shift on, the shift key borrows the enter colours and cache role, which
                // makes it stand out.
                if (k.code == Kb.SHIFT && shift > 0) {
                    c0 = t.enterBg1; c1 = t.enterBg2; txt = t.enterText; gk = "e";
                }
                if (pressed) {
                    c0 = t.keyPress1; c1 = t.keyPress2; gk = "p";
                    // A pressed enter key darkens its own colours instead of using the common
                    // press colours, under its own cache role.
                    if (k.type == Kb.T_ENTER) { c0 = darker(t.enterBg1); c1 = darker(t.enterBg2); gk = "ep"; }
                }
                // keyAlpha is a 0..1 fraction scaled to 0..255; the shadow is skipped when keys
                // are nearly transparent (30 or less).
                int alpha = (int) (t.keyAlpha * 255);
                // drop shadow
                if (Color.alpha(t.keyShadow) > 0 && alpha > 30) {
                    fill.setShader(null); fill.setColor(t.keyShadow);
                    c.drawRoundRect(k.r.left, k.r.top + shadowDy, k.r.right, k.r.bottom + shadowDy, r, r, fill);
                }
                // body
                fill.setShader(grad(gk, k.r.top, k.r.bottom, c0, c1));
                // Paint alpha scales the shader; pressed keys stay at least at 200 so they show
                // even under a transparent theme.
                fill.setAlpha(Math.max(alpha, pressed ? 200 : 0));
                c.drawRoundRect(k.r, r, r, fill);
                // Reset so the next key's shadow is drawn solid and without the gradient.
                fill.setShader(null); fill.setAlpha(255);
                if (t.keyStrokeW > 0 && Color.alpha(t.keyStroke) > 0) {
                    stroke.setColor(k.type == Kb.T_ENTER ? t.enterBg2 : t.keyStroke);
                    stroke.setStrokeWidth(t.keyStrokeW * dp * 0.8f);
                    c.drawRoundRect(k.r, r, r, stroke);
                }
                drawLabel(c, k, txt, ts);
            }
        }
    }

    /**
     * Scales each RGB channel by 0.85, truncating, and keeps alpha; a channel of 200 becomes 170.
     */
    static int darker(int col) {
        return Color.argb(Color.alpha(col),
                (int) (Color.red(col) * 0.85), (int) (Color.green(col) * 0.85), (int) (Color.blue(col) * 0.85));
    }

    /**
     * Glyph keys return early; other keys get a font size chosen by type and label length, with
     * digit keys that have a sub drawn as two stacked lines.
     */
    void drawLabel(Canvas c, Kb.Key k, int col, float ts) {
        float cx = k.r.centerX(), cy = k.r.centerY();
        float h = k.r.height();
        String label;
        // Backspace, enter and shift draw vector glyphs in place of their labels; enter shows the
        // field's action label (enterLabel) as text when it has one.
        if (k.code == Kb.DEL || k.code == Kb.ENTER && enterLabel == null || k.code == Kb.SHIFT) {
            // The glyph size is 0.36 of the key height; drawIcon scales every shape from it.
            icon.setColor(col); icon.setStrokeWidth(1.8f * dp); drawIcon(c, k.code, cx, cy, h * 0.36f); return;
        }

        label = k.code == Kb.ENTER ? enterLabel : k.label;
        // toUpperCase uses the default locale.
        if (k.type == Kb.T_LETTER && shift > 0) label = label.toUpperCase();

        // On the "py26" layout, while not composing, the SEP key shows the shift-arrow glyph in
        // place of its label.
        if (k.code == Kb.SEP && !composing && layout.id.equals("py26")) {
            icon.setColor(col); icon.setStrokeWidth(1.8f * dp); drawIcon(c, Kb.SHIFT, cx, cy, h * 0.36f); return;
        }

        text.setColor(col);
        float fs;
        // Example at dp 2 and scale 1: a one-character text key gets 42px, a label of three or
        // more characters on a non-letter key gets 28px, and space ignores the text scale.
        if (k.type == Kb.T_LETTER) fs = 23 * dp * ts;
        else if (k.type == Kb.T_DIGIT && k.sub != null) fs = 16 * dp * ts;
        else if (k.type == Kb.T_SPACE) fs = 13 * dp;
        else if (label.length() >= 3) fs = 14 * dp * ts;
        else fs = (k.type == Kb.T_TEXT || k.type == Kb.T_DIGIT) ? 21 * dp * ts : 15.5f * dp * ts;
        text.setTextSize(fs);
        // The size set above is overwritten here: sub goes on top in the hint colour, and the
        // label sits lower at its own size.
        if (k.type == Kb.T_DIGIT && k.sub != null) {
            text.setTextSize(13 * dp); text.setColor(th.keyHint);
            c.drawText(k.sub, cx, cy - 4 * dp, text);
            text.setTextSize(17 * dp * ts); text.setColor(col);
            c.drawText(label, cx, cy + 15 * dp, text);
            return;
        }
        Paint.FontMetrics fm = text.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyphs on cy.
        c.drawText(label, cx, cy - (fm.ascent + fm.descent) / 2, text);

        // The hint is right-aligned in the top-right corner; a keyHint of 0 turns off hints and
        // the bottom secondary labels alike.
        if (k.hint != null && (k.type == Kb.T_LETTER || k.type == Kb.T_TEXT) && th.keyHint != 0) {
            hintP.setColor(th.keyHint);
            hintP.setTextSize(10 * dp);
            c.drawText(k.hint, k.r.right - 4 * dp, k.r.top + 12 * dp, hintP);
        }
        // small secondary label at the bottom of the key
        if (k.type == Kb.T_LETTER && k.sub != null && th.keyHint != 0) {
            text.setTextSize(9 * dp); text.setColor(th.keyHint);
            c.drawText(k.sub, cx, k.r.bottom - 4.5f * dp, text);
        }
    }

    /** Vector glyphs drawn with the theme colour. code -2 = backspace,
     *  -1 = shift arrow (filled when caps locked), -3 = return arrow. */
    void drawIcon(Canvas c, int code, float cx, float cy, float s) {
        path.reset();
        if (code == Kb.DEL) {
            // classic backspace outline: pointed-left hull with an x inside
            float w = s * 1.25f, hh = s * 0.75f;
            path.moveTo(cx - w * 0.55f, cy);
            path.lineTo(cx - w * 0.2f, cy - hh);
            path.lineTo(cx + w * 0.6f, cy - hh);
            path.lineTo(cx + w * 0.6f, cy + hh);
            path.lineTo(cx - w * 0.2f, cy + hh);
            path.close();
            c.drawPath(path, icon);
            float cs = hh * 0.38f;
            c.drawLine(cx + w * 0.05f, cy - cs, cx + w * 0.38f, cy + cs, icon);
            c.drawLine(cx + w * 0.05f, cy + cs, cx + w * 0.38f, cy - cs, icon);
        } else if (code == Kb.SHIFT) {
            // upward shift arrow
            float w = s * 0.8f;
            path.moveTo(cx, cy - s);
            path.lineTo(cx + w, cy);
            path.lineTo(cx + w * 0.42f, cy);
            path.lineTo(cx + w * 0.42f, cy + s * 0.75f);
            path.lineTo(cx - w * 0.42f, cy + s * 0.75f);
            path.lineTo(cx - w * 0.42f, cy);
            path.lineTo(cx - w, cy);
            path.close();
            // The caps-lock arrow is filled; the style is restored so later glyphs stay outlined.
            if (shift == 2) { icon.setStyle(Paint.Style.FILL_AND_STROKE); c.drawPath(path, icon); icon.setStyle(Paint.Style.STROKE); }
            else c.drawPath(path, icon);
        } else if (code == Kb.ENTER) {
            // return arrow: hooked line with a left-pointing head
            float w = s * 1.1f;
            path.moveTo(cx + w * 0.7f, cy - s * 0.7f);
            path.lineTo(cx + w * 0.7f, cy + s * 0.15f);
            path.lineTo(cx - w * 0.6f, cy + s * 0.15f);
            // The return arrow is two open paths, so only its strokes are drawn.
            c.drawPath(path, icon);
            path.reset();
            path.moveTo(cx - w * 0.25f, cy - s * 0.25f);
            path.lineTo(cx - w * 0.65f, cy + s * 0.15f);
            path.lineTo(cx - w * 0.25f, cy + s * 0.55f);
            c.drawPath(path, icon);
        }
    }

    /**
     * A key counts as pressed while any tracked pointer holds it; a linear scan over the active
     * touches.
     */
    boolean isPressed(Kb.Key k) {
        for (int i = 0; i < touches.size(); i++) if (touches.valueAt(i).key == k) return true;
        return false;
    }

    /**
     * Returns the nearest key, not just the one containing the point. Only keys whose vertical
     * band plus 6dp slop holds y are compared; distance is zero inside a rectangle; ties keep the
     * earlier key in layout order; null comes only when no band holds y.
     */
    Kb.Key keyAt(float x, float y) {
        if (layout == null) return null;
        Kb.Key best = null; float bd = Float.MAX_VALUE;
        float slop = dp * 6;
        for (List<Kb.Key> row : layout.rows) {
            for (Kb.Key k : row) {
                if (y < k.r.top - slop || y > k.r.bottom + slop) continue;
                float dx = 0, dy = 0;
                if (x < k.r.left) dx = k.r.left - x; else if (x > k.r.right) dx = x - k.r.right;
                if (y < k.r.top) dy = k.r.top - y; else if (y > k.r.bottom) dy = y - k.r.bottom;
                // Vertical misses weigh 1.5 times as much: 4px left of one key (16) beats 4px
                // below another (24).
                float d = dx * dx + dy * dy * 1.5f;
                if (d < bd) { bd = d; best = k; }
            }
        }
        return best;
    }

    // ------- touch -------

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int ptr = e.getPointerId(idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Rollover: lock-in any previous still-held fast-passable keys
                for (int i = touches.size() - 1; i >= 0; i--) {
                    Touch old = touches.valueAt(i);
                    if (old.key != null && (old.key.type == Kb.T_LETTER ||
                            old.key.type == Kb.T_DIGIT || old.key.type == Kb.T_TEXT)
                            && !old.longDone && !old.swipeUp) {
                        if (old.longPressTask != null) h.removeCallbacks(old.longPressTask);
                        fire(old);
                        touches.removeAt(i);
                    }
                }
                Kb.Key k = keyAt(e.getX(idx), e.getY(idx));
                // A pointer that lands outside every key's band is never tracked, so its moves and
                // release are ignored.
                if (k == null) break;
                Touch t = new Touch();
                t.key = k; t.downX = t.lastX = e.getX(idx);
                t.downY = e.getY(idx); t.downTime = e.getEventTime();
                touches.put(ptr, t);
                if (ls != null) ls.onPress(k);
                if (popup != null && (k.type == Kb.T_LETTER || k.type == Kb.T_TEXT
                        || k.type == Kb.T_DIGIT)) {
                    popup.show(k, k.r, labelOf(k));
                }
                // Long-press delay: 380 ms for backspace, 600 ms for space, 420 ms for others.
                t.longPressTask = () -> longPress(t);
                h.postDelayed(t.longPressTask, k.code == Kb.DEL ? 380
                        : k.code == Kb.SPACE ? 600 : 420);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    Touch t = touches.get(e.getPointerId(i));
                    if (t == null) continue;
                    float x = e.getX(i), y = e.getY(i);
                    // Past 18dp of horizontal travel, space enters cursor mode, cancels its long
                    // press and sets longDone so release types no space.
                    if (t.key.code == Kb.SPACE) {
                        // swipe to move cursor
                        if (!t.cursorMode && Math.abs(x - t.downX) > dp * 18) {
                            t.cursorMode = true; t.longDone = true;
                            h.removeCallbacks(t.longPressTask);
                            // Anchoring lastX at the switch keeps the 18dp threshold from counting
                            // as steps.
                            t.lastX = x;
                            if (popup != null) popup.hide();
                        }
                        if (t.cursorMode) {
                            // lastX advances in whole steps, so the leftover distance carries
                            // over: at dp 2 the step is 22px, and 50px of travel sends two
                            // onCursor(1) and moves lastX by 44.
                            float step = 11 * dp;
                            while (x - t.lastX > step) { t.lastX += step; if (ls != null) ls.onCursor(1); }
                            while (t.lastX - x > step) { t.lastX -= step; if (ls != null) ls.onCursor(-1); }
                        }
                    } else if (t.key.code == Kb.DEL) {
                        // Fires once, after 60dp of leftward travel; setting delSwipe also stops
                        // any running repeatDel.
                        if (!t.delSwipe && t.downX - x > 60 * dp) {   // swipe left
                            t.delSwipe = true; t.longDone = true;
                            h.removeCallbacks(t.longPressTask);
                            if (ls != null) ls.onDelSwipe();
                        }
                    } else {
                        // swipe up for hint input
                        if (!t.longDone && t.key.hint != null && t.downY - y > Math.max(dp * 22, t.key.r.height() * 0.45f)
                                && !t.swipeUp) {
                            t.swipeUp = true;
                            h.removeCallbacks(t.longPressTask);
                            if (popup != null) popup.show(t.key, t.key.r, t.key.hint);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // ptr comes from the action index, so this is the lifting pointer; other fingers
                // stay tracked except on cancel.
                Touch t = touches.get(ptr);
                touches.remove(ptr);
                if (t != null && t.longPressTask != null) h.removeCallbacks(t.longPressTask);
                // Cancel drops every touch and its pending task and fires nothing.
                if (action == MotionEvent.ACTION_CANCEL) {
                    for (int i = 0; i < touches.size(); i++) if (touches.valueAt(i).longPressTask != null) h.removeCallbacks(touches.valueAt(i).longPressTask);
                    touches.clear();
                }
                if (t != null && action != MotionEvent.ACTION_CANCEL) {
                    if (t.swipeUp && t.key.hint != null) {
                        if (ls != null) ls.onText(hintText(t.key));
                    } else if (!t.longDone) {
                        fire(t);
                    }
                }
                if (popup != null) popup.hide();
                invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * Preview text for the popup: digit keys with a sub preview the sub, and letters follow shift.
     */
    String labelOf(Kb.Key k) {
        String l = k.label;
        if (k.type == Kb.T_LETTER && shift > 0) l = l.toUpperCase();
        if (k.type == Kb.T_DIGIT && k.sub != null) return k.sub;
        return l;
    }

    String hintText(Kb.Key k) { return k.hint; }

    void fire(Touch t) {
        if (ls != null) ls.onKey(t.key);
    }

    /**
     * Runs from the handler after the delay. It does nothing if the touch was released or claimed
     * by a gesture; backspace starts repeating, space reports a long press, and a hinted key sends
     * its hint at once and leaves longDone set so release sends nothing more.
     */
    void longPress(Touch t) {
        // indexOfValue looks for this exact Touch object, so a released or rolled-over touch is
        // skipped.
        if (touches.indexOfValue(t) < 0 || t.longDone) return;
        t.longDone = true;
        if (t.key.code == Kb.DEL) {
            repeatDel(t); return;
        }
        if (t.key.code == Kb.SPACE) {
            if (ls != null) ls.onSpaceLong();
            return;
        }
        if (t.key.hint != null) {
            if (popup != null) popup.show(t.key, t.key.r, t.key.hint);
            if (ls != null) ls.onText(hintText(t.key));
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        } else {
            // Without a hint there is no long-press action, so the flag is cleared and release
            // still fires the key.
            t.longDone = false; // no hint: the release fires the key normally
        }
    }

    /**
     * The first call deletes at the long-press moment. downTime is the event time, which uses the
     * same uptime clock as uptimeMillis.
     */
    void repeatDel(Touch t) {
        if (touches.indexOfValue(t) < 0 || t.delSwipe) return;
        if (ls != null) ls.onKey(t.key);
        long held = SystemClock.uptimeMillis() - t.downTime;
        // Auto-repeat speeds up after two seconds held. At 1500 ms it waits 60 ms between deletes,
        // and at 2500 ms it waits 30 ms. It keeps rescheduling until the touch is no longer
        // tracked or a delete swipe has taken it over.
        h.postDelayed(() -> repeatDel(t), held > 2000 ? 30 : 60);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending long-press and repeat tasks posted through this handler so none run
        // after the view is detached.
        h.removeCallbacksAndMessages(null);
        touches.clear();
    }
}

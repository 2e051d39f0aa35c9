/*
 * Draws an AI rewrite panel entirely on a Canvas: a wrapped row of mode chips at the top, a
 * vertically scrolling stack of cards (the source card, then one card per result), and a footer
 * with back, a status line and an optional action button. layoutChips and layoutCards precompute
 * rectangles and StaticLayouts into the chips, cards and lays lists, and onDraw paints only from
 * those lists. relayout must therefore run after the source, the results or the width change.
 * Touches go through a GestureDetector: onDown sets the pressed highlight, scroll and fling move
 * scrollY within 0..maxS(), and taps reach click, which dispatches to the Listener.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * AI 改写面板：
 *  - 顶部：风格芯片（按宽度自动换行）
 *  - 体：原文卡 + 结果卡（竖向滚动，点结果卡填入）
 *  - 底：返回 + 状态文字 + 动作按钮
 */
public final class AiPanel extends View {

    /**
     * Callbacks fired only from click; while ls is null, taps change nothing.
     */
    public interface Listener {
        void onBack();
        void onMode(String mode);
        void onUse(String text);
        void onAction(String action);
    }

    /** 风格芯片：{模式键, 显示文字} */
    public static final String[][] MODES = {
            {"reply", "高情商回复"}, {"polish", "润色"},
            {"warm", "更热情"},     {"pro", "更专业"},
            {"short", "改简短"},    {"sell", "成交话术"},
            {"wish", "祝福语"},     {"en", "译成英文"},
            {"zh", "译成中文"},
    };

    /**
     * Until a theme is set, onDraw paints nothing at all.
     */
    Theme theme;

    Listener ls;

    /**
     * mode selects the highlighted chip by comparing it with MODES[i][0]; source and sourceFrom
     * feed the source card.
     */
    public String mode = "reply", source = "", sourceFrom = "";
    /**
     * results.get(i) is drawn in card i+1 and tags.get(i) is its optional label; callers must call
     * relayout after editing results, since card layouts are rebuilt only there.
     */
    public final List<String> results = new ArrayList<>(), tags = new ArrayList<>();            // 结果 + 标签
    public String status = "";
    /**
     * The footer button appears only when both action and actionLabel are non-null, and tapping it
     * sends action to onAction.
     */
    public String action = null, actionLabel = null;        // 底部主按钮
    public boolean busy = false;
    long t0;                                    // loading 起始时间

    final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * chips is index-aligned with MODES, so chip i selects MODES[i].
     */
    final ArrayList<RectF> chips = new ArrayList<>();
    final ArrayList<RectF> cards = new ArrayList<>();
    /**
     * cards and lays are index-aligned: index 0 is the source card, and index k≥1 is
     * results.get(k-1).
     */
    final ArrayList<StaticLayout> lays = new ArrayList<>();       // 0=原文卡, 1..=结果卡
    /**
     * Rebuilt on every onDraw, so click tests against the button as last drawn; null while no
     * button is shown.
     */
    RectF actBox;
    /**
     * scrollY is in card-area coordinates and stays within 0..maxS(); headH is the chip area
     * height and also the top of the card area.
     */
    float scrollY = 0f, contentH = 0f, headH = 0f;
    /**
     * Index of the result card drawn highlighted, or -1 for none.
     */
    int pressed = -1;
    final float dp = getResources().getDisplayMetrics().density;
    final OverScroller scroller;
    final GestureDetector gestureDetector;

    public AiPanel(Context c) {
        super(c);
        scroller = new OverScroller(c);
        gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Stops any fling so a new touch takes control; returning true is required for the
                // detector to deliver the later scroll and tap events.
                scroller.forceFinished(true);
                pressed = hitCard(e.getX(), e.getY());
                invalidate();
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging cancels the highlight so a scroll does not look like a press.
                pressed = -1;
                // dy is positive when the finger moves up, which scrolls content up, so it is
                // added and then clamped to 0..maxS().
                scrollY = Math.max(0, Math.min(scrollY + dy, maxS()));
                invalidate();
                return true;
            }

            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated because scrollY grows opposite to the finger direction; x is
                // pinned at 0, and y is bounded by 0..maxS().
                scroller.fling(0, (int)scrollY, 0, (int)-vy, 0, 0, 0, (int)maxS());
                postInvalidateOnAnimation();
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                pressed = -1; invalidate();
                click(e.getX(), e.getY());
                return true;
            }
        });
    }

    float footH() { return 40*dp; }

    /**
     * Overflow of the cards past the visible band; e.g. with dp=1, height 600, headH 80 and
     * contentH 900, the visible band is 480, so maxS is 420.
     */
    float maxS() { return Math.max(0, contentH - (getHeight() - headH - footH())); }

    @Override public void computeScroll() {
        // Called each frame by the framework; it keeps requesting frames until the fling ends.
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            postInvalidateOnAnimation();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        boolean handled = gestureDetector.onTouchEvent(e);
        // Clears the highlight on every finger lift, including after a scroll or long press that
        // produced no tap.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) { pressed = -1; invalidate(); }
        return handled;
    }

    public void setTheme(Theme th) { theme = th; relayout(); }

    /** 进入面板（新会话） */
    public void reset(String source, String from) {
        this.source = source == null ? "" : source;
        // Like source, a null from becomes "", since layoutCards calls isEmpty on it.
        this.sourceFrom = from == null ? "" : from;
        // mode, actionLabel and t0 are kept; clearing action is enough to hide the button.
        results.clear(); tags.clear(); status = ""; busy = false; action = null;
        scrollY = 0f; relayout();
    }

    /**
     * When busy, the delayed redraw restarts the loop that animates the loading status.
     */
    public void relayout() { layoutChips(); layoutCards(); invalidate(); if (busy) postInvalidateDelayed(120); }

    /**
     * The width is only known here, so layouts built earlier stay empty.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { relayout(); }

    void layoutChips() {
        chips.clear();
        float w = getWidth();
        // With zero width, chips stays empty and headH keeps its previous value.
        if (w == 0) return;
        textPaint.setTextSize(13.5f * dp);
        float x = 8 * dp, y = 6 * dp, chipH = 30 * dp;
        for (String[] m : MODES) {
            float cw = textPaint.measureText(m[1]) + 22 * dp;
            // Wraps when the chip would pass the 8dp right margin; e.g. at w=360, dp=1, x=300 and
            // cw=70, 370>352, so the chip starts a new row at x=8.
            if (x + cw > w - 8 * dp) { x = 8 * dp; y += chipH + 6 * dp; }
            chips.add(new RectF(x, y, x + cw, y + chipH));
            x += cw + 6 * dp;
        }
        // Bottom of the last row plus an 8dp gap.
        headH = y + chipH + 8 * dp;
    }

    void layoutCards() {
        cards.clear();
        lays.clear();
        float w = getWidth();
        if (w == 0) return;
        // Card y values are relative to the card area top; onDraw and hitCard offset them by headH
        // - scrollY.
        float y = 4 * dp, cw = w - 16 * dp;                  // 原文卡（为空时显示引导文案）
        textPaint.setTextSize(13 * dp);
        String src = source.isEmpty() ? "先在输入框里打几个字，或者复制对方发来的消息，再点上面的按钮"
                : "「" + (sourceFrom.isEmpty() ? "" : sourceFrom + "：") + source + "」";
        // Text is cut at 300 chars plus an ellipsis; the 20dp narrower width matches the 10dp
        // inset used when drawing.
        StaticLayout lay = new StaticLayout(src.length() > 300 ? src.substring(0, 300) + "…" : src,
                textPaint, (int)(cw - 20 * dp), Layout.Alignment.ALIGN_NORMAL, 1.15f, 0, false);
        lays.add(lay);
        cards.add(new RectF(8 * dp, y, 8 * dp + cw, y + lay.getHeight() + 14 * dp));
        // Layout height plus 14dp of card padding plus an 8dp gap before the next card.
        y += lay.getHeight() + 22 * dp;
        textPaint.setTextSize(15 * dp);
        for (int i = 0; i < results.size(); i++) {
            StaticLayout rl = new StaticLayout(results.get(i), textPaint, (int)(cw - 22 * dp),
                    Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
            lays.add(rl);
            // The extra 34dp leaves room for the tag line drawn 9dp above the card bottom.
            cards.add(new RectF(8 * dp, y, 8 * dp + cw, y + rl.getHeight() + 34 * dp));
            y += rl.getHeight() + 42 * dp;
        }
        // The 10dp bottom margin is part of contentH, so it is included in maxS().
        contentH = y + 10 * dp;
    }

    /** 命中哪张结果卡（1..n）；-1=未命中 */
    int hitCard(float cx, float cy) {
        if (cy < headH || cy > getHeight() - footH()) return -1;
        // Maps the screen y into card coordinates; e.g. headH 80, scrollY 100 and cy 150 give
        // y=170.
        float y = cy - headH + scrollY;
        // Starts at 1, so the source card never reacts to touch.
        for (int i = 1; i < cards.size(); i++)
            if (cards.get(i).contains(cx, y)) return i;
        return -1;
    }

    void click(float cx, float cy) {
        if (ls == null) return;
        // Chips do not scroll, so raw coordinates are used; a tap in a gap between chips is
        // consumed without effect.
        if (cy < headH) {
            for (int i = 0; i < chips.size(); i++)
                if (chips.get(i).contains(cx, cy)) {
                    mode = MODES[i][0];
                    ls.onMode(mode);
                    invalidate();
                    break;
                }
            return;
        }
        if (cy > getHeight() - footH()) {                              // 底栏
            // The left 60dp of the footer is Back, whose label is centred at 30dp.
            if (cx < 60 * dp) ls.onBack();
            else if (actBox != null && actBox.contains(cx, cy) && action != null)
                ls.onAction(action);
            return;
        }
        int ci = hitCard(cx, cy);
        // The index is checked against results before it is used.
        if (ci >= 1 && ci - 1 < results.size()) ls.onUse(results.get(ci - 1));
    }

    @Override protected void onDraw(Canvas c) {
        if (theme == null) return;
        float w = getWidth(), h = getHeight();                          // 底
        paint.setColor(theme.panelBg);
        c.drawRect(0, 0, w, h, paint);
        textPaint.setTextSize(13.5f * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);                                    // 芯片行
        for (int i = 0; i < chips.size(); i++) {
            RectF r = chips.get(i);
            boolean on = MODES[i][0].equals(mode);
            paint.setColor(on ? theme.accent : theme.chipBg);
            c.drawRoundRect(r, 15 * dp, 15 * dp, paint);
            textPaint.setColor(on ? 0xFFFFFFFF : theme.panelText);
            // A 4.8dp baseline offset roughly centres the text vertically in the chip.
            c.drawText(MODES[i][1], r.centerX(), r.centerY() + 4.8f * dp, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);                                      // 卡片区（竖向滚动裁到 head~底栏）
        c.save();
        // The clip keeps scrolled cards out of the chip row and footer; the translate maps card
        // coordinates to the screen.
        c.clipRect(0, headH, w, h - footH());
        c.translate(0, headH - scrollY);
        for (int i = 0; i < cards.size(); i++) {
            RectF r = cards.get(i);
            if (i == 0) {                                                              // 原文卡（淡底）
                paint.setColor(GridPanel.blend(theme.panelBg, theme.chipBg));
                c.drawRoundRect(r, 10 * dp, 10 * dp, paint);
                textPaint.setColor(theme.panelSub);
                c.save();
                c.translate(r.left + 10 * dp, r.top + 7 * dp);
                textPaint.setTextSize(13 * dp);
                lays.get(0).draw(c);
                c.restore();
            } else {                                                                   // 结果卡（描边）
                paint.setColor(i == pressed ? theme.chipBg : 0);
                // The pressed card is filled with chipBg, and other result cards get the blended
                // fill.
                paint.setColor(i == pressed ? theme.chipBg : GridPanel.blend(theme.panelBg, 0xFFFFFFFF));
                c.drawRoundRect(r, 12 * dp, 12 * dp, paint);
                // The outline reuses the shared paint, so FILL is restored afterwards for later
                // fills.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp);
                paint.setColor(theme.accent);
                c.drawRoundRect(r, 12 * dp, 12 * dp, paint);
                paint.setStyle(Paint.Style.FILL);
                textPaint.setColor(theme.panelText);
                textPaint.setTextSize(15 * dp);
                c.save();
                c.translate(r.left + 11 * dp, r.top + 9 * dp);
                lays.get(i).draw(c);
                c.restore();
                textPaint.setTextSize(11 * dp);
                textPaint.setColor(theme.candHl);
                // A missing or empty tag leaves only the tap hint.
                String tag = i - 1 < tags.size() ? tags.get(i - 1) : "";
                String tip = tag.isEmpty() ? "" : tag + " · ";
                c.drawText(tip + "点一下填入", r.left + 11 * dp, r.bottom - 9 * dp, textPaint);
            }
        }
        // Restores the unclipped, unscrolled canvas so the footer draws in screen coordinates.
        c.restore();                                                                  // 底栏
        float fy = h - footH();
        paint.setColor(theme.candDivider);
        c.drawRect(0, fy, w, fy + dp, paint);
        textPaint.setTextSize(14 * dp);
        textPaint.setColor(theme.candHl);
        textPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText("返回", 30 * dp, fy + 25 * dp, textPaint);
        String s = status;
        if (busy) {
            // Shows 0 to 3 dots, advancing every 400ms; e.g. at 1,234,800ms, 1234800/400=3087 and
            // 3087%4=3, giving three dots.
            String dots = "....".substring(0, (int)((System.currentTimeMillis() / 400) % 4));
            long sec = (System.currentTimeMillis() - t0) / 1000;
            s = "龍華AI 正在写" + dots + "  " + sec + "秒";
            // Each busy frame schedules the next; the loop stops by itself once busy is false.
            postInvalidateDelayed(300);
        }
        actBox = null;
        if (action != null && actionLabel != null) {
            textPaint.setTextSize(13 * dp);
            float bw = textPaint.measureText(actionLabel) + 24 * dp;
            actBox = new RectF(w - bw - 8*dp, fy + 6*dp, w - 8*dp, h - 6*dp);
            paint.setColor(theme.accent);
            c.drawRoundRect(actBox, 14*dp, 14*dp, paint);
            textPaint.setColor(0xFFFFFFFF);
            c.drawText(actionLabel, actBox.centerX(), actBox.centerY() + 4.5f*dp, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12.5f * dp);
        textPaint.setColor(theme.panelSub);
        // Status runs from x=64dp to 6dp before the button, or to 8dp from the edge; e.g. w=360,
        // dp=1 and no button give 288.
        float statusW = (actBox == null ? w - 8*dp : actBox.left - 6*dp) - 64*dp;
        // Truncated with an end ellipsis so it never overlaps the button.
        CharSequence s2 = TextUtils.ellipsize(s, textPaint, statusW, TextUtils.TruncateAt.END);
        c.drawText(s2, 0, s2.length(), 64*dp, fy + 25*dp, textPaint);
    }

    /** 外部驱动：进入 loading 态 */
    public void startBusy() { busy = true; t0 = System.currentTimeMillis(); invalidate(); }
}

/*
 * A custom Android view for picking one string from a scrollable set, laid out as fixed grid
 * cells, text-fitted flow chips or full-width rows with optional secondary text. Above the content
 * is an optional header strip of action buttons, and below it is a strip with a back button and
 * tabs. set, setTabs and setActions store content and rebuild the hit rectangles in boxes,
 * tabBoxes and actBoxes, and onSizeChanged rebuilds them once the view has a size. A
 * GestureDetector turns touches into scrolling, flinging, press highlighting and clicks, and click
 * routes each tap to one Listener callback. onDraw paints from the same rectangles, so what is
 * drawn matches what is hit.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一的"多选一面板"：从一组内容里挑一个。三种模式：
 *   CELLS —— 格子网格
 *   FLOW  —— 流式短标签
 *   LIST  —— 整行列表（可带副文字）
 * 顶部可放几个动作按钮，底部是分页 + 「返回」。
 */
public final class GridPanel extends View {

    /**
     * Mode values for set; layoutItems treats any value other than CELLS or FLOW as LIST.
     */
    public static final int CELLS = 0;
    public static final int FLOW = 1;   // 流式：横向按文字宽度自适应
    public static final int LIST = 2;

    /**
     * Item indexes passed to these callbacks are positions in items and in boxes.
     */
    public interface Listener {
        void onItem(int index);
        void onItemLong(int index);
        void onTab(int index);
        void onAction(String id);
        void onBack();
    }

    /**
     * While ls is null, click returns at once and long presses report nothing.
     */
    Listener ls;
    Theme theme;

    int mode = CELLS;
    int cols = 8;
    List<String> items = new ArrayList<>();
    /**
     * Matched to items by index; if subs is shorter, the later rows get no secondary line.
     */
    List<String> subs = null;          // LIST 模式下每项的副文字
    List<String> tabs = new ArrayList<>();
    int tab = 0;
    String title = null;
    String empty = "这里还没有内容";
    /**
     * Index 0 of each array is passed to onAction, and index 1 is the text that is drawn and
     * measured.
     */
    List<String[]> actions = new ArrayList<>();   // {id, 标签}

    /**
     * Item rectangles in content coordinates, where y is 0 at the top of the content area before
     * scrolling; boxes.get(i) belongs to items.get(i).
     */
    final ArrayList<RectF> boxes = new ArrayList<>();
    final ArrayList<RectF> tabBoxes = new ArrayList<>();
    final ArrayList<RectF> actBoxes = new ArrayList<>();

    final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * scroll keeps scrollY between 0 and maxScroll(); contentH is the total content height from
     * the latest layoutItems.
     */
    float scrollY = 0, contentH = 0;
    /**
     * Index of the item drawn with the pressed highlight, or -1 for none.
     */
    int pressed = -1;
    float textSize = 22f;
    public boolean highlightFirst = false;   // 让首项醒目
    public float cellH = 0;                  // 大于 0 则格子精确按此高度(dp)；否则按宽比例
    final float dp;

    final OverScroller scroller;
    final GestureDetector gestureDetector;

    public GridPanel(Context context) {
        super(context);
        // Pixels per dp; every size in this view is multiplied by it.
        dp = getResources().getDisplayMetrics().density;
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // Stops any running fling and highlights the touched item; returning true makes
                // the detector deliver the rest of the gesture.
                scroller.forceFinished(true);
                pressed = hitItem(e.getX(), e.getY());
                invalidate();
                return true;
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                pressed = -1;
                // dy is positive when the finger moves up, so adding it moves content upward;
                // scroll clamps the result.
                scroll(scrollY + dy);
                return true;
            }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                pressed = -1;
                // Velocity is negated to match scroll's direction, and the fling is bounded to
                // 0..maxScroll; computeScroll then copies each frame's position.
                scroller.fling(0, (int) scrollY, 0, (int) -vy, 0, 0, 0, (int) maxScroll());
                postInvalidateOnAnimation();
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                pressed = -1;
                invalidate();
                click(e.getX(), e.getY());
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                int hit = hitItem(e.getX(), e.getY());
                pressed = -1;
                invalidate();
                // The hit is taken before pressed is cleared, so the long-pressed item is reported
                // even though its highlight is removed.
                if (hit >= 0 && ls != null) ls.onItemLong(hit);
            }
        });
    }

    public void setTheme(Theme t) { theme = t; invalidate(); }

    /**
     * Resets scrolling to the top and lays items out again. In CELLS mode cols is a divisor, so it
     * must be positive. textSize is in dp.
     */
    public void set(int mode, int cols, float textSize, List<String> items, List<String> subs) {
        this.mode = mode;
        this.cols = cols;
        this.textSize = textSize;
        this.items = items == null ? new ArrayList<String>() : items;
        this.subs = subs;
        this.scrollY = 0;
        scroller.forceFinished(true);
        layoutItems();
        invalidate();
    }

    /**
     * tab is the index of the highlighted tab; click also changes it when a tab is tapped.
     */
    public void setTabs(List<String> tabs, int tab) {
        this.tabs = tabs == null ? new ArrayList<String>() : tabs;
        this.tab = tab;
        layoutTabs();
        invalidate();
    }

    public void setActions(List<String[]> actions) {
        this.actions = actions == null ? new ArrayList<String[]>() : actions;
        layoutTabs();
        invalidate();
    }

    float tabH() { return 40 * dp; }
    /**
     * The header is 34dp tall when there is any action or a title, otherwise it takes no space.
     */
    float headH() { return (actions.isEmpty() && title == null) ? 0 : 34 * dp; }
    /**
     * Content height minus the visible band. Example: dp=2, height 600px, no header, tab strip
     * 80px, so 520px are visible; contentH 700 gives 180.
     */
    float maxScroll() { return Math.max(0, contentH - (getHeight() - tabH() - headH())); }

    void scroll(float y) {
        scrollY = Math.max(0, Math.min(y, maxScroll()));
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutItems();
        layoutTabs();
    }

    void layoutItems() {
        boxes.clear();
        float w = getWidth();
        // With width 0 (before the first layout) boxes stays empty; onSizeChanged calls again once
        // sized.
        if (w == 0) return;
        float pad = 6 * dp, gap = 4 * dp, top = 4 * dp;
        if (mode == CELLS) {
            // Example: width 1080, dp 3, 8 cols: pad 18, cellW (1080-36)/8 = 130.5, cellH
            // max(112.2, 120) = 120px.
            float cellW = (w - 2 * pad) / cols;
            // cellH 提供时精确，否则按宽比例
            float cellH = (this.cellH > 0) ? this.cellH * dp : Math.max(cellW * 0.86f, 40 * dp);
            for (int i = 0; i < items.size(); i++) {
                int row = i / cols, col = i % cols;
                boxes.add(new RectF(pad + col * cellW, top + row * cellH,
                        pad + (col + 1) * cellW, top + (row + 1) * cellH));
            }
            // Row count is a ceiling division: 17 items in 8 cols gives (17+7)/8 = 3 rows.
            contentH = top + ((items.size() + cols - 1) / cols) * cellH + pad;
        } else if (mode == FLOW) {
            textPaint.setTextSize(textSize * dp);
            float chipH = 46 * dp, x = pad, y = top;
            for (String label : items) {
                // 标签宽按文字定，至少为可用宽的 1/6，至多占满一行；放不下则换行
                float chipW = Math.min(w - 2 * pad,
                        Math.max(textPaint.measureText(label) + 26 * dp, (w - 2 * pad) / 6f));
                // Chips sit edge to edge with no gap. A chip never exceeds w-2*pad, so the first
                // chip on a new line always fits.
                if (x + chipW > w - pad) { x = pad; y += chipH; }
                boxes.add(new RectF(x, y, x + chipW, y + chipH));
                x += chipW;
            }
            // With no items y is still top, so contentH covers one empty chip row.
            contentH = y + chipH + pad;
        } else {
            float rowH = 62 * dp;
            for (int i = 0; i < items.size(); i++) {
                // Rows step by 62dp, and each bottom is trimmed by gap, leaving 4dp between rows.
                boxes.add(new RectF(pad, top + i * rowH, w - pad, top + (i + 1) * rowH - gap));
            }
            contentH = top + items.size() * rowH + pad;
        }
    }

    void layoutTabs() {
        tabBoxes.clear();
        actBoxes.clear();
        float w = getWidth(), h = getHeight();
        if (w == 0) return;
        // 底部：「返回」+ 分页签
        float x = 54 * dp;
        float y0 = h - tabH();
        // Tabs share the width right of the 54dp back area, each capped at 88dp. Example: dp 3, w
        // 1080: x=162, and 3 tabs get min(264, 306) = 264px each.
        float tabW = tabs.isEmpty() ? 0 : Math.min(88 * dp, (w - x) / tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            tabBoxes.add(new RectF(x, y0, x + tabW, h));
            x += tabW;
        }
        // 顶部动作按钮（右对齐，度量文字定宽）
        float right = w - 8 * dp;
        textPaint.setTextSize(13 * dp);
        // Walks actions from last to first so buttons stack leftward from the right edge;
        // inserting at index 0 keeps actBoxes in the same order as actions, which click relies on.
        for (int i = actions.size() - 1; i >= 0; i--) {
            float tw = 22 * dp + textPaint.measureText(actions.get(i)[1]);
            actBoxes.add(0, new RectF(right - tw, 4 * dp, right, 30 * dp));
            right -= tw + 6 * dp;
        }
    }

    /**
     * Returns -1 outside the band between header and tab strip. Otherwise it converts view y to
     * content y, e.g. headH 102 and scrollY 300 turn y=150 into 348.
     */
    int hitItem(float x, float y) {
        if (y < headH() || y > getHeight() - tabH()) return -1;
        float ly = y - headH() + scrollY;
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).contains(x, ly)) return i;
        }
        return -1;
    }

    /**
     * Checks the bottom strip first, then the header, then items. Taps in either strip that miss
     * every button do nothing.
     */
    void click(float x, float y) {
        if (ls == null) return;
        float h = getHeight();
        if (y > h - tabH()) {
            if (x < 54 * dp) {
                ls.onBack();
                return;
            }
            for (int i = 0; i < tabBoxes.size(); i++) {
                if (tabBoxes.get(i).contains(x, y)) {
                    // The tab is selected here before onTab is called, and the highlight is
                    // redrawn.
                    tab = i;
                    ls.onTab(i);
                    invalidate();
                    return;
                }
            }
            return;
        }
        if (y < headH()) {
            for (int i = 0; i < actBoxes.size(); i++) {
                if (actBoxes.get(i).contains(x, y)) {
                    ls.onAction(actions.get(i)[0]);
                    return;
                }
            }
            return;
        }
        int idx = hitItem(x, y);
        if (idx >= 0) ls.onItem(idx);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean r = gestureDetector.onTouchEvent(event);
        // Clears the highlight when the finger lifts, whichever callback the detector fired.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            pressed = -1;
            invalidate();
        }
        return r;
    }

    @Override public void computeScroll() {
        // While a fling runs, copy its position into scrollY and request another frame.
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            postInvalidateOnAnimation();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setTheme supplies colours.
        if (theme == null) return;
        float w = getWidth(), h = getHeight();
        float headH = headH();
        fillPaint.setColor(theme.panelBg);
        canvas.drawRect(0, 0, w, h, fillPaint);

        // 顶部：标题 + 动作按钮
        if (headH > 0) {
            if (title != null) {
                textPaint.setColor(theme.panelSub);
                textPaint.setTextSize(13 * dp);
                canvas.drawText(title, 10 * dp, 22 * dp, textPaint);
            }
            for (int i = 0; i < actBoxes.size(); i++) {
                RectF b = actBoxes.get(i);
                fillPaint.setColor(theme.chipBg);
                canvas.drawRoundRect(b, 13 * dp, 13 * dp, fillPaint);
                textPaint.setColor(theme.candHl);
                textPaint.setTextSize(13 * dp);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(actions.get(i)[1], b.centerX(), b.centerY() + 4.5f * dp, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }

        // 内容区（裁剪 + 滚动）
        canvas.save();
        // Clips to the content band and shifts so content y 0 appears at headH, moved up by
        // scrollY; boxes are then drawn unchanged.
        canvas.clipRect(0, headH, w, h - tabH());
        canvas.translate(0, headH - scrollY);

        if (items.isEmpty()) {
            textPaint.setColor(theme.panelSub);
            textPaint.setTextSize(14 * dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Drawn inside the translated canvas, so the message scrolls with the content.
            canvas.drawText(empty, w / 2, 50 * dp, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        for (int i = 0; i < boxes.size(); i++) {
            RectF b = boxes.get(i);
            // Skips boxes outside a window of full view height starting at scrollY; the clip hides
            // any partly visible remainder.
            if (b.bottom < scrollY || b.top > scrollY + h) continue;
            String label = items.get(i);

            if (mode == LIST) {
                // LIST rows always have a background: the chip colour when pressed, otherwise the
                // midpoint of panel and chip colours.
                fillPaint.setColor(i == pressed ? theme.chipBg : blend(theme.panelBg, theme.chipBg));
                canvas.drawRoundRect(b, 10 * dp, 10 * dp, fillPaint);
                textPaint.setColor(theme.panelText);
                textPaint.setTextSize(14.5f * dp);
                // 有副文字时主标题上移，留出副文字行；否则垂直居中
                String sub = (subs != null && i < subs.size()) ? subs.get(i) : null;
                // Newlines become spaces, and the text is ellipsized to the row width minus 11dp
                // padding on each side.
                CharSequence title = TextUtils.ellipsize(label.replace('\n', ' '),
                        textPaint, b.width() - 22 * dp, TextUtils.TruncateAt.END);
                canvas.drawText(title, 0, title.length(), b.left + 11 * dp,
                        b.top + (sub == null ? b.height() / 2 + 5 * dp : 23 * dp), textPaint);
                if (sub != null) {
                    textPaint.setColor(theme.panelSub);
                    textPaint.setTextSize(11.5f * dp);
                    canvas.drawText(sub, b.left + 11 * dp, b.top + 44 * dp, textPaint);
                }
                continue;
            }

            // 格子模式：按下高亮、流式模式：常显的小标签底
            if (i == pressed || mode == FLOW) {
                fillPaint.setColor(i == pressed ? theme.chipBg : blend(theme.panelBg, theme.chipBg));
                canvas.drawRoundRect(b.left + 3 * dp, b.top + 3 * dp,
                        b.right - 3 * dp, b.bottom - 3 * dp, 9 * dp, 9 * dp, fillPaint);
            }
            textPaint.setColor(highlightFirst && i == 0 ? theme.candFirst : theme.panelText);
            textPaint.setTextSize(textSize * dp);
            textPaint.setTextAlign(Paint.Align.CENTER);
            int nl = label.indexOf('\n');
            // nl > 0 sends a label that starts with a newline, or has none, to the single-line
            // branch.
            if (nl > 0) {
                // 带副标的格子：主符 + 小字副标
                // 格子模式下常驻色块底
                if (mode == CELLS) {
                    // Two-part cells also get a 4dp-inset fill, drawn over any 3dp one, whether
                    // pressed or not.
                    fillPaint.setColor(i == pressed ? theme.chipBg : blend(theme.panelBg, theme.chipBg));
                    canvas.drawRoundRect(b.left + 4 * dp, b.top + 4 * dp,
                            b.right - 4 * dp, b.bottom - 4 * dp, 12 * dp, 12 * dp, fillPaint);
                }
                CharSequence main = TextUtils.ellipsize(label.substring(0, nl), textPaint,
                        b.width() - 8 * dp, TextUtils.TruncateAt.END);
                canvas.drawText(main, 0, main.length(), b.centerX(), b.centerY() - 2 * dp, textPaint);
                // The secondary text is 82% of the main size in the highlight colour, with its
                // baseline 0.95 text sizes below centre.
                textPaint.setTextSize(textSize * 0.82f * dp);
                textPaint.setColor(theme.candHl);
                CharSequence sub = TextUtils.ellipsize(label.substring(nl + 1), textPaint,
                        b.width() - 8 * dp, TextUtils.TruncateAt.END);
                canvas.drawText(sub, 0, sub.length(), b.centerX(),
                        b.centerY() + textSize * dp * 0.95f, textPaint);
            } else {
                CharSequence t = TextUtils.ellipsize(label, textPaint, b.width() - 8 * dp,
                        TextUtils.TruncateAt.END);
                // Putting the baseline 0.35 text sizes below centre roughly centres the glyphs
                // vertically.
                canvas.drawText(t, 0, t.length(), b.centerX(),
                        b.centerY() + textSize * dp * 0.35f, textPaint);
            }
            // Alignment goes back to LEFT because the LIST branch and the next pass draw
            // left-aligned text.
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        canvas.restore();

        // 底部分页签
        float ty = h - tabH();
        fillPaint.setColor(theme.candDivider);
        // 1dp divider along the top of the tab strip.
        canvas.drawRect(0, ty, w, ty + dp, fillPaint);
        // 「返回」文字按钮
        textPaint.setTextSize(14 * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(theme.candHl);
        // Centred at 27dp, the middle of the 54dp area that click treats as back.
        canvas.drawText("返回", 27 * dp, ty + tabH() / 2 + 5 * dp, textPaint);
        // 分页签
        for (int i = 0; i < tabBoxes.size(); i++) {
            RectF b = tabBoxes.get(i);
            if (i == tab) {
                fillPaint.setColor(theme.chipBg);
                canvas.drawRoundRect(b.left + 3 * dp, b.top + 5 * dp, b.right - 3 * dp, b.bottom - 5 * dp,
                        14 * dp, 14 * dp, fillPaint);
            }
            textPaint.setColor(i == tab ? theme.candHl : theme.panelText);
            // Tab labels reuse the 14dp size set for the back label.
            CharSequence tt = TextUtils.ellipsize(tabs.get(i), textPaint, b.width() - 6 * dp,
                    TextUtils.TruncateAt.END);
            canvas.drawText(tt, 0, tt.length(), b.centerX(), b.centerY() + 5 * dp, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Averages each RGB channel and keeps the larger alpha. Example: 0xFF202020 and 0xFF606060
     * give 0xFF404040.
     */
    static int blend(int a, int b) {
        return Color.argb(Math.max(Color.alpha(a), Color.alpha(b)),
                (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
    }
}

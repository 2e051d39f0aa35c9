/*
 * Draws and handles touches for the strip above an input-method keyboard, choosing one of four
 * modes on each frame in onDraw: voice status, a timed notice, a tool strip, or a horizontally
 * scrolling row of candidates with an optional pinyin line and a fixed expand button. show()
 * stores the candidates and calls measureBoxes, whose boxes both hit() and onDraw read. scrollX
 * shifts those boxes and is moved by drags, by flings through the OverScroller, and by
 * computeScroll. Touches pass through a GestureDetector to hit(), and tap() turns the result into
 * Listener callbacks. Nothing is drawn until a theme is set, and no callback fires until ls is
 * set.
 */
package com.jalrevo.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
 * 顶部候选区：上排拼音 + 下排候选词（可横向滚动），最右"展开"按钮；无候选时显示工具条。
 * 点候选上屏，长按候选回调 onCandLong。
 */
public final class CandBar extends View {

  /**
   * onPick and onCandLong receive indexes into the list last given to show(), and onTool receives
   * an entry of TOOLS.
   */
  public interface Listener {
    void onPick(int index);
    /** 点击展开按钮 */
    void onExpand();
    /** 长按候选 */
    void onCandLong(int index);
    /** 无候选时点工具条图标（tool 为 TOOLS 中的 id），供 IME 分发 */
    void onTool(String tool);
  }

  /** 无候选时显示的工具条（图标绘制 + 分发 id），热区横向等分 */
  public static final String[] TOOLS = {"menu","emoji","clip","quick","ai","tr","skin","voice","hide"};
  static final String[] TOOL_NAMES = {"菜单","表情","剪贴板","AI帮写","翻译","皮肤","语音","收起"};

  /**
   * While null, onDraw draws nothing and measureBoxes uses a text scale of 1.
   */
  Theme theme;
  /**
   * Holds the caller's list object itself, so boxes only match it after show() has run
   * measureBoxes.
   */
  List<String> cands = new ArrayList<>();
  String preedit = "";
  /**
   * When true, the first candidate is not emphasised and the expand chevron is replaced by a
   * cross.
   */
  boolean predicting = false;
  /** 语音状态条：麦克风 + 提示文字 + "完成" */
  public boolean voiceOn = false;
  public String voiceMsg = "";
  /** 录音音量 0~1：决定麦克风外圈脉冲幅度 */
  public float voiceLvl = 0f;
  /** 忙碌时提示后追加三点跳动 */
  public boolean voiceBusy = false;
  /**
   * Set on the first voice frame drawn while it is still zero, and the busy-dots phase counts from
   * it.
   */
  long voiceT0 = 0;
  /** 功能通知，到期自动消失；有候选时仍候选优先 */
  String notice = null;
  /**
   * Wall-clock deadline in milliseconds; tap() sets it to 0 to dismiss a notice that has an
   * action.
   */
  long noticeUntil = 0;
  /** 工具条左下角角标，非空时显示 */
  public String badge = null;
  /**
   * Shared by candidates, voice text, notices and the glyph icons, so each user sets its own size,
   * colour and bold and puts alignment back to LEFT after using CENTER.
   */
  final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint preeditPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /** 候选横向布局：每个候选的热区 + 总宽 */
  final ArrayList<RectF> boxes = new ArrayList<>();
  /**
   * Right edge of the last box plus a 4dp margin; maxScroll measures overflow against it.
   */
  float contentW = 0;
  /**
   * Horizontal content offset in pixels, kept within 0..maxScroll by scrollTo and written directly
   * by computeScroll during a fling.
   */
  float scrollX = 0;
  /**
   * Index of the highlighted box during a touch, or -1; in tool mode it indexes TOOLS.
   */
  int pressed = -1;
  /**
   * Reused by the expand chevron, drawTool and star; drawTool resets it once per icon, so both
   * stars of the "ai" icon build up in one path.
   */
  final Path path = new Path();
  /** 翻译开关态 + "新功能"红点 */
  public boolean tlOn = false;
  public boolean trNew = false;
  /** 通知动作：设置后点击通知条执行该动作并关闭通知 */
  public Runnable noticeAction = null;
  /**
   * TextUtils.ellipsize needs a TextPaint, so textPaint's current settings are copied here before
   * each call.
   */
  final TextPaint ellipsizePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  final OverScroller scroller;
  final GestureDetector gestureDetector;
  /**
   * Multiplier from dp to pixels, applied to every size in this class.
   */
  final float density = getResources().getDisplayMetrics().density;

  public CandBar(Context c) {
    super(c);
    scroller = new OverScroller(c);
    iconPaint.setStyle(Paint.Style.STROKE);
    iconPaint.setStrokeCap(Paint.Cap.ROUND);
    iconPaint.setStrokeJoin(Paint.Join.ROUND);
    gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent e) {
        // Stops any fling so that touching freezes the row, and returning true lets onTouchEvent
        // report the DOWN as handled, so the view receives the rest of the gesture.
        scroller.forceFinished(true);
        pressed = hit(e.getX(), e.getY());
        invalidate();
        return true;
      }

      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        pressed = -1;
        // dx is the previous x minus the current x, so dragging left by 30px gives dx = 30 and
        // raises scrollX by 30, bringing later candidates into view.
        scrollTo(scrollX + dx);
        return true;
      }

      @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        pressed = -1;
        // Velocity is negated because a leftward swipe has negative vx but must increase scrollX;
        // the range is 0..maxScroll with no overscroll.
        scroller.fling((int) scrollX, 0, (int) -vx, 0, 0, (int) Math.max(0, maxScroll()), 0, 0);
        postInvalidateOnAnimation();
        return true;
      }

      @Override public boolean onSingleTapUp(MotionEvent e) {
        // The hit is taken before pressed is cleared, and tap() decides what it means.
        int hit = hit(e.getX(), e.getY());
        pressed = -1;
        invalidate();
        tap(hit, e.getX());
        return true;
      }

      @Override public void onLongPress(MotionEvent e) {
        int hit = hit(e.getX(), e.getY());
        pressed = -1;
        invalidate();
        // Long presses act only on candidates; the expand button (-2) and tool-strip taps are
        // ignored here.
        if (hit >= 0 && !cands.isEmpty() && ls != null) ls.onCandLong(hit);
      }
    });
    gestureDetector.setIsLongpressEnabled(true);
  }

  /**
   * Box widths depend on the theme's text scale, so they are measured again.
   */
  public void setTheme(Theme t) { this.theme = t; measureBoxes(); invalidate(); }

  /** 展示候选（默认第一个加粗突出）；predicting=true 时全部同色 */
  public void show(List<String> c, String py, boolean predicting) {
    // A null list becomes a new empty list, which switches the view to tool or notice mode.
    this.cands = c == null ? new ArrayList<>() : c;
    this.preedit = py == null ? "" : py;
    this.predicting = predicting;
    // Each new candidate set starts scrolled to the left edge, and any fling in progress is
    // stopped.
    scrollX = 0;
    scroller.forceFinished(true);
    measureBoxes();
    invalidate();
  }

  public void clear() { show(null, "", false); }

  public boolean hasCands() { return !cands.isEmpty(); }

  /** 功能通知，ms 毫秒后消失；可附点击动作 */
  public void notice(String msg, int ms) { notice(msg, ms, null); }

  /**
   * The deadline is the current time plus ms, so ms = 2000 keeps the notice for two seconds unless
   * candidates or voice mode take over.
   */
  public void notice(String msg, int ms, Runnable action) {
    notice = msg;
    noticeAction = action;
    noticeUntil = System.currentTimeMillis() + ms;
    invalidate();
    // 到点刷新一次：下次交互/重绘自动清掉过期通知
    postDelayed(this::invalidate, ms + 50);
  }

  boolean noticeShowing() {
    // Uses the same test as onDraw, so candidates and voice mode hide a notice even before it
    // expires.
    return notice != null && System.currentTimeMillis() < noticeUntil && cands.isEmpty() && !voiceOn;
  }

  float expandW() { return 40 * density; }

  /**
   * For example, with width 1080, density 3 and contentW 1500: the visible width is 1080 - 120 =
   * 960, so the maximum scroll is 540.
   */
  float maxScroll() {
    float vis = getWidth() - expandW();
    return Math.max(0, contentW - vis);
  }

  void scrollTo(float x) {
    scrollX = Math.max(0, Math.min(x, maxScroll()));
    invalidate();
  }

  /**
   * Lays the boxes out left to right from 6dp, each as wide as its text plus 22dp and at least
   * 40dp. With density 2 and a 30px word, the width is max(30 + 44, 80) = 80. The top drops to
   * 16dp when the pinyin row shows, and before layout the height is taken as 46dp; onSizeChanged
   * runs this again once the real size is known.
   */
  void measureBoxes() {
    boxes.clear();
    float x = 6 * density;
    // Must match the text size in onDraw, or the text would not fit its hit box.
    textPaint.setTextSize(18.5f * density * (theme == null ? 1f : theme.textScale));
    float y0 = preedit.isEmpty() ? 0 : 16 * density;
    float y1 = getHeight() == 0 ? 46 * density : getHeight();
    for (int i = 0; i < cands.size(); i++) {
      String s = cands.get(i);
      // 单字/短词热区不小于 40dp
      float w = Math.max(textPaint.measureText(s) + 22 * density, 40 * density);
      boxes.add(new RectF(x, y0, x + w, y1));
      x += w;
    }
    contentW = x + 4 * density;
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) { measureBoxes(); }

  /**
   * Returns a TOOLS index in tool mode, -2 for the expand button, a candidate index, or -1; y is
   * not used. In tool mode with width 900, each slot is 100px wide, so x = 250 gives 2, which is
   * "clip".
   */
  int hit(float x, float y) {
    if (cands.isEmpty()) {
      int n = TOOLS.length;
      float cw = (float) getWidth() / n;
      int i = (int) (x / cw);
      return (i >= 0 && i < n) ? i : -1;
    }
    // Tested before adding scrollX because the button stays fixed while the row scrolls.
    if (x > getWidth() - expandW()) return -2;            // 展开按钮
    // Converts the view x to content x, the coordinates the boxes use.
    float wx = x + scrollX;
    for (int i = 0; i < boxes.size(); i++) {
      if (wx >= boxes.get(i).left && wx < boxes.get(i).right) return i;
    }
    return -1;
  }

  /**
   * Priority order: voice mode, a notice with an action, the tool strip, expand, then a candidate.
   * A notice without an action falls through to tool dispatch because the candidate list is empty.
   */
  void tap(int hit, float x) {
    if (ls == null) return;
    if (voiceOn && cands.isEmpty()) { ls.onTool("voice"); return; }  // 语音状态：任意点击交给 voice 工具键
    if (noticeShowing()) {
      // The action and deadline are cleared before the action runs, so a new notice posted by the
      // action is not wiped out.
      if (noticeAction != null) { Runnable a = noticeAction; noticeAction = null; noticeUntil = 0; invalidate(); a.run(); return; }
    }
    if (cands.isEmpty()) { if (hit >= 0) ls.onTool(TOOLS[hit]); return; }
    if (hit == -2) { ls.onExpand(); return; }
    if (hit >= 0) ls.onPick(hit);
  }

  @Override public boolean onTouchEvent(MotionEvent e) {
    // UP and CANCEL always clear the highlight, including after a drag or fling, where no tap
    // callback runs.
    boolean handled = gestureDetector.onTouchEvent(e);
    if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      pressed = -1;
      invalidate();
    }
    return handled;
  }

  /** 语音状态：麦克风 + 提示 + 右侧"完成" */
  void drawVoice(Canvas c, float w, float h) {
    long now = System.currentTimeMillis();
    if (voiceT0 == 0) voiceT0 = now;
    float cx = 24 * density, cy = h / 2;
    float r = 11 * density;
    // 麦克风底：跟音量脉冲的外圈
    fillPaint.setColor(theme.candHl);
    // As voiceLvl goes from 0 to 1, alpha goes from 60 to 180 and the ring radius grows from r+3dp
    // to r+10dp.
    fillPaint.setAlpha((int) (voiceLvl * 120) + 60);
    c.drawCircle(cx, cy, r + 3 * density + 7 * density * voiceLvl, fillPaint);
    fillPaint.setAlpha(255);
    fillPaint.setColor(theme.candHl);
    c.drawCircle(cx, cy, r, fillPaint);
    iconPaint.setColor(theme.dark ? 0xFF1A1206 : 0xFFFFFFFF);
    iconPaint.setStrokeWidth(1.8f * density);
    iconPaint.setStyle(Paint.Style.STROKE);
    c.drawRoundRect(cx - 3 * density, cy - 6.5f * density, cx + 3 * density, cy + 2.5f * density, 3 * density, 3 * density, iconPaint);
    c.drawArc(cx - 5.5f * density, cy - 5 * density, cx + 5.5f * density, cy + 5 * density, 20, 140, false, iconPaint);
    c.drawLine(cx, cy + 5 * density, cx, cy + 7.5f * density, iconPaint);
    // 右"完成"胶囊
    textPaint.setTextSize(14 * density);
    textPaint.setFakeBoldText(true);
    float dw = textPaint.measureText("完成") + 22 * density;
    RectF db = new RectF(w - dw - 6 * density, 7 * density, w - 6 * density, h - 7 * density);
    fillPaint.setColor(theme.chipBg);
    c.drawRoundRect(db, db.height() / 2, db.height() / 2, fillPaint);
    textPaint.setColor(theme.candHl);
    textPaint.setTextAlign(Paint.Align.CENTER);
    c.drawText("完成", db.centerX(), db.centerY() + 5 * density, textPaint);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setFakeBoldText(false);
    // 中间提示（麦克风右侧；忙碌时追加三点跳动）
    float tx = cx + r + 12 * density;
    float maxW = db.left - 8 * density - tx;   // 为"完成"按钮让出空间
    textPaint.setTextSize(14 * density);
    textPaint.setColor(theme.candText);
    String msg = voiceMsg;
    if (voiceBusy) {
      // The phase moves on every 300ms through four frames; 1000ms after voiceT0, 1000/300 = 3
      // selects "○●○".
      int p = (int) ((now - voiceT0) / 300 % 4);
      String[] dots = {"●○○","○●○","○○●","○●○"};
      msg += " " + dots[p];
    }
    ellipsizePaint.set(textPaint);
    // maxW is clamped at 0 because a long "完成" label on a narrow view could make it negative.
    CharSequence shown = TextUtils.ellipsize(msg, ellipsizePaint, Math.max(0, maxW), TextUtils.TruncateAt.END);
    c.drawText(shown, 0, shown.length(), tx, cy + 5 * density, textPaint);
    // Redraws every 120ms while voice mode is drawn, which drives both the pulse and the dots, and
    // stops once onDraw no longer reaches drawVoice.
    postInvalidateDelayed(120);             // 脉冲动画
  }

  /**
   * Called by View while drawing; it copies the fling position into scrollX and asks for another
   * frame until the scroller finishes.
   */
  @Override public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollX = scroller.getCurrX();
      postInvalidateOnAnimation();
    }
  }

  @Override protected void onDraw(Canvas c) {
    if (theme == null) return;
    float w = getWidth(), h = getHeight();
    // 背景色非全透明时才绘制
    if (Color.alpha(theme.candBg) > 0) {
      fillPaint.setColor(theme.candBg);
      c.drawRect(0, 0, w, h, fillPaint);
    }

    if (voiceOn && cands.isEmpty()) { drawVoice(c, w, h); return; }
    // The same condition as noticeShowing, with voice mode already handled above.
    if (notice != null && System.currentTimeMillis() < noticeUntil && cands.isEmpty()) {
      // 通知独占整条：字号逐级缩小（不低于 11.5dp），仍超宽则省略号截断
      textPaint.setColor(theme.candHl);
      float sz = 15 * density;
      textPaint.setTextSize(sz);
      // Shrinks in 0.5dp steps from 15dp down to 11.5dp, at most 7 steps; with density 2 that is
      // 30px down to 23px.
      while (textPaint.measureText(notice) > w - 16 * density && sz > 11.5f * density) {
        sz -= 0.5f * density; textPaint.setTextSize(sz);
      }
      ellipsizePaint.set(textPaint);
      // Text that is still too wide at the smallest size is cut with an ellipsis to the same
      // 16dp-inset width.
      CharSequence shown = TextUtils.ellipsize(notice, ellipsizePaint, w - 16 * density, TextUtils.TruncateAt.END);
      textPaint.setTextAlign(Paint.Align.CENTER);
      c.drawText(shown, 0, shown.length(), w / 2, h / 2 + 5 * density, textPaint);
      textPaint.setTextAlign(Paint.Align.LEFT);
      return;
    }
    if (cands.isEmpty()) { drawTools(c, w, h); return; }

    // 拼音排
    if (!preedit.isEmpty()) {
      preeditPaint.setColor(theme.candPinyin);
      preeditPaint.setTextSize(12.5f * density);
      c.drawText(preedit, 10 * density, 13 * density, preeditPaint);
    }

    // 候选区（剪裁到展开按钮前）
    c.save();
    c.clipRect(0, 0, w - expandW(), h);
    c.translate(-scrollX, 0);
    // Without pinyin, the text sits just below the centre line. With pinyin, it is centred in the
    // area below the 16dp pinyin row, then lowered 6dp to reach the baseline.
    float baseline = preedit.isEmpty() ? h / 2 + 6.5f * density : 16 * density + (h - 16 * density) / 2 + 6 * density;
    textPaint.setTextSize(18.5f * density * theme.textScale);
    textPaint.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < boxes.size(); i++) {
      RectF b = boxes.get(i);
      // Compared in content coordinates, so only boxes overlapping the visible range are drawn.
      if (b.right < scrollX || b.left > scrollX + w) continue;
      if (i == pressed) {  // 按下高亮
        fillPaint.setColor(theme.chipBg);
        c.drawRoundRect(b.left + 2 * density, b.top + 3 * density, b.right - 2 * density,
            b.bottom - 3 * density, 8 * density, 8 * density, fillPaint);
      }
      boolean first = i == 0 && !predicting;   // 预测时全部同色
      textPaint.setColor(first ? theme.candFirst : theme.candText);
      textPaint.setFakeBoldText(first);
      c.drawText(cands.get(i), b.centerX(), baseline, textPaint);
      textPaint.setFakeBoldText(false);
    }
    c.restore();
    textPaint.setTextAlign(Paint.Align.LEFT);

    // 展开按钮
    float ex = w - expandW();
    fillPaint.setColor(theme.candDivider);
    // A vertical divider one dp wide, inset 10dp from the top and bottom.
    c.drawRect(ex, 10 * density, ex + density, h - 10 * density, fillPaint);
    iconPaint.setColor(theme.candHl);
    iconPaint.setStrokeWidth(2 * density);
    // Lowered 6dp when the pinyin row is shown, to line up with the candidate text.
    float ecx = ex + expandW() / 2, ecy = h / 2 + (preedit.isEmpty() ? 0 : 6 * density);
    if (predicting) {  // 预测时显示 ×
      float r = 5 * density;
      c.drawLine(ecx - r, ecy - r, ecx + r, ecy + r, iconPaint);
      c.drawLine(ecx - r, ecy + r, ecx + r, ecy - r, iconPaint);
    } else {  // 展开 ⌄
      path.reset();
      path.moveTo(ecx - 6 * density, ecy - 3 * density);
      path.lineTo(ecx, ecy + 3 * density);
      path.lineTo(ecx + 6 * density, ecy - 3 * density);
      c.drawPath(path, iconPaint);
    }
  }

  /** 无候选时的工具条：等分热区 + 图标自绘 */
  void drawTools(Canvas c, float w, float h) {
    // Divides the width equally among TOOLS, the same slots hit() uses, so each highlight matches
    // its touch area.
    int n = TOOLS.length;
    float cw = w / n;
    // With density 3 and h = 138px: 0.26 × 138 = 35.9 against 33, so the radius is 33.
    float size = Math.min(0.26f * h, 11 * density);   // 图标半径：26% 条高，不超过 11dp
    iconPaint.setStrokeWidth(1.7f * density);
    for (int i = 0; i < n; i++) {
      float cx = i * cw + cw / 2, cy = h / 2;
      if (i == pressed) {
        fillPaint.setColor(theme.chipBg);
        c.drawCircle(cx, cy, 0.36f * h, fillPaint);
      }
      boolean ac = TOOLS[i].equals("tr");              // 翻译开关：开启态填色高亮
      if (ac && tlOn) {
        fillPaint.setColor(theme.candHl);
        fillPaint.setAlpha(46);
        c.drawCircle(cx, cy, 0.34f * h, fillPaint);
        fillPaint.setAlpha(255);
      }
      // AI 帮写常驻高亮色；翻译开启时也高亮
      iconPaint.setColor(TOOLS[i].equals("ai") || (ac && tlOn) ? theme.candHl : theme.candText);
      drawTool(c, TOOLS[i], cx, cy, size);
      if (ac && trNew && !tlOn) {               // "新功能" 红点
        fillPaint.setColor(0xFFE5484D);
        // Placed above and to the right of the icon, scaled by the icon radius.
        c.drawCircle(cx + 1.05f * size, cy - 1.0f * size, 3.2f * density, fillPaint);
      }
    }
    // 工具条左下角角标
    if (badge != null) {
      preeditPaint.setColor(theme.candHl);
      preeditPaint.setTextSize(9 * density);
      c.drawText(badge, 4 * density, h - 4 * density, preeditPaint);
    }
  }

  /**
   * r is the icon's nominal radius. Cases that switch to FILL set STROKE again before returning,
   * so the next icon is stroked, and an unknown id draws nothing.
   */
  void drawTool(Canvas c, String t, float cx, float cy, float r) {
    path.reset();
    switch (t) {
      case "menu": {
        // 圈内"弥"字
        iconPaint.setStyle(Paint.Style.STROKE);
        c.drawCircle(cx, cy, 1.05f * r, iconPaint);
        textPaint.setColor(iconPaint.getColor());
        textPaint.setTextSize(1.25f * r);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        c.drawText("弥", cx, cy + r * 0.45f, textPaint);
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.LEFT);
        break;
      }
      case "emoji": {  // 笑脸
        c.drawCircle(cx, cy, r, iconPaint);
        iconPaint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx - r * 0.38f, cy - r * 0.25f, r * 0.12f, iconPaint);
        c.drawCircle(cx + r * 0.38f, cy - r * 0.25f, r * 0.12f, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        c.drawArc(cx - r * 0.55f, cy - r * 0.45f, cx + r * 0.55f, cy + r * 0.55f, 20, 140, false, iconPaint);
        break;
      }
      case "clip": {  // 剪贴板
        c.drawRoundRect(cx - r * 0.75f, cy - r * 0.85f, cx + r * 0.75f, cy + r * 1.05f, r * 0.2f, r * 0.2f, iconPaint);
        c.drawRoundRect(cx - r * 0.35f, cy - r * 1.1f, cx + r * 0.35f, cy - r * 0.65f, r * 0.12f, r * 0.12f, iconPaint);
        c.drawLine(cx - r * 0.4f, cy - r * 0.1f, cx + r * 0.4f, cy - r * 0.1f, iconPaint);
        c.drawLine(cx - r * 0.4f, cy + r * 0.35f, cx + r * 0.25f, cy + r * 0.35f, iconPaint);
        break;
      }
      case "hide": {  // 收起 ⌄
        path.moveTo(cx - r * 0.75f, cy - r * 0.3f);
        path.lineTo(cx, cy + r * 0.4f);
        path.lineTo(cx + r * 0.75f, cy - r * 0.3f);
        c.drawPath(path, iconPaint);
        break;
      }
      case "quick": {  // 快捷短语：带尾巴的对话框 + 两行文字
        float s = 0.95f;
        path.moveTo(cx - r * s, cy - r * 0.75f);
        path.lineTo(cx + r * s, cy - r * 0.75f);
        path.lineTo(cx + r * s, cy + r * 0.45f);
        path.lineTo(cx - r * 0.2f, cy + r * 0.45f);
        path.lineTo(cx - r * 0.6f, cy + r * s);
        path.lineTo(cx - r * 0.6f, cy + r * 0.45f);
        path.lineTo(cx - r * s, cy + r * 0.45f);
        path.close();
        c.drawPath(path, iconPaint);
        c.drawLine(cx - r * 0.5f, cy - r * 0.32f, cx + r * 0.5f, cy - r * 0.32f, iconPaint);
        c.drawLine(cx - r * 0.5f, cy + r * 0.05f, cx + r * 0.2f, cy + r * 0.05f, iconPaint);
        break;
      }
      case "skin": {  // 调色盘 = 皮肤
        path.addCircle(cx, cy, r, Path.Direction.CW);
        c.drawPath(path, iconPaint);
        iconPaint.setStyle(Paint.Style.FILL);
        c.drawCircle(cx - r * 0.42f, cy - r * 0.3f, r * 0.17f, iconPaint);
        c.drawCircle(cx + r * 0.05f, cy - r * 0.55f, r * 0.17f, iconPaint);
        c.drawCircle(cx + r * 0.48f, cy - r * 0.2f, r * 0.17f, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        c.drawCircle(cx + r * 0.25f, cy + r * 0.45f, r * 0.22f, iconPaint);
        break;
      }
      case "voice": {  // 麦克风
        c.drawRoundRect(cx - r * 0.38f, cy - r, cx + r * 0.38f, cy + r * 0.3f, r * 0.38f, r * 0.38f, iconPaint);
        c.drawArc(cx - r * 0.75f, cy - r * 0.6f, cx + r * 0.75f, cy + r * 0.7f, 0, 180, false, iconPaint);
        c.drawLine(cx, cy + r * 0.7f, cx, cy + r * 1.05f, iconPaint);
        break;
      }
      case "ai": {  // 星花（AI 帮写入口）
        // Both stars are added to the same path and filled together in one call.
        star(cx - r * 0.15f, cy + r * 0.1f, r * 0.95f);
        star(cx + r * 0.75f, cy - r * 0.7f, r * 0.4f);
        iconPaint.setStyle(Paint.Style.FILL);
        c.drawPath(path, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        break;
      }
      case "tr": {  // "译"字 + 圆角方框
        float rr = 0.30f * r;
        c.drawRoundRect(cx - r, cy - r, cx + r, cy + r, rr, rr, iconPaint);
        textPaint.setColor(iconPaint.getColor());
        textPaint.setTextSize(1.30f * r);
        textPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText("译", cx, cy + r * 0.45f, textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        break;
      }
    }
  }

  /**
   * Appends a closed four-pointed sparkle to path without resetting it. The control points lie
   * 0.084r from the centre, which pulls each edge far inward.
   */
  void star(float cx, float cy, float r) {
    float k = 0.28f * r;
    path.moveTo(cx, cy - r);
    path.quadTo(cx + k * 0.3f, cy - k * 0.3f, cx + r, cy);
    path.quadTo(cx + k * 0.3f, cy + k * 0.3f, cx, cy + r);
    path.quadTo(cx - k * 0.3f, cy + k * 0.3f, cx - r, cy);
    path.quadTo(cx - k * 0.3f, cy - k * 0.3f, cx, cy - r);
    path.close();
  }

  /**
   * While null, tap() returns at once and long presses are ignored.
   */
  Listener ls;
}

package com.jalrevo.ime.engine;

/**
 * 触摸点 2D 击中：对目标键以外的各键算触点高斯离散代价，
 * 返回的候选 cost 为 BASE + round((dd - ad) * scale)，超过 MAX 的丢弃；
 * 近键优先，最多 2 个 alt。
 */
public final class TouchModel {
    // sigma: 离散方差 = 2σ²（归一化距离变单位）
    public static float SIGMA = 0.42f;
    public static int BASE = 50;
    public static int MAX = 180;

    /**
     * @param target 真实落点的字符
     * @param x,y 触点；keyChar/keyX/keyY 为键盘当前布局，w/h 为键宽高
     * @return 误触替代键（null = 无替代）
     */
    public static Decoder.Tap alts(char target, float x, float y,
                                   char[] keyChar, float[] keyX, float[] keyY,
                                   float w, float h) {
        // Guards against division by zero in normalization.
        if (w <= 0 || h <= 0) return null;
        final int n = keyChar.length;
        // 目标键的归一化触点距离平方，作为基线
        float ad = -1;
        for (int i = 0; i < n; i++) if (keyChar[i] == target) {
            float dx = (x - keyX[i]) / w, dy = (y - keyY[i]) / h;
            ad = dx * dx + dy * dy; break;
        }
        // If the target char is not in the layout, no alternatives are returned.
        if (ad < 0) return null;
        final float sigma = SIGMA;
        // scale = 64/(2σ²)
        final double scale = 64.0 / (2.0f * sigma * sigma);
        int c1 = Integer.MAX_VALUE, c2 = Integer.MAX_VALUE;
        char k1 = 0, k2 = 0;
        for (int i = 0; i < n; i++) {
            if (keyChar[i] == target) continue;     // target 自己不算「离散键」
            float dx = (x - keyX[i]) / w, dy = (y - keyY[i]) / h;
            float dd = dx * dx + dy * dy;
            // A key as far away as the target costs BASE (50). MAX 180 allows a normalized
            // squared-distance excess of about 130/181.4 ≈ 0.72.
            int c = BASE + (int) Math.round((dd - ad) * scale);
            if (c > MAX) continue;                   // 太远 = 不是误触
            // Keeps the two lowest costs. On a tie the earlier key wins.
            if (c < c1) { c2 = c1; k2 = k1; c1 = c; k1 = keyChar[i]; }
            else if (c < c2) { c2 = c; k2 = keyChar[i]; }
        }
        // Char 0 marks "none", so a key whose char is 0 cannot be returned.
        if (k1 == 0) return null;
        if (k2 == 0) return new Decoder.Tap(new char[]{k1}, new int[]{c1});
        return new Decoder.Tap(new char[]{k1, k2}, new int[]{c1, c2});
    }
}

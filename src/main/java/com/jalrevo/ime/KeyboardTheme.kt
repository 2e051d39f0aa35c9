/*
 * Defines a fixed catalogue of keyboard color themes and remembers which one the user picked. Each
 * theme is an immutable value holding ARGB colors for the background, keys, toolbar, pinyin and
 * candidate text, plus a premium flag and a price. select stores a theme id under the "kb_theme"
 * key of the "mile_settings" preferences file, and current reads that id back and resolves it
 * against the catalogue. The two methods share only that one preferences entry, so they must keep
 * using the same file name and key.
 */
package com.jalrevo.ime

import android.content.Context

/**
 * 键盘主题（颜色字段均为 ARGB int）。新增主题只在 companion.ALL 里追加一条。
 */
data class KeyboardTheme(
    val id: String,
    val name: String,                  // 显示名
    val bg: Int,                        // 键盘背景
    val key: Int,                       // 普通键底色
    val keyPressed: Int,                // 按键按下底色
    val keySpecial: Int,                // 功能/小符号键底色
    val keyText: Int,                   // 按键字色
    val specialText: Int,               // 功能键字色
    val barBg: Int,                     // 工具栏背景
    val pinyinText: Int,                // 拼音串色
    val candidateText: Int,             // 候选词色
    val idleText: Int,                  // 候选区提示/辅助字色
    val brandText: Int,                 // 品牌/提示强调色
    val divider: Int,                   // 分隔线
    val premium: Boolean = false,       // 是否付费专属主题
    val price: Int = 0                  // 价格，0=免费
) {
    /**
     * The catalogue and its helpers live on the companion, so callers reach them as
     * KeyboardTheme.ALL, KeyboardTheme.current and KeyboardTheme.select without an instance.
     */
    companion object {
        /**
         * Order matters here: the first entry is the fallback in current, and ids must stay unique
         * because lookup takes the first match. The first five entries keep the defaults (premium
         * false, price 0), and the last five set premium to true with prices of 12, 9, 18, 15 and
         * 15. Colors are written as Long hex literals with an FF alpha byte. For example, toInt()
         * turns 0xFF191033 into a negative Int that has the same 32 bits, which is the form
         * Android color APIs expect.
         */
        val ALL = listOf(
            // === 经典免费款 ===
            KeyboardTheme("ziwei", "紫微星夜（经典）",
                bg = 0xFF191033.toInt(), key = 0xFF2A1D4E.toInt(), keyPressed = 0xFF3D2A6E.toInt(), keySpecial = 0xFF221544.toInt(),
                keyText = 0xFFF5F1FF.toInt(), specialText = 0xFFC9BEE8.toInt(), barBg = 0xFF140B28.toInt(), pinyinText = 0xFFD4AF37.toInt(),
                candidateText = 0xFFF5F1FF.toInt(), idleText = 0xFF9C8FC4.toInt(), brandText = 0xFF6E5BB8.toInt(), divider = 0xFF33265C.toInt()),
            KeyboardTheme("liujin", "紫微鎏金",
                bg = 0xFF2B1B00.toInt(), key = 0xFF4A3300.toInt(), keyPressed = 0xFF6B4D00.toInt(), keySpecial = 0xFF3A2800.toInt(),
                keyText = 0xFFFFF3D6.toInt(), specialText = 0xFFE8CE96.toInt(), barBg = 0xFF231600.toInt(), pinyinText = 0xFFFFD700.toInt(),
                candidateText = 0xFFFFF8E7.toInt(), idleText = 0xFFC9A85C.toInt(), brandText = 0xFFB08800.toInt(), divider = 0xFF5C4700.toInt()),
            KeyboardTheme("longhua", "龙华琉璃",
                bg = 0xFF06231F.toInt(), key = 0xFF0E4038.toInt(), keyPressed = 0xFF155C50.toInt(), keySpecial = 0xFF0A332C.toInt(),
                keyText = 0xFFE8FFF9.toInt(), specialText = 0xFF9ED9C8.toInt(), barBg = 0xFF041B17.toInt(), pinyinText = 0xFF37E2B5.toInt(),
                candidateText = 0xFFE8FFF9.toInt(), idleText = 0xFF7FB8A8.toInt(), brandText = 0xFF1F8F78.toInt(), divider = 0xFF1D4F45.toInt()),
            KeyboardTheme("moyu", "墨玉白（日间护眼）",
                bg = 0xFFF2EFF7.toInt(), key = 0xFFE4DEF0.toInt(), keyPressed = 0xFFCFC4E4.toInt(), keySpecial = 0xFFEAE5F4.toInt(),
                keyText = 0xFF2A2140.toInt(), specialText = 0xFF6B5F8A.toInt(), barBg = 0xFFE9E4F2.toInt(), pinyinText = 0xFF7A5FC0.toInt(),
                candidateText = 0xFF2A2140.toInt(), idleText = 0xFF8D82A8.toInt(), brandText = 0xFF9C8FC4.toInt(), divider = 0xFFD4CCE6.toInt()),
            KeyboardTheme("fuhong", "弥勒福红",
                bg = 0xFF33060D.toInt(), key = 0xFF571020.toInt(), keyPressed = 0xFF7A1830.toInt(), keySpecial = 0xFF460B18.toInt(),
                keyText = 0xFFFFEDE6.toInt(), specialText = 0xFFE8B8A8.toInt(), barBg = 0xFF2A050A.toInt(), pinyinText = 0xFFFFB300.toInt(),
                candidateText = 0xFFFFF3E8.toInt(), idleText = 0xFFD9A08C.toInt(), brandText = 0xFFC25E3A.toInt(), divider = 0xFF6B2418.toInt()),
            KeyboardTheme("dijin", "紫微帝金·尊享 💎12✦",
                bg = 0xFF120603.toInt(), key = 0xFF3A1B02.toInt(), keyPressed = 0xFF5C2F05.toInt(), keySpecial = 0xFF2C1402.toInt(),
                keyText = 0xFFFFE7B0.toInt(), specialText = 0xFFD9B36A.toInt(), barBg = 0xFF0D0402.toInt(), pinyinText = 0xFFFFC53D.toInt(),
                candidateText = 0xFFFFF2D9.toInt(), idleText = 0xFFC9A25C.toInt(), brandText = 0xFFA87B1E.toInt(), divider = 0xFF4A3208.toInt(), premium = true, price = 12),
            KeyboardTheme("tianqing", "龙华天青·尊享 💎9✦",
                bg = 0xFF03121E.toInt(), key = 0xFF06283D.toInt(), keyPressed = 0xFF0A3B57.toInt(), keySpecial = 0xFF05202F.toInt(),
                keyText = 0xFFDDF5FF.toInt(), specialText = 0xFF93CBE8.toInt(), barBg = 0xFF020D16.toInt(), pinyinText = 0xFF37C8FF.toInt(),
                candidateText = 0xFFE8F8FF.toInt(), idleText = 0xFF7FAEC7.toInt(), brandText = 0xFF1B8FC4.toInt(), divider = 0xFF123B54.toInt(), premium = true, price = 9),
            KeyboardTheme("shiergong", "十二宫鎏金·尊享 💎18✦",
                bg = 0xFF0F0820.toInt(), key = 0xFF241548.toInt(), keyPressed = 0xFF3A2470.toInt(), keySpecial = 0xFF1B0F38.toInt(),
                keyText = 0xFFF7EFFF.toInt(), specialText = 0xFFC0A8F0.toInt(), barBg = 0xFF0A0518.toInt(), pinyinText = 0xFFFFD24A.toInt(),
                candidateText = 0xFFFFF6E0.toInt(), idleText = 0xFFA88FD0.toInt(), brandText = 0xFF8E6FD8.toInt(), divider = 0xFF2C1B58.toInt(), premium = true, price = 18),
            KeyboardTheme("liunian", "流年锦鲤·尊享 💎15✦",
                bg = 0xFFFFF4EC.toInt(), key = 0xFFFFD9C4.toInt(), keyPressed = 0xFFFFC1A0.toInt(), keySpecial = 0xFFFFE7D6.toInt(),
                keyText = 0xFF7A2E1A.toInt(), specialText = 0xFFB05A3A.toInt(), barBg = 0xFFFFEDE2.toInt(), pinyinText = 0xFFE23C0F.toInt(),
                candidateText = 0xFF5A2010.toInt(), idleText = 0xFFC08868.toInt(), brandText = 0xFFD4552B.toInt(), divider = 0xFFEED5C5.toInt(), premium = true, price = 15),
            KeyboardTheme("benmingfo", "本命佛琉璃·尊享 💎15✦",
                bg = 0xFF02211C.toInt(), key = 0xFF0B3A30.toInt(), keyPressed = 0xFF10584A.toInt(), keySpecial = 0xFF083028.toInt(),
                keyText = 0xFFEDFFF7.toInt(), specialText = 0xFF9CD8C4.toInt(), barBg = 0xFF011915.toInt(), pinyinText = 0xFFFFC53D.toInt(),
                candidateText = 0xFFEDFFF7.toInt(), idleText = 0xFF7FB8A6.toInt(), brandText = 0xFFC9971E.toInt(), divider = 0xFF0F4A3E.toInt(), premium = true, price = 15)
        )

        fun current(context: Context): KeyboardTheme {
            // When nothing has been saved yet, the default id "ziwei" is returned, which matches
            // the first entry. The result is typed String? in Kotlin, so a null here simply
            // matches no theme.
            val id = context.getSharedPreferences("mile_settings", Context.MODE_PRIVATE)
                .getString("kb_theme", "ziwei")
            // The lookup is a linear scan over the ten entries. An id that matches none of them,
            // such as one that was saved and later removed from the list, resolves to ALL.first().
            // This never throws, because the list is non-empty.
            return ALL.firstOrNull { it.id == id } ?: ALL.first()
        }

        /**
         * The id is stored as given, without checking it against ALL or its premium flag. An
         * unknown id therefore only shows up later, when current falls back to the first theme.
         */
        fun select(context: Context, id: String) {
            // apply() updates the in-memory preferences right away and writes to disk in the
            // background. A current call made afterwards in the same process therefore already
            // sees the new id.
            context.getSharedPreferences("mile_settings", Context.MODE_PRIVATE)
                .edit().putString("kb_theme", id).apply()
        }
    }
}

/*
 * Describes keyboard pages as rows of Key values for a view to lay out: a 26-key letter page, a
 * nine-key page and two symbol pages. A negative code marks an action constant, and any other code
 * is the character the key produces. Within a row, weight sets each key's share of the width. Each
 * function builds new lists on every call and keeps no state.
 */
package com.jalrevo.ime

/**
 * 键盘数据模型：把"键位布局"从视图中抽离。
 */
object KeyboardLayout {

    /**
     * A key's code is either one of the negative ACTION_ constants below or a character code. Its
     * weight is relative to the other keys in the same row.
     */
    data class Key(
        val label: String,
        /** 负数为功能键常量；否则为字符码（空格键用 ' '） */
        val code: Int,
        /** 宽度权重，1.0 = 普通键 */
        val weight: Float = 1f
    )

    // 特殊功能键常量（负数，避免与字符 code 冲突）
    const val ACTION_SHIFT = -1      // Shift
    const val ACTION_DELETE = -2
    const val ACTION_ENTER = -3
    const val ACTION_MODE_CHANGE = -4 // 切换中/英
    const val ACTION_SYMBOLS = -5    // 切换符号页
    const val ACTION_BACK_LETTERS = -6// 返回字母页
    const val ACTION_T9_TOGGLE = -7   // 26 键/九键 切换

    enum class Page { LETTERS, SYMBOLS_1, SYMBOLS_2 }

    // ---------- 26 键字母页 ----------

    fun letters(zh: Boolean, upper: Boolean): List<List<Key>> {
        // Capitals are used only when upper is set in English mode. With upper=true, 'q' gives
        // label "Q" and code 81, but in Chinese mode it stays "q" with code 113.
        fun key(c: Char, upper: Boolean): Key {
            val code = if (upper && !zh) c.uppercaseChar().code else c.code
            val label = if (upper && !zh) c.uppercaseChar().toString() else c.toString()
            return Key(label, code)
        }
        val r1 = "qwertyuiop".map { key(it, upper) }
        val r2 = "asdfghjkl".map { key(it, upper) }
        val r3 = buildList {
            // Chinese mode has no Shift key, so the mode key and the delete key widen to fill its
            // space. The weights add up to 1.5+7+1.5=10 in Chinese mode and 1.1+1.1+7+1.4=10.6 in
            // English mode.
            add(Key(if (zh) "中/EN" else "中/EN", ACTION_MODE_CHANGE, if (zh) 1.5f else 1.1f))
            if (!zh) add(Key("⇧", ACTION_SHIFT, 1.1f))
        }.toMutableList().apply {
            addAll("zxcvbnm".map { key(it, upper) })
            add(Key("⌫", ACTION_DELETE, if (zh) 1.5f else 1.4f))
        }
        val r4 = buildList {
            add(Key("123", ACTION_SYMBOLS, 1.2f))
            add(Key("9键", ACTION_T9_TOGGLE, 1.2f))
            // In Chinese mode the comma and period keys produce the full-width characters '，' and
            // '。' instead of the ASCII ones.
            add(Key(if (zh) "，" else ",", if (zh) '，'.code else ','.code, 0.8f))
            // The space key uses the code of ' ', as the Key doc comment says, and has no negative
            // action constant.
            add(Key("空格", ' '.code, 4.2f))
            add(Key(if (zh) "。" else ".", if (zh) '。'.code else '.'.code, 0.8f))
            add(Key("⏎", ACTION_ENTER, 1.2f))
        }
        // Rows are listed from top to bottom.
        return listOf(r1, r2, r3, r4)
    }

    // ---------- 九键页 T9 ----------

    fun t9(): List<List<Key>> {
        // 3x3 digit layout + bottom row.
        return listOf(
            listOf(Key("1 .,?", '1'.code), Key("2 abc", '2'.code), Key("3 def", '3'.code)),
            listOf(Key("4 ghi", '4'.code), Key("5 jkl", '5'.code), Key("6 mno", '6'.code)),
            listOf(Key("7 pqrs", '7'.code), Key("8 tuv", '8'.code), Key("9 wxyz", '9'.code)),
            listOf(
                Key("26键", ACTION_T9_TOGGLE, 1.2f),
                Key("符", ACTION_SYMBOLS, 1.2f),
                Key("空格", ' '.code, 4.2f),
                Key("⌫", ACTION_DELETE, 1.2f),
                Key("⏎", ACTION_ENTER, 1.2f)
            )
        )
    }

    // ---------- 符号页 ----------

    fun symbols(page: Int): List<List<Key>> {
        fun row(s: String): List<Key> = s.map { Key(it.toString(), it.code) }
        // Only page 1 gives the first symbol page. Any other value, such as 0, 2 or 3, gives the
        // second.
        return if (page == 1) {
            listOf(
                row("1234567890"),
                row("@#\$%&-+()/"),
                listOf(Key("⇥", ACTION_BACK_LETTERS, 1.5f)) + row("*\"':;!?") + listOf(Key("⌫", ACTION_DELETE, 1.5f)),
                bottomRow()
            )
        } else {
            listOf(
                row("~`|^{}€£¥•"),
                row("()[]{}<>\\=_"),
                listOf(Key("⇥", ACTION_BACK_LETTERS, 1.5f)) + row("§¶·…«»") + listOf(Key("⌫", ACTION_DELETE, 1.5f)),
                bottomRow()
            )
        }
    }

    /**
     * Both symbol pages share this bottom row. It always produces full-width punctuation whatever
     * the language mode, and its "abc" key sends the same back-to-letters action as the ⇥ key.
     */
    private fun bottomRow(): List<Key> = listOf(
        Key("abc", ACTION_BACK_LETTERS, 1.5f),
        Key("，", '，'.code),
        Key("空格", ' '.code, 5f),
        Key("。", '。'.code),
        Key("⏎", ACTION_ENTER, 1.5f)
    )
}

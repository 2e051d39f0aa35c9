/*
 * Learns from the user's committed words by keeping three JSON count tables in a private
 * SharedPreferences file: word counts under "freq", counts of word pairs under "bigram", and
 * per-pinyin word counts under "pinyin_map". remember updates all three through one editor. The
 * other methods read those tables to rank candidates, predict next words and match T9 digit input.
 * Reads and writes are gated by the user toggle and the per-field flag, except wordsForPinyin and
 * clear. Any JSON parse error yields an empty result or a skipped update.
 */
package com.jalrevo.ime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Local personalization: boost frequently used words + bigram prediction. */
class LearningEngine(private val context: Context) {

    private val prefs = context.getSharedPreferences("mile_learning", Context.MODE_PRIVATE)

    // Master user toggle (persists).
    var userEnabled: Boolean
        get() = prefs.getBoolean("learning_enabled", true)
        set(v) { prefs.edit().putBoolean("learning_enabled", v).apply() }

    // Per-text-field gate; learning is paused while false.
    @Volatile var fieldAllowed: Boolean = true

    /**
     * Both gates must be true. userEnabled is read from preferences on every call, so a toggle
     * change takes effect immediately.
     */
    private fun active(): Boolean = userEnabled && fieldAllowed

    // Record a committed word. prev = the word committed immediately before it (for bigram).
    fun remember(word: String, pinyin: String?, prev: String?) {
        if (!active() || word.isEmpty()) return
        // One editor carries all updates so they are applied together. Each helper still reads its
        // current JSON from prefs, not from pending edits, which works because the three keys
        // differ.
        val ed = prefs.edit()
        bump(ed, "freq", word)
        if (!pinyin.isNullOrEmpty()) bumpIndex(ed, "pinyin_map", pinyin, word)
        if (!prev.isNullOrEmpty()) bump(ed, "bigram", "$prev\u0001$word")
        ed.apply()
    }

    // Words the user has actually used for a full pinyin (most-used first).
    fun wordsForPinyin(pinyin: String): List<String> {
        if (pinyin.isEmpty()) return emptyList()
        return try {
            val idx = JSONObject(prefs.getString("pinyin_map", "{}"))
            val o = idx.optJSONObject(pinyin) ?: return emptyList()
            // Words are ordered by stored count, highest first. This path does not check active().
            o.keys().asSequence().toList().sortedByDescending { o.optInt(it, 0) }
        } catch (e: Exception) { emptyList() }
    }

    // User's learned words for a possibly partial T9 digit seq (exact match first, then prefix).
    fun learnedWordsForDigits(digits: String, limit: Int = 6): List<String> {
        if (digits.isEmpty() || !active()) return emptyList()
        return try {
            val idx = JSONObject(prefs.getString("pinyin_map", "{}"))
            val exact = ArrayList<Pair<String, Int>>()
            val pre = ArrayList<Pair<String, Int>>()
            for (py in idx.keys()) {
                // Keys made only of digits 2–9 already serve as their own signature. Letter keys
                // are converted by t9Sig, and any other key is skipped. For example, "ni" becomes
                // "64", which matches digits "64" exactly and digits "6" as a prefix.
                val sig = if (py.isNotEmpty() && py.all { it in '2'..'9' }) py else t9Sig(py) ?: continue
                val words = idx.optJSONObject(py) ?: continue
                if (sig == digits) for (w in words.keys()) exact.add(w to words.optInt(w, 0))
                else if (sig.startsWith(digits)) for (w in words.keys()) pre.add(w to words.optInt(w, 0))
            }
            (exact.sortedByDescending { it.second } + pre.sortedByDescending { it.second })
                .map { it.first }.distinct().take(limit)
        } catch (e: Exception) { emptyList() }
    }

    // Map a pinyin string to its T9 digit sequence; null if non-letter/unsupported.
    private fun t9Sig(py: String): String? {
        val sb = StringBuilder()
        // Only lowercase a–z map to a digit. Any other character makes the whole string
        // unsupported.
        for (c in py) sb.append(
            when (c) {
                in 'a'..'c' -> '2'; in 'd'..'f' -> '3'; in 'g'..'i' -> '4'; in 'j'..'l' -> '5'
                in 'm'..'o' -> '6'; in 'p'..'s' -> '7'; in 't'..'v' -> '8'; in 'w'..'z' -> '9'
                else -> return null
            }
        )
        return sb.toString()
    }

    // Learned score for a candidate, boosted by bigram if it follows prev.
    fun boost(word: String, prev: String?): Int {
        if (!active()) return 0
        return try {
            val freq = JSONObject(prefs.getString("freq", "{}"))
            val big = JSONObject(prefs.getString("bigram", "{}"))
            var s = freq.optInt(word, 0)
            // A bigram hit weighs four times a plain use. A word used 3 times that followed prev
            // twice scores 3 + 2*4 = 11.
            if (!prev.isNullOrEmpty()) s += big.optInt("$prev\u0001$word", 0) * 4
            s
        } catch (e: Exception) { 0 }
    }

    // Words the user most often types after `prev`.
    fun nextWords(prev: String, limit: Int = 8): List<String> {
        if (prev.isEmpty() || !active()) return emptyList()
        return try {
            val big = JSONObject(prefs.getString("bigram", "{}"))
            big.keys().asSequence()
                .filter { it.startsWith("$prev\u0001") }
                .map { it.substringAfter("\u0001") to big.optInt(it, 0) }
                .sortedByDescending { it.second }
                .take(limit)
                .map { it.first }
                .toList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Only the learned tables are removed; the learning_enabled toggle is kept.
     */
    fun clear() { prefs.edit().remove("freq").remove("bigram").remove("pinyin_map").apply() }

    private fun bump(ed: SharedPreferences.Editor, key: String, item: String) {
        try {
            val o = JSONObject(prefs.getString(key, "{}"))
            o.put(item, o.optInt(item, 0) + 1)
            // Once a table exceeds 3000 entries, the 500 lowest-count entries are removed, so it
            // falls to about 2500. Ties are broken by key iteration order.
            if (o.length() > 3000) { // cap growth: drop the 500 least-used
                val drop = o.keys().asSequence().sortedBy { o.optInt(it, 0) }.take(500).toSet()
                for (k in drop) o.remove(k)
            }
            // If reading or parsing fails, nothing is put and the stored value stays unchanged.
            ed.putString(key, o.toString())
        } catch (e: Exception) { }
    }

    private fun bumpIndex(ed: SharedPreferences.Editor, key: String, pinyin: String, word: String) {
        try {
            val idx = JSONObject(prefs.getString(key, "{}"))
            // An unseen pinyin gets a new inner object. Unlike bump, this index has no size cap.
            val o = idx.optJSONObject(pinyin) ?: JSONObject()
            o.put(word, o.optInt(word, 0) + 1)
            idx.put(pinyin, o)
            ed.putString(key, idx.toString())
        } catch (e: Exception) { }
    }
}

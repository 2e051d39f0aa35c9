/*
 * Turns typed full pinyin or T9 digit strings into an ordered list of Chinese candidate words for
 * an input method. Both candidate paths fill a LinkedHashSet in priority order, so a word found
 * twice keeps its first slot. They then re-sort by the learning engine's boost and cut the list to
 * the limit. Every lookup goes through exact, which asks the large asset dictionary first and
 * falls back to a small built-in map parsed at construction. The large dictionary loads on a
 * background daemon thread; until it reports loaded, T9 returns nothing and full pinyin skips the
 * large prefix search.
 */
package com.jalrevo.ime

import android.content.Context

/**
 * 全拼候选优先级：
 * 1. 用户造词（完整输入命中最优先）
 * 2. exact(input) 字典里把整串当词条的词组
 * 3. 从左到右贪心分段整句（"nihaoshijie" -> "你好世界"；"xiexieni" -> "谢谢你"）
 * 4. 模糊音变体
 * 5. segmentCompose 整句（取每音节词首字）
 * 6. 前缀联想
 * 7. 整串兜底作为原文候选
 */
class PinyinEngine(private val context: Context, private val learning: LearningEngine) {
    /**
     * Filled by loadBigDictAsync; lookups made before loading finishes see only the built-in map.
     */
    private val bigDict = DictStore()

    fun loadBigDictAsync() {
        Thread {
            // A failed load is swallowed, so the self-test logs below still run against the
            // built-in map.
            try { bigDict.loadFromAssets(context) } catch (_: Exception) {}
            // Logs sample T9 and sentence results once loading has been attempted.
            android.util.Log.d("MileIme", "selftest t9 64 -> " + candidatesT9("64", null, 6))
            android.util.Log.d("MileIme", "selftest t9 94264 -> " + candidatesT9("94264", null, 6))
            android.util.Log.d("MileIme", "selftest sentence nihaoshijie -> " + candidates("nihaoshijie", null, 6))
            android.util.Log.d("MileIme", "selftest sentence xiexieni -> " + candidates("xiexieni", null, 6))
        }.apply { isDaemon = true; start() }
    }

    private fun exact(input: String): List<String>? {
        // 大字典优先，没命中再用内置小字典兜底
        return bigDict.exact(input) ?: dict[input]
    }

    private fun bestWord(pinyin: String): String? = exact(pinyin)?.firstOrNull()

    fun candidates(input: String, prevWord: String?, limit: Int = 16): List<String> {
        if (input.isEmpty()) return emptyList()
        val set = LinkedHashSet<String>(limit * 2)

        // Learned words go in first, already ordered by boost, so they claim the earliest slots.
        for (w in learning.wordsForPinyin(input).sortedByDescending { learning.boost(it, prevWord) }) set.add(w)
        exact(input)?.let { set.addAll(it) }

        if (set.size < limit) greedySentence(input)?.let { set.add(it) }

        // Fuzzy lookups run only while more than four slots are free. With limit 16, a variant
        // stops adding at 13 words and no new variant starts once the set holds 12.
        if (set.size < limit - 4) {
            for (v in fuzzyVariants(input)) {
                if (set.size >= limit - 4) break
                // Words are added one at a time, so a long list stops at the same slot.
                exact(v)?.forEach { if (set.size < limit - 3) set.add(it) }
            }
        }

        // Fills only the remaining slots with syllable-by-syllable compositions.
        if (set.size < limit) segmentCompose(input).take(limit - set.size).forEach { set.add(it) }

        if (set.size < limit) {
            // If the large dictionary is loaded but has no prefix hits, the built-in map is
            // scanned instead. It takes the shortest longer keys first and uses one word from
            // each.
            val prefixHits = if (bigDict.loaded) bigDict.prefixWords(input, limit - set.size)
            else emptyList()
            if (prefixHits.isNotEmpty()) set.addAll(prefixHits)
            else dict.keys.filter { it.length > input.length && it.startsWith(input) }
                .sortedBy { it.length }.take(limit - set.size)
                .forEach { py -> dict[py]?.firstOrNull()?.let { set.add(it) } }
        }

        // The raw letters are offered as a last candidate, but never for a single letter.
        if (set.size < limit && input.length >= 2) set.add(input)

        // The sort is stable, so words with equal boost keep their insertion priority. take(limit)
        // is needed because exact(input) can add more than limit words.
        return set.toList().sortedByDescending { learning.boost(it, prevWord) }.take(limit)
    }

    // 从左到右贪心取最长命中词条，拼接成整句
    private fun greedySentence(input: String): String? {
        // Inputs shorter than four letters get no sentence candidate.
        if (input.length < 4) return null
        val out = StringBuilder()
        var i = 0
        while (i < input.length) {
            var matched: String? = null
            var len = 0
            val maxLen = minOf(input.length, i + 6) // 限制 6 字母以内
            // Tries the longest window first. For "xiexieni", "xiexie" matches 谢谢 at 0 and then
            // "ni" matches 你 at 6, giving 谢谢你.
            for (l in maxLen downTo i + 1) {
                val sub = input.substring(i, l)
                val w = exact(sub)?.firstOrNull()
                if (!w.isNullOrEmpty()) { matched = w; len = l - i; break }
            }
            // There is no backtracking: one unmatched position drops the whole sentence instead of
            // returning a partial one.
            if (matched == null) return null
            out.append(matched)
            i += len
        }
        return out.toString().takeIf { it.isNotEmpty() }
    }

    private fun fuzzyVariants(input: String): List<String> {
        val pairs = listOf("zh" to "z", "ch" to "c", "sh" to "s", "ang" to "an", "eng" to "en", "ing" to "in", "n" to "l")
        val out = LinkedHashSet<String>()
        for ((a, b) in pairs) {
            // replace swaps every occurrence, so "shang" yields "sang".
            if (input.contains(a)) out.add(input.replace(a, b))
            if (input.contains(b)) out.add(input.replace(b, a))
            if (out.size >= 6) break
        }
        // Removes variants identical to the input and caps the result at six.
        return out.filter { it != input }.take(6)
    }

    /**
     * With limit 1 the fuzzy step is skipped, because limit - 4 is negative.
     */
    fun firstCandidate(input: String, prevWord: String?): String? = candidates(input, prevWord, 1).firstOrNull()

    /**
     * T9 数字候选：用户学习词优先，再按编码恰好等于数字串的拼音轮流取词，不够时用前缀拼音补充。
     */
    fun candidatesT9(digits: String, prevWord: String?, limit: Int = 16): List<String> {
        if (digits.isEmpty() || !bigDict.loaded) return emptyList()
        val set = LinkedHashSet<String>(limit * 2)

        for (w in learning.learnedWordsForDigits(digits)) set.add(w)

        // 精确：编码恰好等于 digits 的拼音，各词表按位次轮流取词
        val exactLists = bigDict.t9ExactPinyins(digits).mapNotNull { exact(it) }
        var i = 0
        // Round-robin: round i takes the i-th word from each exact-code pinyin list. Every pinyin
        // contributes its top word before any contributes its second, and this stops once limit -
        // 4 slots are filled.
        round@ while (set.size < limit - 4) {
            var any = false
            for (list in exactLists) {
                if (i < list.size) {
                    set.add(list[i])
                    if (set.size >= limit - 4) break@round
                    any = true
                }
            }
            // Ends the loop once every list is shorter than i.
            if (!any) break
            i++
        }

        // 前缀：只作为补充
        if (set.size < limit) {
            // Looks at up to 60 prefix pinyins and takes only the top word of each.
            for (py in bigDict.t9PrefixPinyins(digits, 60)) {
                exact(py)?.firstOrNull()?.let { set.add(it) }
                if (set.size >= limit) break
            }
        }

        // Adds 1000 to the learning boost of words in t9CommonBoost before ranking.
        return set.toList().sortedByDescending { w ->
            (if (w in t9CommonBoost) 1000 else 0) + learning.boost(w, prevWord)
        }.take(limit)
    }

    // T9 同码冲突时高频常用字优先
    private val t9CommonBoost = setOf(
        "的","我","你","他","她","它","是","在","了","不","和","这","有","人","就","说","也",
        "很","要","过","着","个","来","去","会","上","下","时","能","到","那","都","还","没",
        "看","好","吗","呢","吧","什么","我们","你们","他们","自己","时间","现在","因为","所以",
        "但是","如果","知道","觉得","时候","问题","朋友","工作","学习","电话","手机","电脑",
        "谢谢","再见","你好","世界","中国","今天","明天","昨天","晚上","非常","真的","很多",
        "一起","一下","东西","事情","名字","生日","快乐","开心","喜欢","爱","想","做","用",
        "走","吃","请","一","二","三","四","五","六","七","八","九","十","月","年","分","元"
    )

    // 全拼拆分为音节并逐个取词首字，拼不出则为空
    private fun segmentCompose(input: String): List<String> {
        val out = ArrayList<String>()
        fun dfs(s: String, cur: MutableList<String>, i: Int) {
            // Stops exploring once eight compositions exist.
            if (out.size >= 8) return
            if (i == s.length) {
                val buf = StringBuilder()
                for (py in cur) {
                    // A syllable with no dictionary word abandons this split by returning from
                    // dfs.
                    val w = bestWord(py) ?: return
                    buf.append(w.first())
                }
                if (buf.isNotEmpty()) out.add(buf.toString())
                return
            }
            // Tries every syllable length from 1 to 6 letters. For "tawo" only ta|wo is valid,
            // which gives 他我.
            for (l in (i + 1)..minOf(s.length, i + 6)) {
                val sub = s.substring(i, l)
                // The syllable is removed after recursion so cur can be reused for the next split.
                if (sub in syllables) { cur.add(sub); dfs(s, cur, l); cur.removeAt(cur.lastIndex) }
            }
        }
        dfs(input, ArrayList(), 0)
        return out.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * The valid-syllable set that bounds segmentCompose's splits.
     */
    private val syllables = "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de dei den deng di dia dian diao die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan lun luo lv lue ma mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian niang niao nie nin ning niu nong nou nu nuan nuo nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo sa sai san sang sao se sen seng sha shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su suan sui sun suo ta tai tan tang tao te teng ti tian tiao tie ting tong tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo".split(" ").filter { it.isNotEmpty() }.toSet()

    /**
     * Each line holds a pinyin key, then '|', then comma-separated words in rank order.
     */
    private val RAW_DICT = """
de|的,得,地
wo|我,握
ni|你,呢,泥,腻
ta|他,她,它
nihao|你好
xiexie|谢谢
zaijian|再见
women|我们
mile|弥勒
ziwei|紫微
ziweixing|紫微星
longhua|龙华
puti|菩提
shurufa|输入法
mileshurufa|弥勒输入法
ziweixinghui|紫微星会
jixiang|吉祥
ruyi|如意
"""

    private val dict: Map<String, List<String>>

    /**
     * The init block runs in declaration order, so RAW_DICT must stay declared above it or it
     * would still be null here.
     */
    init {
        val map = mutableMapOf<String, List<String>>()
        RAW_DICT.trimIndent().trim().lines().filter { it.contains("|") }.forEach { addEntry(map, it) }
        dict = map
    }

    private fun addEntry(map: MutableMap<String, List<String>>, s: String) {
        val idx = s.indexOf('|')
        // A line whose '|' is first or missing yields no entry.
        if (idx <= 0) return
        val py = s.substring(0, idx).trim()
        // Keys containing spaces are rejected.
        if (py.isEmpty() || py.contains(" ")) return
        val ws = s.substring(idx + 1).split(",").filter { it.isNotEmpty() }
        // A repeated key appends its words to the earlier ones, dropping duplicates and keeping
        // the first order.
        map[py] = ((map[py] ?: emptyList()) + ws).distinct()
    }
}

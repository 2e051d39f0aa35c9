/*
 * Gives one fortune line per calendar day, picked from a fixed local list by the current day of
 * the year.
 */
package com.jalrevo.ime

import java.util.Calendar

/**
 * 星运一言：每日一条，按一年中的第几天在本地列表中轮转。
 */
object FortuneProvider {
    private val lines = listOf(
        "紫微临照，今日宜果断出手",
        "禄存星动，正财偏财皆有起色",
        "文曲启智，今日学习效率翻倍",
        "天喜星照，好姻缘好合作将近",
        "左辅右弼，贵人自东方来",
        "破军转型，旧的结束正是新的开始",
        "武曲主财，宜谈钱、签约、定价",
        "天府守库，今日存下的都是复利",
        "太阳当空，宜展示自己，发声被看见",
        "太阴柔照，宜倾听、复盘、休整",
        "贪狼逢喜，社交场上有惊喜",
        "巨门化暗，少争辩，多做事",
        "天机善算，今日直觉即是算法",
        "天梁荫护，风险自动绕道而行",
        "七杀冲锋，适合攻克最难的关卡",
        "廉贞肃穆，宜断舍离，轻装上阵",
        "弥勒含笑，大肚能容天下事",
        "龙华将启，静待花开终有时",
        "紫微星会，志同道合者同行",
        "今日宜：低头做事，抬头看星",
        "福星高照，顺手帮人即是帮己",
        "驿马星动，出行有财，见者有份",
        "红鸾星动，今天说的话格外动听",
        "华盖逢贵人，独处亦有灵光"
    )

    fun today(): String {
        // DAY_OF_YEAR starts at 1 and uses the device's default time zone, so the choice changes
        // at local midnight.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // The modulo wraps the day onto the 24 entries: day 1 gives index 1, day 24 gives index 0,
        // and day 25 gives index 1 again.
        return lines[day % lines.size]
    }
}

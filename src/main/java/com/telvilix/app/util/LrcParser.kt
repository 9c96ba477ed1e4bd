/*
 * Turns LRC text into LyricLine entries sorted by time. Each timestamp tag yields its own entry,
 * and untagged lines are skipped.
 */
package com.telvilix.app.util

/** 解析 `[mm:ss.xx] 文本` 或 `[mm:ss:ff] 文本` 形式的 LRC，同行多时标返回多行。 */
object LrcParser {
    private val TIME_PATTERN = Regex("""\[(\d{1,2}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    fun parse(lrcText: String): List<LyricLine> {
        val rows = mutableListOf<LyricLine>()
        for (line in lrcText.lineSequence()) {
            // 一行可能含 `[00:01.00][00:02.00]歌词` 这种多时标写法
            val matches = TIME_PATTERN.findAll(line).toList()
            if (matches.isEmpty()) continue
            // Text is whatever follows the last tag, so "[00:01.00][00:02.00]hi" gives "hi" at
            // both times.
            val text = line.substring(matches.last().range.last + 1).trim()
            for (mt in matches) {
                val min = mt.groupValues[1].toIntOrNull() ?: 0
                val sec = mt.groupValues[2].toIntOrNull() ?: 0
                val fracRaw = mt.groupValues[3]
                // Scaling by digit count turns "5" into 500, "25" into 250 and "250" into 250 ms.
                val fracMs = when (fracRaw.length) {
                    0 -> 0
                    1 -> fracRaw.toInt() * 100
                    2 -> fracRaw.toInt() * 10
                    else -> fracRaw.take(3).toInt()
                }
                // [01:02.50] gives 60000 + 2000 + 500 = 62500.
                val timeMs = min * 60_000L + sec * 1000L + fracMs
                rows += LyricLine(timeMs, text)
            }
        }
        return rows.sortedBy { it.timeMs }
    }
}

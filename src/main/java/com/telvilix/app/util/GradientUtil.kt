/*
 * Builds two-colour top-left-to-bottom-right GradientDrawables from hex strings. albumGradient
 * fills missing colours with defaults and passes them to gradient, which resolves each through
 * colorOf.
 */
package com.telvilix.app.util

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object GradientUtil {
    /** 将 6 位 (RRGGBB) 或 8 位 (AARRGGBB) hex 解析为 Color，其他长度返回默认色。 */
    fun colorOf(hex: String): Int {
        val h = hex.trim().removePrefix("#")
        when (h.length) {
            6 -> {
                // Each pair is read as base 16, so "A1B2C3" gives r=161, g=178, b=195; a non-hex
                // digit throws NumberFormatException.
                val r = h.substring(0, 2).toInt(16)
                val g = h.substring(2, 4).toInt(16)
                val b = h.substring(4, 6).toInt(16)
                return Color.rgb(r, g, b)
            }
            // Color.parseColor reads eight digits as AARRGGBB.
            8 -> return Color.parseColor("#$h")
            else -> return Color.parseColor("#8B3A2F")
        }
    }

    fun gradient(
        fromHex: String,
        toHex: String,
        radius: Float = 0f
    ): GradientDrawable {
        val d = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(colorOf(fromHex), colorOf(toHex))
        )
        // A zero or negative radius leaves the corners square.
        if (radius > 0f) d.cornerRadius = radius
        return d
    }

    fun albumGradient(colors: List<String>?, radius: Float = 0f): GradientDrawable {
        // Each slot falls back on its own, so a one-element list pairs its colour with the default
        // second colour.
        val c0 = colors?.getOrNull(0) ?: "#8B3A2F"
        val c1 = colors?.getOrNull(1) ?: "#A8524A"
        return gradient(c0, c1, radius)
    }
}

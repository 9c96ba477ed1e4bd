/*
 * One parsed lyric entry: start time in milliseconds and its text.
 */
package com.telvilix.app.util

data class LyricLine(val timeMs: Long, val text: String)

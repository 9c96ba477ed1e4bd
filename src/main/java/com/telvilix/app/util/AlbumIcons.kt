/*
 * Maps an icon name to a drawable resource id by its normalised form, using the music-note
 * drawable for any unlisted name.
 */
package com.telvilix.app.util

import com.telvilix.app.R

/** Icon name (trimmed, lowercased) → @DrawableRes */
object AlbumIcons {
    fun iconRes(icon: String): Int {
        // Normalising first lets "  Mic-2 " match the "mic-2" branch.
        val key = icon.trim().lowercase()
        return when (key) {
            "film", "movie" -> R.drawable.ic_film
            "mic", "mic2", "sing", "mic-2" -> R.drawable.ic_mic
            "disc" -> R.drawable.ic_disc
            "music", "note", "musicnote" -> R.drawable.ic_music_note
            "star", "flag" -> R.drawable.ic_star
            else -> R.drawable.ic_music_note
        }
    }
}

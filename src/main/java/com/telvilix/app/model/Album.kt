/*
 * Holds album display fields and its songs; count reads songs.size on every access rather than
 * storing it.
 */
package com.telvilix.app.model

data class Album(
    val id: String,
    val name: String,
    val subtitle: String,
    val desc: String,
    val gradient: List<String>,
    val icon: String,
    val songs: List<Song>,
) {
    val count: Int get() = songs.size
}

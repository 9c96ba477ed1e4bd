/*
 * Holds one track's details; lyric and albumId default to empty strings when not given.
 */
package com.telvilix.app.model

data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val src: String,
    val lyric: String = "",
    val albumId: String = "",
)

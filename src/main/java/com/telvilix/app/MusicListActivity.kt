/*
 * Shows one album, picked by an "album_id" intent extra, as a gradient banner with its name, icon,
 * song count and description above a scrolling list of its songs. onCreate looks the album up in
 * MusicLibrary, loads the library first when no album is found, and hands the result to render.
 * render fills the views and wires the clicks. The play-all button and every tapped row go through
 * playFrom, which starts MusicService with the album id and a start index, then opens
 * PlayerActivity.
 */
package com.telvilix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.adapter.SongAdapter
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.model.Album
import com.telvilix.app.service.MusicService
import com.telvilix.app.util.AlbumIcons
import com.telvilix.app.util.GradientUtil

/** Album detail: banner + full track list. */
class MusicListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_list)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        val albumId = intent.getStringExtra("album_id").orEmpty()
        // A missing or unknown id falls back to the first album, so only an empty library leads to
        // the load path.
        val album = MusicLibrary.findAlbum(albumId) ?: MusicLibrary.albums().firstOrNull()
        if (album == null) {
            // Not yet loaded — load then show
            MusicLibrary.load(this) { ok, _ ->
                runOnUiThread {
                    // The lookup is repeated after loading, and the screen closes if the load
                    // failed or still yields no album.
                    val a = MusicLibrary.findAlbum(albumId) ?: MusicLibrary.albums().firstOrNull()
                    if (ok && a != null) render(a) else finish()
                }
            }
        } else {
            render(album)
        }
    }

    private fun render(album: Album) {
        val songs = album.songs
        val radius = resources.getDimension(R.dimen.card_radius_large)

        findViewById<TextView>(R.id.pageTitle).text = album.name
        findViewById<View>(R.id.albumBanner).background =
            GradientUtil.albumGradient(album.gradient, radius)
        findViewById<ImageView>(R.id.bannerIcon).setImageResource(AlbumIcons.iconRes(album.icon))
        findViewById<TextView>(R.id.bannerTitle).text = album.name
        findViewById<TextView>(R.id.bannerCount).text =
            getString(R.string.album_song_count, album.count)
        findViewById<TextView>(R.id.bannerDesc).text = album.desc

        findViewById<TextView>(R.id.btnPlayAll).setOnClickListener { playFrom(album, 0) }

        val rv = findViewById<RecyclerView>(R.id.recyclerSongs)
        rv.layoutManager = LinearLayoutManager(this)
        // indexOf gives -1 for a song not in the list, and coerceAtLeast turns that into 0, so
        // playback starts at the first track. Equal duplicate songs resolve to the first match.
        rv.adapter = SongAdapter(songs) { song ->
            playFrom(album, songs.indexOf(song).coerceAtLeast(0))
        }
    }

    private fun playFrom(album: Album, index: Int) {
        // The album is passed by id and index, not as an object, and PlayerActivity is started
        // with no extras.
        MusicService.start(this, MusicService.ACTION_PLAY_ALBUM, album.id, index)
        startActivity(Intent(this, PlayerActivity::class.java))
    }
}

/*
 * Shows every album in the catalog as a two-column grid and opens a track list when a card is
 * tapped. onCreate asks MusicLibrary to load, then reads MusicLibrary.albums() in the callback. A
 * non-empty list hides the status text and installs a card adapter. An empty list turns the status
 * text into a tap-to-retry control. openAlbum starts MusicListActivity with the chosen album's id.
 */
package com.telvilix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.adapter.AlbumCardAdapter
import com.telvilix.app.adapter.GridSpacingItemDecoration
import com.telvilix.app.data.MusicLibrary

class AlbumListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album_list)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        val tvStatus = findViewById<TextView>(R.id.tvCatalogStatus)
        val recycler = findViewById<RecyclerView>(R.id.recyclerAlbums)
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.addItemDecoration(GridSpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.grid_spacing)))

        // The first load's success flag is ignored, so only a non-empty albums() list counts as
        // success. View changes are wrapped in runOnUiThread because the code does not assume
        // which thread runs the callback.
        MusicLibrary.load(this) { _, _ ->
            runOnUiThread {
                val albums = MusicLibrary.albums()
                if (albums.isNotEmpty()) {
                    tvStatus.visibility = View.GONE
                    recycler.adapter = AlbumCardAdapter(albums) { album -> openAlbum(album.id) }
                } else {
                    tvStatus.visibility = View.VISIBLE
                    tvStatus.text = getString(R.string.load_failed)
                    tvStatus.setOnClickListener {
                        tvStatus.text = getString(R.string.loading_catalog)
                        // A retry needs both a true success flag and a non-empty list. On failure
                        // the listener stays attached, so the user can tap again.
                        MusicLibrary.load(this, true) { success, _ ->
                            runOnUiThread {
                                val retryAlbums = MusicLibrary.albums()
                                if (success && retryAlbums.isNotEmpty()) {
                                    tvStatus.visibility = View.GONE
                                    recycler.adapter = AlbumCardAdapter(retryAlbums) { album -> openAlbum(album.id) }
                                } else {
                                    tvStatus.text = getString(R.string.load_failed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The album id travels under the literal extra key "album_id", the same key MainActivity uses.
     */
    fun openAlbum(albumId: String) {
        startActivity(Intent(this, MusicListActivity::class.java).apply {
            putExtra("album_id", albumId)
        })
    }
}

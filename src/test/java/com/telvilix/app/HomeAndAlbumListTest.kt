package com.telvilix.app

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.data.MusicLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeAndAlbumListTest {

    @Before
    fun setUp() = freshLibrary()

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The home screen once its catalog has loaded and its cards are laid out. */
    private fun loadedHome(): Pair<MainActivity, RecyclerView> {
        val home = home()
        val recycler = home.findViewById<RecyclerView>(R.id.recyclerRecommended)
        waitFor { recycler.adapter != null }
        idle()
        return home to recycler
    }

    private fun RecyclerView.titles() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(R.id.cardTitle).text.toString()
    }

    private fun status(a: android.app.Activity) = a.findViewById<TextView>(R.id.tvCatalogStatus)

    @Test
    fun homeShowsFirstFourAlbumsAndVersion() {
        val (home, recycler) = loadedHome()
        assertEquals(listOf("Evening Classics", "Mountain Folk", "Film Themes", "Stage and Opera"), recycler.titles())
        val first = recycler.getChildAt(0)
        assertEquals("3 songs", first.findViewById<TextView>(R.id.cardCoverBadge).text.toString())
        assertEquals("Timeless melodies", first.findViewById<TextView>(R.id.cardSubtitle).text.toString())
        assertEquals(View.GONE, status(home).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnViewAll).visibility)
        assertEquals("Version 1.0.0 (100)", home.findViewById<TextView>(R.id.tvAppVersion).text.toString())
    }

    @Test
    fun offlineHomeRetriesUntilTheServerAnswers() {
        Stub.down()
        val home = home()
        val status = status(home)
        waitFor { status.text == app.getString(R.string.load_failed) }
        status.performClick()
        assertEquals(app.getString(R.string.loading_catalog), status.text.toString())
        waitFor { status.text == app.getString(R.string.load_failed) }
        Stub.up()
        status.performClick()
        val recycler = home.findViewById<RecyclerView>(R.id.recyclerRecommended)
        waitFor { recycler.adapter != null }
        assertEquals(4, recycler.adapter!!.itemCount)
        assertEquals(View.GONE, status.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btnViewAll).visibility)
    }

    @Test
    fun offlineHomeShowsTheCatalogCachedByAnEarlierLoad() {
        loadCatalog()
        freshLibrary()
        Stub.down()
        try {
            val recycler = home().findViewById<RecyclerView>(R.id.recyclerRecommended)
            assertEquals(4, recycler.adapter!!.itemCount)
        } finally {
            Stub.up()
        }
    }

    @Test
    fun viewAllListsEveryAlbumWithSongsAndCardsOpenTheirAlbum() {
        val (home, recommended) = loadedHome()
        recommended.getChildAt(1).performClick()
        assertEquals("folk", shadowOf(home).nextStartedActivity.getStringExtra("album_id"))

        home.findViewById<View>(R.id.btnViewAll).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(AlbumListActivity::class.java.name, intent.component!!.className)
        val list = Robolectric.buildActivity(AlbumListActivity::class.java, intent).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerAlbums)
        waitFor { recycler.adapter != null }
        idle()
        // Six albums in the catalog; "Coming Soon" has no songs, so the catalog's parse leaves it out.
        assertEquals(5, recycler.adapter!!.itemCount)
        recycler.scrollToPosition(4)
        idle()
        val last = recycler.findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals("Old Radio", last.findViewById<TextView>(R.id.cardTitle).text.toString())
        last.performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals(MusicListActivity::class.java.name, open.component!!.className)
        assertEquals("radio", open.getStringExtra("album_id"))
        list.findViewById<ImageButton>(R.id.btnBack).performClick()
        assertTrue(list.isFinishing)
    }

    @Test
    fun searchMatchesEveryTermInTitleArtistOrAlbumName() {
        loadCatalog()
        fun titles(keyword: String) = MusicLibrary.search(keyword).map { it.title }
        assertEquals(emptyList<String>(), titles("   "))
        assertEquals(listOf("Moon over the River"), titles("  LAN   moon "))
        assertEquals(listOf("Green Terraces", "Shepherd's Call", "Rain on the Ridge"), titles("mountain folk"))
        assertEquals(listOf("Last Reel"), titles("studio reel"))
        assertEquals(emptyList<String>(), titles("moon folk"))
    }
}

package com.telvilix.app

import android.content.ComponentName
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.adapter.LyricAdapter
import com.telvilix.app.service.MusicService
import com.telvilix.app.util.GradientUtil
import com.telvilix.app.util.LrcParser
import com.telvilix.app.util.LyricLine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class AlbumAndPlayerTest {

    @Before
    fun setUp() {
        loadCatalog()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun albumScreen(id: String) = Robolectric.buildActivity(
        MusicListActivity::class.java,
        android.content.Intent(app, MusicListActivity::class.java).putExtra("album_id", id)
    ).setup().get()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun albumDetailShowsTheAlbumAndPlaysFromTheChosenSong() {
        val screen = albumScreen("folk")
        val root = screen.window.decorView
        assertEquals("Mountain Folk", text(root, R.id.pageTitle))
        assertEquals("3 songs", text(root, R.id.bannerCount))
        assertEquals("Work songs and love songs from the mountain villages.", text(root, R.id.bannerDesc))
        val banner = screen.findViewById<View>(R.id.albumBanner).background as GradientDrawable
        assertArrayEquals(intArrayOf(GradientUtil.colorOf("#2E5E4E"), GradientUtil.colorOf("#4F8A6F")), banner.colors)
        assertEquals(R.drawable.ic_mic, shadowOf(screen.findViewById<ImageView>(R.id.bannerIcon).drawable).createdFromResId)
        val songs = screen.findViewById<RecyclerView>(R.id.recyclerSongs)
        idle()
        assertEquals(listOf("1 Green Terraces", "2 Shepherd's Call", "3 Rain on the Ridge"), (0 until songs.childCount).map {
            text(songs.getChildAt(it), R.id.tvNumber) + " " + text(songs.getChildAt(it), R.id.tvSongTitle)
        })

        screen.findViewById<View>(R.id.btnPlayAll).performClick()
        var start = shadowOf(app).nextStartedService
        assertEquals(MusicService.ACTION_PLAY_ALBUM, start.action)
        assertEquals("folk" to 0, start.getStringExtra(MusicService.EXTRA_ALBUM_ID) to start.getIntExtra(MusicService.EXTRA_INDEX, -1))
        assertEquals(PlayerActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        songs.getChildAt(2).performClick()
        start = shadowOf(app).nextStartedService
        assertEquals(2, start.getIntExtra(MusicService.EXTRA_INDEX, -1))

        assertEquals("Evening Classics", text(albumScreen("no-such-album").window.decorView, R.id.pageTitle))
    }

    @Test
    fun playerFollowsTheBoundServiceAndDrivesIt() {
        val controller = Robolectric.buildService(MusicService::class.java).create()
        val service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java), service.onBind(null))
        MusicService.start(app, MusicService.ACTION_PLAY_ALBUM, "classics", 0)
        deliver(service)
        waitFor { service.lyricLines.isNotEmpty() }
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        idle()
        val root = player.window.decorView
        assertEquals("Moon over the River", text(root, R.id.tvSongTitle))
        assertEquals("Lan Qing", text(root, R.id.tvSongArtist))
        assertArrayEquals(intArrayOf(GradientUtil.colorOf("#8B3A2F"), GradientUtil.colorOf("#A8524A")),
            (player.findViewById<View>(R.id.vinyCenter).background as GradientDrawable).colors)
        val lyrics = player.findViewById<RecyclerView>(R.id.recyclerLyrics).adapter as LyricAdapter
        assertEquals(6, lyrics.itemCount)
        assertEquals(View.GONE, player.findViewById<View>(R.id.tvLyricEmpty).visibility)

        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)
        fun dragTo(second: Int) {
            seekBar.progress = second
            shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            idle(500)
        }
        dragTo(11)
        assertEquals("01:00", text(root, R.id.tvTotalTime))
        assertEquals("00:11", text(root, R.id.tvCurrentTime))
        assertEquals(60 to 11, seekBar.max to seekBar.progress)
        assertTrue(service.getPositionMs() in 11_000..11_500)
        assertEquals(2, lyrics.currentIndex) // [00:10.50] is the last line at or before 11 s
        dragTo(31)
        assertEquals(4, lyrics.currentIndex) // [00:30.00]

        val playPause = player.findViewById<ImageButton>(R.id.btnPlayPause)
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.drawable).createdFromResId)
        assertTrue(player.findViewById<View>(R.id.vinyContainer).animation != null)
        playPause.performClick()
        deliver(service)
        assertEquals(R.drawable.ic_play, shadowOf(playPause.drawable).createdFromResId)
        assertNull(player.findViewById<View>(R.id.vinyContainer).animation)

        player.findViewById<View>(R.id.btnPrevious).performClick()
        deliver(service)
        idle()
        assertEquals("Lantern Light", text(root, R.id.tvSongTitle))
        player.findViewById<View>(R.id.btnNext).performClick()
        deliver(service)
        idle()
        assertEquals("Moon over the River", text(root, R.id.tvSongTitle))

        MusicService.start(app, MusicService.ACTION_PLAY_ALBUM, "film", 1)
        deliver(service)
        waitFor { player.findViewById<View>(R.id.tvLyricEmpty).visibility == View.VISIBLE }
        assertEquals("Last Reel", text(root, R.id.tvSongTitle))

        player.findViewById<View>(R.id.btnPlaylist).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun lrcParserReadsEveryTagAndFraction() {
        val lines = LrcParser.parse(
            "[ti:Title]\nno tag here\n[01:02.5]a\n[00:03.25][00:01]both\n[00:04:123]frames\n[00:00.00]\n"
        )
        assertEquals(listOf(
            LyricLine(0, ""), LyricLine(1_000, "both"), LyricLine(3_250, "both"),
            LyricLine(4_123, "frames"), LyricLine(62_500, "a")
        ), lines)
    }

    @Test
    fun gradientUtilReadsColourFormsAndFallsBack() {
        assertEquals(0xFF102030.toInt(), GradientUtil.colorOf(" #102030 "))
        assertEquals(0x80102030.toInt(), GradientUtil.colorOf("80102030"))
        assertEquals(0xFF8B3A2F.toInt(), GradientUtil.colorOf("#123"))
        val d = GradientUtil.albumGradient(listOf("#000000"), 8f)
        assertArrayEquals(intArrayOf(0xFF000000.toInt(), 0xFFA8524A.toInt()), d.colors)
        assertEquals(8f, d.cornerRadius, 0f)
        assertArrayEquals(intArrayOf(0xFF8B3A2F.toInt(), 0xFFA8524A.toInt()), GradientUtil.albumGradient(null).colors)
    }
}

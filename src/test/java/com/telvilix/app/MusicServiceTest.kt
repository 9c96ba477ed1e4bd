package com.telvilix.app

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.playback.PlaybackRepository
import com.telvilix.app.service.MusicService
import com.telvilix.app.util.LrcParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    private lateinit var controller: ServiceController<MusicService>
    private val service get() = controller.get()
    private val repo get() = PlaybackRepository(app)
    private val played = mutableListOf<DataSource>()
    private val failing = mutableSetOf<DataSource>()
    private var unreachable = false

    @Before
    fun setUp() {
        loadCatalog()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += source
            ShadowMediaPlayer.MediaInfo(60_000, if (unreachable) -1 else 0).apply { if (source in failing) scheduleErrorAtOffset(1, 1, 0) }
        }
        controller = Robolectric.buildService(MusicService::class.java).create()
        listOf(repo.mp3Dir, repo.lrcDir).forEach { dir -> dir.listFiles()?.forEach { it.delete() } }
    }

    private fun send(action: String, albumId: String? = null, index: Int = 0, to: MusicService = service) {
        MusicService.start(app, action, albumId, index)
        deliver(to)
        idle()
    }

    private fun song(albumId: String, index: Int) = MusicLibrary.findAlbum(albumId)!!.songs[index]

    private fun saveClassics(index: Int, positionMs: Long, playing: Boolean) {
        val album = MusicLibrary.findAlbum("classics")!!
        repo.saveState(album.id, album.name, album.gradient, album.songs, index, positionMs, playing)
    }

    @Test
    fun playAlbumPlaysTheClampedSongThenMovesOnAndWraps() {
        val events = mutableListOf<String>()
        service.addListener(object : MusicService.PlaybackListener {
            override fun onSongChanged(index: Int) { events += "song $index" }
            override fun onLyricsReady() {}
            override fun onPlayStateChanged(playing: Boolean) { events += "playing $playing" }
        })
        send(MusicService.ACTION_PLAY_ALBUM, "folk", 9)
        assertEquals(listOf("song 2", "playing true"), events)
        assertTrue(service.isPlayingNow())
        val saved = repo.loadState()!!
        assertEquals(Triple("folk", 2, true), Triple(saved.albumId, saved.index, saved.wasPlaying))

        idle(60_500)
        assertEquals(0, service.currentIndex)
        assertTrue(service.isPlayingNow())
        send(MusicService.ACTION_PREV)
        assertEquals(2, service.currentIndex)
        send(MusicService.ACTION_NEXT)
        assertEquals(0, service.currentIndex)
    }

    @Test
    fun songsAndLyricsAreCachedAndBrokenFilesOrStreamsAreSkipped() {
        assertEquals("${MusicLibrary.BASE_URL}/My%20Songs/a%20b.mp3", MusicLibrary.fullUrl("My Songs/a b.mp3"))
        val first = song("classics", 0)
        send(MusicService.ACTION_PLAY_ALBUM, "classics", 0)
        assertEquals(DataSource.toDataSource(first.src), played.last())
        waitFor { repo.cachedMp3(first) != null && repo.cachedLrc(first) != null && service.lyricLines.isNotEmpty() }
        assertEquals("Moon over the River", service.lyricLines[0].text)

        Stub.down()
        try {
            send(MusicService.ACTION_PLAY_ALBUM, "classics", 0)
            assertEquals(DataSource.toDataSource(repo.cachedMp3(first)!!.absolutePath), played.last())
            assertEquals(6, service.lyricLines.size)
        } finally {
            Stub.up()
        }

        failing += played.last()
        send(MusicService.ACTION_PLAY_ALBUM, "classics", 0)
        idle(100)
        assertEquals(DataSource.toDataSource(first.src), played.last())
        assertEquals(0, service.currentIndex)

        failing += DataSource.toDataSource(song("classics", 1).src)
        send(MusicService.ACTION_NEXT)
        idle(100)
        assertEquals(2, service.currentIndex)
        assertTrue(service.isPlayingNow())

        // A skip while the last song's lyrics still download keeps the lyrics of the song now on.
        val nextLrc = File("stubs/media/folk/folk-02.lrc")
        nextLrc.copyTo(File(repo.lrcDir, repo.cacheNameOf(song("folk", 1), "lrc")))
        MusicService.start(app, MusicService.ACTION_PLAY_ALBUM, "folk", 0)
        MusicService.start(app, MusicService.ACTION_NEXT)
        deliver(service)
        waitFor { repo.cachedLrc(song("folk", 0)) != null }
        Thread.sleep(100)
        idle()
        assertEquals(LrcParser.parse(nextLrc.readText()), service.lyricLines)

        // With no network and nothing cached every stream fails: each song is tried once, then
        // playback stops.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        unreachable = true
        send(MusicService.ACTION_PLAY_ALBUM, "opera", 0)
        var failed = 0
        while (failed < minOf(players.size, 10)) players[failed++].invokeErrorListener(1, 0)
        assertEquals(2, failed)
        assertFalse(service.isPlayingNow())
    }

    @Test
    fun notificationShowsTheSongAndItsActionsToggleAndExit() {
        send(MusicService.ACTION_PLAY_ALBUM, "classics", 0)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        var notification = manager.getNotification(1001)
        assertEquals("Moon over the River", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lan Qing", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Pause", "Exit"), notification.actions.map { it.title.toString() })

        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).savedIntent, 0, 0)
        assertFalse(service.isPlayingNow())
        notification = manager.getNotification(1001)
        assertEquals("Play", notification.actions[0].title.toString())

        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).savedIntent, 0, 0)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(manager.getNotification(1001))
        controller.destroy()
        assertNull(repo.loadState())
    }

    @Test
    fun savedStateResumesOnColdStartBootRestartAndBluetooth() {
        saveClassics(1, 20_000, playing = false)
        send(MusicService.ACTION_COLD_RESUME)
        assertTrue(service.getSongs().isEmpty())

        send(MusicService.ACTION_BOOT)
        assertEquals(1, service.currentIndex)
        assertFalse(service.isPlayingNow())
        assertEquals(20_000L, service.getPositionMs())

        // Each prepare saves the position that the player reports while its seek is still pending.
        saveClassics(1, 20_000, playing = false)
        val restarted = Robolectric.buildService(MusicService::class.java).create()
        restarted.get().onStartCommand(null, 0, 0)
        idle()
        assertEquals(1 to 20_000L, restarted.get().currentIndex to restarted.get().getPositionMs())
        assertFalse(restarted.get().isPlayingNow())
        restarted.destroy()

        app.sendBroadcast(Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED))
        idle()
        assertNull(shadowOf(app).peekNextStartedService())
        saveClassics(1, 20_000, playing = false)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        idle()
        assertEquals(MusicService.ACTION_RESUME_BT, shadowOf(app).peekNextStartedService().action)
        deliver(service)
        idle()
        assertTrue(service.isPlayingNow())
        assertEquals(20_000L, service.getPositionMs())

        saveClassics(2, 5_000, playing = true)
        val cold = Robolectric.buildService(MusicService::class.java).create().get()
        send(MusicService.ACTION_COLD_RESUME, to = cold)
        assertEquals(2 to 5_000L, cold.currentIndex to cold.getPositionMs())
        assertTrue(cold.isPlayingNow())
    }

    @Test
    fun mediaSessionAndMediaButtonsDrivePlayback() {
        send(MusicService.ACTION_PLAY_ALBUM, "classics", 0)
        // What the system hands the session when a remote control (AVRCP, a watch, ...) is used.
        val session = MusicService::class.java.getDeclaredField("mediaSession")
            .apply { isAccessible = true }.get(service) as MediaSessionCompat
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        fun call(name: String) = impl.javaClass.getMethod(name).apply { isAccessible = true }.invoke(impl)
        val controls = call("getCallback") as MediaSessionCompat.Callback
        fun state() = (call("getPlaybackState") as PlaybackStateCompat).state

        controls.onPause(); idle()
        assertFalse(service.isPlayingNow())
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        controls.onPlay(); idle()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state())
        controls.onSkipToNext(); idle()
        assertEquals(1, service.currentIndex)
        controls.onSkipToPrevious(); idle()
        assertEquals(0, service.currentIndex)
        controls.onSeekTo(15_000); idle()
        assertEquals(15_000L, service.getPositionMs())
        controls.onStop(); idle()
        assertFalse(service.isPlayingNow())
        assertEquals(15_000L, service.getPositionMs())

        fun press(key: Int, action: Int = KeyEvent.ACTION_DOWN) {
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, key)))
            idle()
        }
        press(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP)
        assertNull(shadowOf(app).peekNextStartedService())
        for ((key, action) in listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to MusicService.ACTION_TOGGLE,
            KeyEvent.KEYCODE_HEADSETHOOK to MusicService.ACTION_TOGGLE,
            KeyEvent.KEYCODE_MEDIA_PLAY to MusicService.ACTION_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE to MusicService.ACTION_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT to MusicService.ACTION_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to MusicService.ACTION_PREV,
        )) {
            press(key)
            assertEquals(action, shadowOf(app).peekNextStartedService()?.action)
            deliver(service)
        }
        assertEquals(0, service.currentIndex) // next, then previous
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertEquals(MusicService.ACTION_BOOT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun savedStateRoundTripsAndEmptyOrBrokenStateIsNone() {
        assertNull(repo.loadState())
        val songs = MusicLibrary.findAlbum("folk")!!.songs
        repo.saveState("folk", "Mountain Folk", listOf("#2E5E4E", " #4F8A6F"), songs, 2, 1234, true)
        assertEquals(PlaybackRepository.SavedState("folk", "Mountain Folk", listOf("#2E5E4E", "#4F8A6F"), songs, 2, 1234, true),
            repo.loadState())
        repo.saveState("folk", "Mountain Folk", emptyList(), emptyList(), 0, 0, false)
        assertNull(repo.loadState())
        app.getSharedPreferences("playback_state", 0).edit().putString("songs", "not json").commit()
        assertNull(repo.loadState())
    }

    @Test
    fun failedDownloadsLeaveNoFileBehind() {
        for (name in listOf("no-such-song.mp3", "empty.mp3")) {
            val target = File(repo.mp3Dir, name)
            assertFalse(repo.downloadToFile(MusicLibrary.fullUrl(name), target))
            assertFalse(target.exists() || File(target.path + ".part").exists())
        }
    }
}

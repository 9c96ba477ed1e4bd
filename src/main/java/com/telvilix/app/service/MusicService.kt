/*
 * Runs a foreground music player for one album's song list, driven by intents in onStartCommand,
 * calls from bound clients through LocalBinder, MediaSession callbacks and the notification's
 * buttons. Each song change goes through prepareAndPlay, which releases the old MediaPlayer, plays
 * a cached file or streams the song's src, and on preparation refreshes the notification, the
 * session and the listeners. Album, songs, index, position and playing flag live in fields shared
 * by all these paths. persistState writes them to the repository on each change and every five
 * seconds, so resumeFromAnyState can rebuild them after a sticky restart, boot or Bluetooth
 * connect. Audio and lyric downloads run on background threads, and lyric results are posted back
 * to the main thread.
 */
package com.telvilix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.telvilix.app.PlayerActivity
import com.telvilix.app.R
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.model.Song
import com.telvilix.app.playback.PlaybackRepository
import com.telvilix.app.util.LrcParser
import com.telvilix.app.util.LyricLine
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class MusicService : Service() {

    companion object {
        private const val TAG = "MusicService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "playback"

        /**
         * TOGGLE and EXIT are the two actions the notification sends back to this service; every
         * action string here is dispatched in onStartCommand.
         */
        const val ACTION_TOGGLE = "com.telvilix.app.action.TOGGLE"
        const val ACTION_NEXT = "com.telvilix.app.action.NEXT"
        const val ACTION_PREV = "com.telvilix.app.action.PREV"
        const val ACTION_EXIT = "com.telvilix.app.action.EXIT"

        /**
         * PLAY_ALBUM needs a non-empty EXTRA_ALBUM_ID and takes an optional EXTRA_INDEX, which
         * defaults to 0 and is clamped into the album's range.
         */
        const val ACTION_PLAY_ALBUM = "com.telvilix.app.action.PLAY_ALBUM"
        const val ACTION_PLAY = "com.telvilix.app.action.PLAY"
        const val ACTION_PAUSE = "com.telvilix.app.action.PAUSE"
        const val ACTION_BOOT = "com.telvilix.app.action.BOOT"
        /** 仅当上次正在播放时，从上次位置继续 */
        const val ACTION_COLD_RESUME = "com.telvilix.app.action.COLD_RESUME"
        /** 蓝牙音箱：强制从上次位置续播 */
        const val ACTION_RESUME_BT = "com.telvilix.app.action.RESUME_BT"

        const val EXTRA_ALBUM_ID = "albumId"
        const val EXTRA_INDEX = "index"

        /** Helper: start the service with an action. */
        fun start(context: Context, action: String, albumId: String? = null, index: Int = 0) {
            // The index is attached only together with an album id. startForegroundService obliges
            // the service to call startForeground soon after, which onCreate does on every start.
            val intent = Intent(context, MusicService::class.java).setAction(action)
            if (albumId != null) {
                intent.putExtra(EXTRA_ALBUM_ID, albumId)
                intent.putExtra(EXTRA_INDEX, index)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * notifySongChanged, notifyLyricsReady and notifyPlayState fire these callbacks. Only the song
     * index and the playing flag are passed, so listeners read anything else, such as lyricLines,
     * back from the service.
     */
    interface PlaybackListener {
        fun onSongChanged(index: Int)
        fun onLyricsReady()
        fun onPlayStateChanged(playing: Boolean)
    }

    /**
     * Hands same-process clients the service instance itself, so they call its public methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: MusicService get() = this@MusicService
    }

    private val binder = LocalBinder()
    /**
     * A copy-on-write list lets a listener add or remove itself while the notify loops are
     * iterating, without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<PlaybackListener>()

    /**
     * Set in onCreate. persistState, prepareAndPlay and resumeFromAnyState all need it, so nothing
     * may reach them before onCreate has run.
     */
    private lateinit var repo: PlaybackRepository
    /**
     * Null between stopPlayback and the next prepareAndPlay; isPrepared gates every call that
     * needs a prepared player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var mediaSession: MediaSessionCompat? = null

    /**
     * Stays empty until an album is played or restored; resumeFromAnyState compares it with the
     * saved album id to decide whether to reload the song list.
     */
    private var currentAlbumId: String = ""
    var currentAlbumTitle: String = ""
        private set
    var currentGradient: List<String> = emptyList()
        private set
    private var currentSongs: List<Song> = emptyList()
    /**
     * Kept within 0..songs.size-1 by coerceIn on load and by wrap-around in playNext and playPrev.
     */
    var currentIndex: Int = 0
        private set
    var lyricLines: List<LyricLine> = emptyList()
        private set

    /**
     * These flags mirror the player state; stopPlayback clears both, and only the prepared
     * listener and play set them back to true.
     */
    private var isPlaying = false
    private var isPrepared = false
    /** Streams that failed in a row; reset when a song prepares. */
    private var streamErrors = 0

    /** 蓝牙连接广播接收器（动态注册） */
    private val btWakeReceiver = BtWakeReceiver()

    // 进度上报（每 500ms）
    private val progressRunnable = object : Runnable {
        // Counts only the 500 ms runs that find a prepared player. At tick 10 it both persists and
        // syncs the session, at tick 4 it only syncs, and at tick 3 it does neither.
        private var tick = 0
        override fun run() {
            if (mediaPlayer != null && isPrepared) {
                notifyPosition()
                // 每5秒持久化一次
                if (++tick % 10 == 0) persistState()
                // 每秒同步 MediaSession 的播放位置 / 播放状态
                if (tick % 2 == 0) updateMediaSession()
            }
            // Reposts itself whether or not a player exists, so the loop lives until onDestroy
            // removes it.
            mainHandler.postDelayed(this, 500)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The repository is created first, because the steps below and any later command depend on
        // it.
        repo = PlaybackRepository(this)
        createNotificationChannel()
        initMediaSession()
        registerMediaButtonReceiver()
        registerBtWake()
        // At this point the notification has no song, so it shows the app name. Calling
        // startForeground here covers every start path, including a sticky restart with a null
        // intent.
        startForegroundCompat()
        mainHandler.post(progressRunnable)
        Log.i(TAG, "MusicService created, foreground service started")
    }

    /**
     * A null intent means the system restarted the service after killing it. Any unknown action
     * with a non-null intent is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> toggle()
            ACTION_NEXT -> playNext(auto = true)
            ACTION_PREV -> playPrev()
            ACTION_EXIT -> exit()
            ACTION_PLAY -> play()
            ACTION_PAUSE -> pause()
            ACTION_PLAY_ALBUM -> {
                val id = intent.getStringExtra(EXTRA_ALBUM_ID)
                val idx = intent.getIntExtra(EXTRA_INDEX, 0)
                // A missing or empty album id is ignored, leaving current playback untouched.
                if (!id.isNullOrEmpty()) playAlbum(id, idx)
            }
            ACTION_BOOT -> {
                // 开机：按上次状态恢复，不自动开始播放
                resumeFromAnyState()
            }
            ACTION_COLD_RESUME -> {
                // 仅当上次正在播放时续播
                resumeFromAnyState(onlyIfWasPlaying = true)
            }
            ACTION_RESUME_BT -> {
                // 蓝牙：从上次位置强制续播
                resumeFromAnyState(forcePlay = true)
            }
            else -> {
                // 系统重启服务（null intent）: 续播
                if (intent == null) resumeFromAnyState()
            }
        }
        // STICKY: 系统杀掉后会以 null intent 重启，进入 restore 分支
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Activity 滑走时不停止服务 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // 不调用 stopSelf()，让音乐继续播放
        persistState()
        Log.i(TAG, "task removed, service keeps running")
    }

    override fun onDestroy() {
        // Persisting comes before stopPlayback. That call clears isPrepared and isPlaying, and
        // persisting afterwards would save position 0 and wasPlaying false.
        persistState()
        mainHandler.removeCallbacks(progressRunnable)
        mediaSession?.release()
        mediaSession = null
        // Unregistering a receiver that was never registered throws, for example when
        // registerBtWake failed; the exception is swallowed.
        try { unregisterReceiver(btWakeReceiver) } catch (_: Exception) {}
        // 重新注册系统媒体按钮接收器
        registerMediaButtonReceiver()
        stopPlayback()
        super.onDestroy()
    }

    // ─── 播放控制 ──────────────────────────────────────────────────────

    private fun playAlbum(albumId: String, index: Int) {
        // An unknown album id or an album with no songs returns without changing any state.
        val album = MusicLibrary.findAlbum(albumId) ?: return
        if (album.songs.isEmpty()) return
        currentAlbumId = albumId
        currentAlbumTitle = album.name
        currentGradient = album.gradient
        currentSongs = album.songs
        // With 5 songs, index 7 becomes 4 and index -1 becomes 0.
        currentIndex = index.coerceIn(0, album.songs.size - 1)
        // Lyrics are cleared before listeners hear of the new song, so they never show the
        // previous song's lines.
        lyricLines = emptyList()
        notifySongChanged()
        prepareAndPlay(currentSongs[currentIndex], autoPlay = true)
        // prepareAndPlay has just cleared the flags, so this saves the new index with position 0
        // and wasPlaying false; the prepared listener saves again once playback starts.
        persistState()
    }

    private fun prepareAndPlay(song: Song, autoPlay: Boolean = true,
                               seekTo: Long = 0, forceOnline: Boolean = false) {
        // Releasing the old player first keeps exactly one MediaPlayer alive, and the stale
        // player's listeners can no longer fire.
        stopPlayback()
        // The song streams from song.src whenever the repository returns no cached file, or when
        // forceOnline skips the cache after a cached file failed.
        val mp3 = if (forceOnline) null else repo.cachedMp3(song)
        val source = mp3?.absolutePath ?: song.src
        val useLocal = mp3 != null
        isPrepared = false
        isPlaying = false
        // The notification is refreshed right away, so it shows the new title with the play icon
        // while preparation runs.
        updateNotification()
        try {
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(source)
                setOnPreparedListener { mp ->
                    isPrepared = true
                    streamErrors = 0
                    // Seeking happens before start, so a restored song begins at its saved point
                    // rather than at 0.
                    if (seekTo > 0) mp.seekTo(seekTo.toInt())
                    if (autoPlay) {
                        mp.start()
                        this@MusicService.isPlaying = true
                    }
                    persistState()
                    updateNotification()
                    updateMediaSession()
                    notifyPlayState()
                }
                // Completion advances to the next song and wraps to the first after the last.
                setOnCompletionListener { playNext(auto = true) }
                setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "onError what=$what extra=$extra local=$useLocal")
                    // A failing cached file is deleted and the same song is retried online with
                    // the same autoPlay and seek; a failing stream moves to the next song, until
                    // every song has failed in a row (no network), and then playback pauses.
                    if (useLocal) {
                        mp3?.delete()
                        prepareAndPlay(song, autoPlay, seekTo, forceOnline = true)
                    } else if (++streamErrors < currentSongs.size) {
                        playNext(auto = true)
                    } else {
                        streamErrors = 0
                        pause()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "prepare failed", e)
            // A synchronous failure, such as setDataSource throwing, skips to the next song
            // without touching streamErrors.
            playNext(auto = true)
            return
        }
        // 没缓存就后台补一份
        if (!useLocal) downloadCache(song)
        // Runs on every prepare, including the online retry of a failed cached file.
        ensureLrc(song)
    }

    /**
     * Downloads on a plain thread; an existing non-empty cache file means nothing to do. Nothing
     * in this service waits for the result.
     */
    private fun downloadCache(song: Song) {
        Thread {
            val f = File(repo.mp3Dir, repo.cacheNameOf(song, "mp3"))
            if (f.exists() && f.length() > 0) return@Thread
            val ok = repo.downloadToFile(song.src, f)
            Log.i(TAG, "cache mp3 ${f.name}: ${if (ok) "OK(${f.length()})" else "FAILED"}")
        }.start()
    }

    /**
     * A cached lyric file is parsed synchronously on the calling thread. Otherwise the file is
     * fetched in the background, and an empty URL yields empty lyrics straight away.
     */
    private fun ensureLrc(song: Song) {
        val cached = repo.cachedLrc(song)
        if (cached != null) {
            loadLyrics(cached); return
        }
        val url = MusicLibrary.lrcUrlOf(song)
        if (url.isEmpty()) { loadLyrics(null); return }
        Thread {
            val f = File(repo.lrcDir, repo.cacheNameOf(song, "lrc"))
            val ok = repo.downloadToFile(url, f)
            // The result is posted to the main thread, so lyricLines and listener calls stay on
            // it, and is dropped there if another song is on by then.
            mainHandler.post { if (currentSongs.getOrNull(currentIndex) == song) loadLyrics(if (ok) f else null) }
        }.start()
    }

    /**
     * A null file or a parse failure both end with an empty list. Listeners are notified in every
     * case, so they can drop stale lines.
     */
    private fun loadLyrics(lrc: File?) {
        lyricLines = try {
            lrc?.let { LrcParser.parse(it.readText()) } ?: emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "parse lrc failed", e); emptyList()
        }
        notifyLyricsReady()
    }

    private fun toggle() {
        if (isPlaying) pause() else play()
    }

    /**
     * A prepared player resumes in place. If songs exist but the player is not prepared, the
     * current song is prepared again from position 0. If no songs are loaded, playback falls back
     * to the saved state.
     */
    private fun play() {
        val mp = mediaPlayer
        if (mp != null && isPrepared) {
            mp.start()
            isPlaying = true
            persistState()
            updateNotification()
            updateMediaSession()
            notifyPlayState()
        } else if (currentSongs.isNotEmpty()) {
            prepareAndPlay(currentSongs[currentIndex], autoPlay = true)
        } else {
            // 兜底：内存中没有曲目，从保存的状态续播。
            resumeFromAnyState(forcePlay = true)
        }
    }

    private fun pause() {
        // MediaPlayer.pause throws in states other than started or paused, so it is called only
        // while playing. The flags and outputs are updated regardless.
        mediaPlayer?.let { if (isPlaying) it.pause() }
        isPlaying = false
        persistState()
        updateNotification()
        updateMediaSession()
        notifyPlayState()
    }

    private fun playNext(auto: Boolean) {
        if (currentSongs.isEmpty()) return
        // With 4 songs, index 3 wraps to 0.
        currentIndex = if (currentIndex < currentSongs.size - 1) currentIndex + 1 else 0
        notifySongChanged()
        prepareAndPlay(currentSongs[currentIndex], autoPlay = true)
        persistState()
    }

    private fun playPrev() {
        if (currentSongs.isEmpty()) return
        // With 4 songs, index 0 wraps to 3.
        currentIndex = if (currentIndex > 0) currentIndex - 1 else currentSongs.size - 1
        notifySongChanged()
        prepareAndPlay(currentSongs[currentIndex], autoPlay = true)
        persistState()
    }

    private fun exit() {
        isPlaying = false
        isPrepared = false
        // 用户主动退出 -> 清空播放历史
        // With no songs in memory, onDestroy's persistState writes none of it back.
        currentSongs = emptyList()
        // Clearing the songs before stopSelf matters: when onDestroy later calls persistState, the
        // empty list makes it return without rewriting the history just cleared.
        repo.clearPlayHistory()
        stopPlayback()
        // Removes the ongoing notification before stopSelf ends the service, which then runs
        // onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "user exit, service stopped")
    }

    private fun stopPlayback() {
        // Each call has its own try, so a throwing reset still lets release run.
        try { mediaPlayer?.reset() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        isPrepared = false
        isPlaying = false
        updateMediaSession()
    }

    /**
     * 恢复播放：从保存的状态恢复到最后的曲目+进度。
     * @param forcePlay 是否强制开始播放
     * @param onlyIfWasPlaying 仅当上次正在播放时才进入播放
     */
    private fun resumeFromAnyState(
        forcePlay: Boolean = false,
        onlyIfWasPlaying: Boolean = false
    ) {
        // Without saved state, every resume action, including the null-intent restart, does
        // nothing.
        val saved = repo.loadState() ?: run {
            Log.i(TAG, "no saved state, ignore")
            return
        }
        // 仅续播模式：上次没在播就什么都不做
        if (onlyIfWasPlaying && !saved.wasPlaying) {
            return
        }

        // 还原到内存
        if (currentSongs.isEmpty() || currentAlbumId != saved.albumId) {
            currentAlbumId = saved.albumId
            currentAlbumTitle = saved.albumTitle
            currentGradient = saved.gradient
            currentSongs = saved.songs
            currentIndex = saved.index.coerceIn(0, currentSongs.size - 1)
            notifySongChanged()
        }

        val song = currentSongs.getOrNull(currentIndex) ?: return
        // Boot gives false. COLD_RESUME reaches here only when wasPlaying is true, so it gives
        // true. RESUME_BT gives true.
        val willStart = forcePlay || (onlyIfWasPlaying && saved.wasPlaying)

        // An unprepared player is prepared with the saved seek. A prepared player that is already
        // playing is left alone, and its position is not moved.
        if (mediaPlayer == null || !isPrepared) {
            prepareAndPlay(song, autoPlay = willStart, seekTo = saved.positionMs)
        } else {
            // 已经 prepared，直接 seek 并按需开始/继续播放
            if (willStart && !isPlaying) {
                mediaPlayer?.seekTo(saved.positionMs.toInt())
                mediaPlayer?.start()
                isPlaying = true
                persistState()
                updateNotification()
                updateMediaSession()
                notifyPlayState()
            }
        }
    }

    // ─── 状态查询 ──────────────────────────────────────────────────────

    fun addListener(l: PlaybackListener) = listeners.add(l)
    fun removeListener(l: PlaybackListener) = listeners.remove(l)

    fun getSongs(): List<Song> = currentSongs
    fun isPlayingNow(): Boolean = isPlaying
    /**
     * Both getters return 0 before preparation. MediaPlayer throws on these queries in some
     * states, so any exception also yields 0.
     */
    fun getPositionMs(): Long = if (isPrepared) {
        try { mediaPlayer?.currentPosition?.toLong() ?: 0 } catch (_: Exception) { 0 }
    } else 0
    fun getDurationMs(): Long = if (isPrepared) {
        try { mediaPlayer?.duration?.toLong() ?: 0 } catch (_: Exception) { 0 }
    } else 0

    /** 跳转到指定位置（毫秒） */
    fun seekTo(positionMs: Int) {
        mediaPlayer?.let { if (isPrepared) try { it.seekTo(positionMs) } catch (_: Exception) {} }
        persistState()
        updateMediaSession()
    }

    // ─── 状态持久化 ─────────────────────────────────────────────────────

    private fun persistState() {
        // Nothing is written while no songs are loaded, so an empty session never overwrites saved
        // state.
        if (currentSongs.isEmpty()) return
        val pos = if (isPrepared) {
            try { mediaPlayer?.currentPosition?.toLong() ?: 0 } catch (_: Exception) { 0 }
        } else 0
        repo.saveState(
            albumId = currentAlbumId,
            albumTitle = currentAlbumTitle,
            gradient = currentGradient,
            songs = currentSongs,
            index = currentIndex,
            positionMs = pos,
            wasPlaying = isPlaying
        )
    }

    // ─── 通知（Media Style）─────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Low importance keeps the channel silent, and badges are disabled.
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notif_channel_desc)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun startForegroundCompat() {
        val notification = buildNotification()
        // From API 34, the media-playback foreground type is passed explicitly; older versions use
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Rebuilt from current fields on each call. With no song loaded, the app name and the generic
     * playing text fill the title and text.
     */
    private fun buildNotification(): Notification {
        val song = currentSongs.getOrNull(currentIndex)
        val title = song?.title ?: getString(R.string.app_name)
        val artist = song?.artist ?: getString(R.string.notif_playing)

        // 点击通知回到播放页
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, PlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 播放/暂停按钮 PendingIntent
        val toggleIcon = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        val toggleTitle = if (isPlaying) getString(R.string.notif_pause) else getString(R.string.notif_play)
        // Request codes 0, 1 and 2, together with different actions, keep the three PendingIntents
        // separate. FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a duplicate.
        val togglePi = PendingIntent.getService(
            this, 1,
            Intent(this, MusicService::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // 退出按钮：独立 request code，点击后停止服务
        val exitPi = PendingIntent.getService(
            this, 2,
            Intent(this, MusicService::class.java).setAction(ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The indices in setShowActionsInCompactView follow addAction order: 0 is play/pause and 1
        // is exit.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(openIntent)
            // 常驻通知：不可滑动删除
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            // 只保留两个按钮：播放/暂停 + 退出
            .addAction(toggleIcon, toggleTitle, togglePi)
            .addAction(R.drawable.ic_close, getString(R.string.notif_exit), exitPi)
            // 紧凑视图显示两个按钮
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    private fun updateNotification() {
        // From Q onward, a failing notify is swallowed; below Q, exceptions propagate to the
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, buildNotification())
            } catch (_: Exception) {}
        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NOTIFICATION_ID, buildNotification())
        }
    }

    // ─── MediaSession / AVRCP ─────────────────────────────────────────

    /** 初始化 AVRCP MediaSession（蓝牙遥控支持） */
    private fun initMediaSession() {
        // The flags and isActive let the session receive media-button and transport commands,
        // which MediaSessionCallback routes to the same methods as the intents.
        val session = MediaSessionCompat(this, TAG).apply {
            setCallback(MediaSessionCallback())
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                     MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            isActive = true
        }
        mediaSession = session
        updateMediaSession()  // 初始化状态
        Log.i(TAG, "media session initialized (AVRCP ready)")
    }

    /** 更新 MediaSession 的播放状态（进度、播放/暂停） */
    private fun updateMediaSession() {
        // A no-op once onDestroy has released the session, which the stopPlayback call there
        // relies on.
        val session = mediaSession ?: return
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(state, getPositionMs(), if (isPlaying) 1.0f else 0.0f)
            .build()
        session.setPlaybackState(playbackState)

        // 更新当前曲目元数据
        val song = currentSongs.getOrNull(currentIndex) ?: return
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbumTitle)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMs())
            .build()
        session.setMetadata(metadata)
    }

    /** MediaSession 回调：处理蓝牙遥控命令 */
    private inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() { Log.i(TAG, "AVRCP: play"); play() }
        override fun onPause() { Log.i(TAG, "AVRCP: pause"); pause() }
        override fun onSkipToNext() { Log.i(TAG, "AVRCP: next"); playNext(auto = true) }
        override fun onSkipToPrevious() { Log.i(TAG, "AVRCP: previous"); playPrev() }
        override fun onStop() { Log.i(TAG, "AVRCP: stop"); pause() }
        override fun onSeekTo(pos: Long) {
            Log.i(TAG, "AVRCP: seek to $pos")
            // Positions beyond Int range would be truncated by toInt.
            seekTo(pos.toInt())
        }
    }

    /** 向系统注册媒体按钮接收器（接管硬件媒体键） */
    @Suppress("DEPRECATION")
    private fun registerMediaButtonReceiver() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val componentName = ComponentName(packageName, MediaWakeReceiver::class.java.name)
            audioManager.registerMediaButtonEventReceiver(componentName)
            Log.i(TAG, "media button receiver registered (system level)")
        } catch (e: Exception) {
            Log.w(TAG, "register media button receiver failed", e)
        }
    }

    /**
     * 注册蓝牙连接广播接收器。
     * 监听 ACL_CONNECTED、耳机与 A2DP 连接状态变化。
     */
    private fun registerBtWake() {
        try {
            val filter = IntentFilter().apply {
                @Suppress("DEPRECATION")
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(btWakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(btWakeReceiver, filter)
            }
            Log.i(TAG, "bt wake receiver registered")
        } catch (e: Exception) {
            Log.w(TAG, "register bt wake receiver failed", e)
        }
    }

    // ─── 通知 ───────────────────────────────────────────────────────

    private fun notifySongChanged() {
        // Each loop runs on the caller's thread; callers here are main-thread paths such as
        // commands and player callbacks, plus binder calls.
        for (l in listeners) l.onSongChanged(currentIndex)
    }

    private fun notifyLyricsReady() {
        for (l in listeners) l.onLyricsReady()
    }

    private fun notifyPlayState() {
        for (l in listeners) l.onPlayStateChanged(isPlaying)
    }

    private fun notifyPosition() {
    }
}

/*
 * Drives the full-screen player from a bound MusicService. onCreate binds to the service, and once
 * connected the activity registers as a playback listener and pulls the title, gradient, lyrics,
 * play state and position from it. Play, previous and next go out as MusicService.start intents,
 * while seeking calls the bound service directly. A main-looper handler polls progress every 500
 * ms, and each tick also moves the lyric highlight. Listener callbacks switch to the UI thread
 * with runOnUiThread, and onDestroy stops the poll, the animation, the listener and the binding,
 * in that order.
 */
package com.telvilix.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvilix.app.adapter.LyricAdapter
import com.telvilix.app.service.MusicService
import com.telvilix.app.util.GradientUtil
import com.telvilix.app.util.LyricLine

/**
 * 全屏播放器：黑胶唱片旋转、专辑渐变背景、歌词跟随高亮、进度条拖动。
 */
class PlayerActivity : AppCompatActivity(), MusicService.PlaybackListener {

    private lateinit var vinyContainer: FrameLayout
    private lateinit var vinyCenter: FrameLayout
    private lateinit var tvSongTitle: TextView
    private lateinit var tvSongArtist: TextView
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var tvLyricEmpty: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlayPause: ImageButton
    private lateinit var recyclerLyrics: RecyclerView

    /**
     * Main-looper handler that runs the progress poll; onDestroy removes uiRunnable from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between onServiceConnected and a disconnect or onDestroy.
     */
    private var service: MusicService? = null
    /**
     * Gates the control buttons, so taps made before the connection exists do nothing.
     */
    private var bound = false
    private var lyricAdapter: LyricAdapter? = null
    /**
     * Last highlighted lyric index, where -1 means none; resetting it forces the next tick to
     * re-apply the highlight.
     */
    private var lastLyricIndex = -1
    /**
     * True while the thumb is held, so the poll does not overwrite the bar or the current-time
     * label under the user's finger.
     */
    private var userDragging = false

    /**
     * Reposts itself after each run, so progress refreshes about twice a second until onDestroy
     * removes it.
     */
    private val uiRunnable = object : Runnable {
        override fun run() {
            updateProgressUi()
            handler.postDelayed(this, 500)
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as MusicService.LocalBinder).service
            bound = true
            service?.addListener(this@PlayerActivity)
            // Pulls the full current state at once, because events sent before the listener was
            // added were never received.
            refreshFromService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service?.removeListener(this@PlayerActivity)
            service = null
            bound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        vinyContainer = findViewById(R.id.vinyContainer)
        vinyCenter = findViewById(R.id.vinyCenter)
        tvSongTitle = findViewById(R.id.tvSongTitle)
        tvSongArtist = findViewById(R.id.tvSongArtist)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        tvTotalTime = findViewById(R.id.tvTotalTime)
        tvLyricEmpty = findViewById(R.id.tvLyricEmpty)
        seekBar = findViewById(R.id.seekBar)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        recyclerLyrics = findViewById(R.id.recyclerLyrics)
        recyclerLyrics.layoutManager = LinearLayoutManager(this)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnPlaylist).setOnClickListener { finish() }

        btnPlayPause.setOnClickListener {
            if (bound) MusicService.start(this, MusicService.ACTION_TOGGLE)
        }
        findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener {
            if (bound) MusicService.start(this, MusicService.ACTION_PREV)
        }
        findViewById<ImageButton>(R.id.btnNext).setOnClickListener {
            if (bound) MusicService.start(this, MusicService.ACTION_NEXT)
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is in whole seconds, so the label previews the drag position (95
                // becomes 95000 ms, shown as "01:35") without seeking yet.
                if (fromUser) tvCurrentTime.text = formatTime(progress * 1000L)
            }
            override fun onStartTrackingTouch(sb: SeekBar?) { userDragging = true }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                userDragging = false
                // Seeks only on release, turning seconds back into milliseconds; with no service
                // bound, the seek is dropped.
                service?.seekTo(seekBar.progress * 1000)
            }
        })

        // 从 intent 启动播放的专辑
        val albumId = intent.getStringExtra("album_id")
        // Only a non-empty album id starts a new album, at song_index or song 0; otherwise the
        // screen just shows what is already playing.
        if (!albumId.isNullOrEmpty()) {
            val startIndex = intent.getIntExtra("song_index", 0)
            MusicService.start(this, MusicService.ACTION_PLAY_ALBUM, albumId, startIndex)
        }

        bindService(Intent(this, MusicService::class.java), connection, Context.BIND_AUTO_CREATE)
        // Polling starts before the connection exists; updateProgressUi returns early while
        // service is null.
        handler.post(uiRunnable)
    }

    // -------------------------------------------------------------------------
    // PlaybackListener
    // -------------------------------------------------------------------------
    override fun onSongChanged(index: Int) {
        runOnUiThread {
            refreshFromService()
            // Runs after the refresh, so the next refreshLyrics call (for example from
            // onLyricsReady) builds a new adapter even when the new song has the same line count.
            lyricAdapter = null
        }
    }

    override fun onPlayStateChanged(playing: Boolean) {
        runOnUiThread {
            updatePlayButton()
            updateVinylAnimation()
        }
    }

    override fun onLyricsReady() {
        runOnUiThread { refreshLyrics() }
    }

    // -------------------------------------------------------------------------
    // UI 刷新
    // -------------------------------------------------------------------------
    private fun refreshFromService() {
        val svc = service ?: return
        val songs = svc.getSongs()
        val idx = svc.currentIndex
        // An out-of-range index, such as -1 with an empty list, leaves the previous title and
        // artist on screen.
        if (idx >= 0 && idx < songs.size) {
            val song = songs[idx]
            tvSongTitle.text = song.title
            tvSongArtist.text = song.artist
        }

        val grad = svc.currentGradient
        // An empty gradient keeps the previous background.
        if (grad.isNotEmpty()) {
            vinyCenter.background = GradientUtil.albumGradient(grad, 0f)
        }

        refreshLyrics()
        updatePlayButton()
        updateVinylAnimation()
        updateProgressUi()
    }

    private fun updateVinylAnimation() {
        // With no service, this counts as not playing, so the disc stops.
        val playing = service?.isPlayingNow() ?: false
        val anim = vinyContainer.animation
        if (playing) {
            // Starts only when no animation is attached, so repeated calls while playing do not
            // restart the spin from 0°.
            if (anim == null) {
                // One full turn about the view's own centre (0.5, 0.5 relative), 8 s per turn,
                // linear and endless.
                val rotate = RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                )
                rotate.duration = 8000
                rotate.repeatCount = Animation.INFINITE
                rotate.interpolator = LinearInterpolator()
                vinyContainer.startAnimation(rotate)
            }
        } else {
            // Clearing on pause returns the disc to its unrotated pose.
            if (anim != null) vinyContainer.clearAnimation()
        }
    }

    private fun refreshLyrics() {
        val svc = service ?: return
        val lines = svc.lyricLines
        // A new adapter is built only when none exists or the line count changed; with the same
        // count, the old adapter stays.
        if (lyricAdapter == null || lyricAdapter!!.itemCount != lines.size) {
            lyricAdapter = LyricAdapter(lines)
            recyclerLyrics.adapter = lyricAdapter
            if (lines.isNotEmpty()) {
                // 让首行滚到视图顶部
                recyclerLyrics.scrollToPosition(0)
            }
        }
        val hasContent = lines.isNotEmpty()
        tvLyricEmpty.visibility = if (hasContent) View.GONE else View.VISIBLE
        recyclerLyrics.visibility = if (hasContent) View.VISIBLE else View.GONE
        // Makes the next progress tick re-highlight on the current adapter.
        lastLyricIndex = -1
    }

    private fun updateProgressUi() {
        val svc = service ?: return
        val dur = svc.getDurationMs()
        val pos = svc.getPositionMs()
        // Whole seconds, truncated: 215400 ms gives 215.
        val totalSec = dur / 1000
        // Until the duration is known (0), the bar and total label stay as they were; the current
        // time still updates, except while the user drags the thumb.
        if (dur > 0) {
            seekBar.max = totalSec.toInt()
            if (!userDragging) seekBar.progress = (pos / 1000).toInt()
            tvTotalTime.text = formatTime(dur)
        }
        if (!userDragging) tvCurrentTime.text = formatTime(pos)

        // 歌词跟随
        val lines = svc.lyricLines
        if (lines.isNotEmpty()) {
            // Yields -1 when the position is before the first line's time, and that -1 is passed
            // to highlight.
            val index = lyricIndexAt(lines, pos)
            if (index != lastLyricIndex) {
                lastLyricIndex = index
                lyricAdapter?.highlight(index)
                // Scrolling begins at index 2, so the first two lines never trigger a scroll.
                if (index > 1) {
                    recyclerLyrics.smoothScrollToPosition(index)
                }
            }
        }
    }

    // 二分查找：最后一个 timeMs <= posMs 的行
    private fun lyricIndexAt(lines: List<LyricLine>, posMs: Long): Int {
        // Expects lines sorted by timeMs. Example: times [0, 5000, 12000] and pos 7000 give mid 1
        // (5000 ≤ 7000, so ans is 1 and lo is 2), then mid 2 (12000 > 7000, so hi is 1), and the
        // result is 1.
        var lo = 0
        var hi = lines.size - 1
        var ans = -1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (lines[mid].timeMs <= posMs) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }

    private fun updatePlayButton() {
        // With no service, this defaults to playing, so the pause icon shows.
        val playing = service?.isPlayingNow() ?: true
        btnPlayPause.setImageResource(
            if (playing) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    // -------------------------------------------------------------------------
    private fun formatTime(ms: Long): String {
        // 125000 ms is 125 s, shown as "02:05"; minutes are not capped, so 3725 s shows as
        // "62:05".
        val s = ms / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    override fun onDestroy() {
        handler.removeCallbacks(uiRunnable)
        vinyContainer.clearAnimation()
        // Detach the listener before unbinding so the service stops calling back into a destroyed
        // activity. The binding is released even if it never connected; unbind errors are ignored.
        if (bound) service?.removeListener(this)
        try { unbindService(connection) } catch (_: Exception) {}
        service = null
        bound = false
        super.onDestroy()
    }

}

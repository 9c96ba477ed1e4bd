/*
 * Shows the version label, registers the media-button receiver, requests runtime permissions, and
 * after 1200 ms routes to the player or the main screen. Saved playback state is read once before
 * the delay. The delayed task either cold-resumes the service and opens PlayerActivity, or opens
 * MainActivity, then finishes the splash, and onDestroy cancels routing that is still pending.
 */
package com.telvilix.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.telvilix.app.playback.PlaybackRepository
import com.telvilix.app.service.MediaWakeReceiver
import com.telvilix.app.service.MusicService

/**
 * 启动页：展示版本信息，注册媒体按钮接收器并请求运行时权限，
 * 随后根据保存的播放状态进入播放器或主界面。
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<TextView>(R.id.tvSplashVersion).text =
            getString(R.string.splash_version_format, getVersionName())

        // 注册媒体按钮接收器
        registerMediaButtonReceiver()
        // 请求通知（Android 13+）与蓝牙连接（Android 12+）运行时权限
        requestRuntimePermissions()

        // Read once here, so the routing decision uses this snapshot and ignores changes made
        // during the delay.
        val state = PlaybackRepository(this).loadState()

        handler.postDelayed({
            // Resumes only when the state exists, was playing and has songs; any other case goes
            // to the main screen.
            if (state != null && state.wasPlaying && state.songs.isNotEmpty()) {
                MusicService.start(this, MusicService.ACTION_COLD_RESUME)
                startActivity(Intent(this, PlayerActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }, 1200)
    }

    override fun onDestroy() {
        // Leaving the splash before the delay ends (Back) cancels the routing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun registerMediaButtonReceiver() {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Deprecated AudioManager call; any exception is swallowed so startup goes on.
            audioManager.registerMediaButtonEventReceiver(
                ComponentName(this, MediaWakeReceiver::class.java)
            )
        } catch (e: Exception) { /* ignore */ }
    }

    private fun requestRuntimePermissions() {
        val needed = mutableListOf<String>()
        // Each permission is checked only on versions that define it and is added only if not yet
        // granted; no request is made when the list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 100)
        }
    }

    private fun getVersionName(): String {
        return try {
            // Android 13 and later use the PackageInfoFlags overload and older versions the
            // int-flag one; a null versionName or any lookup failure yields "?".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                ).versionName ?: "?"
            } else {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
            }
        } catch (e: Exception) {
            "?"
        }
    }
}

package com.telvilix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

/**
 * The app's manifest receiver for media buttons and boot: a pressed media key becomes the matching
 * MusicService action, and boot restores the last state without playing.
 */
class MediaWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> MusicService.start(context, MusicService.ACTION_BOOT)
            Intent.ACTION_MEDIA_BUTTON -> {
                @Suppress("DEPRECATION")
                val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
                // Only the press counts, so one click sends one action.
                if (event.action != KeyEvent.ACTION_DOWN) return
                val action = when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> MusicService.ACTION_TOGGLE
                    KeyEvent.KEYCODE_MEDIA_PLAY -> MusicService.ACTION_PLAY
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> MusicService.ACTION_PAUSE
                    KeyEvent.KEYCODE_MEDIA_NEXT -> MusicService.ACTION_NEXT
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> MusicService.ACTION_PREV
                    else -> return
                }
                MusicService.start(context, action)
            }
        }
    }
}

/*
 * Checks the splash screen under Robolectric: its version text, the timed move to the home screen,
 * and, when a playing state was saved, a cold-resume service start followed by the player. idle
 * advances the main looper in virtual time, so the delay is measured without real waiting.
 */
package com.telvilix.app

import android.Manifest
import android.widget.TextView
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.playback.PlaybackRepository
import com.telvilix.app.service.MusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() {
        // Both permissions are already held before any activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @Test
    fun showsVersionThenOpensHomeAfterDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Version 1.0.0", splash.findViewById<TextView>(R.id.tvSplashVersion).text.toString())
        // Nothing has started by 1100 ms, but the home screen has started by 1200 ms, which pins
        // the splash delay inside that window.
        idle(1100)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // With no saved state, no service start is recorded.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun savedPlayingStateResumesIntoPlayer() {
        loadCatalog()
        val album = MusicLibrary.albums()[0]
        // The state is saved before the splash is built, so it is already there when the splash
        // starts.
        PlaybackRepository(app).saveState(album.id, album.name, album.gradient, album.songs, 1, 5000, true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1200)
        assertEquals(MusicService.ACTION_COLD_RESUME, shadowOf(app).nextStartedService.action)
        assertEquals(PlayerActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

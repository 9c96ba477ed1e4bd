// Stand-in for the Android host that the app runs in here: Robolectric starts the manifest's
// launcher activity with MusicLibrary pointed at StubMediaServer, runs the main looper as a device
// would, follows each activity that the app starts, and prints the texts that each screen shows.
// It holds no app logic. Run it with the README's start command.
package com.telvilix.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubMediaServer(File("stubs/media")).start()
        System.setProperty("media.base_url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = null
            var shown = emptyList<String>()
            var quiet = 0
            // Runs the looper in 100 ms steps until the screen starts another or stays unchanged
            // for 3 s.
            while (intent == null && quiet < 30) {
                val texts = textsOf(activity.window.decorView) +
                    (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { textsOf(it.window!!.decorView) } ?: emptyList())
                if (texts != shown) {
                    println("== ${type.simpleName}")
                    texts.forEach { println("  $it") }
                    shown = texts
                    quiet = 0
                } else quiet++
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                // The system's own screens (the permission request) are not the app's to follow.
                intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }
            }
        }
        server.stop()
    }

    private fun textsOf(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}

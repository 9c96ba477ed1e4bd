package com.telvilix.app

import android.os.Looper
import com.telvilix.app.data.MusicLibrary
import com.telvilix.app.service.MusicService
import com.telvilix.stubs.StubMediaServer
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stub media server that MusicLibrary.BASE_URL points at; down and up again on one port. */
object Stub {
    private var server: StubMediaServer? = null
    private var port = 0

    fun up() {
        if (server == null) server = StubMediaServer(File("stubs/media"), port).start().also { port = it.port }
        System.setProperty("media.base_url", "http://127.0.0.1:$port")
    }

    fun down() {
        server?.stop()
        server = null
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until cond holds, while the app's own threads do their network work. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** MusicLibrary as a fresh process has it: nothing loaded; the stub server up. */
fun freshLibrary() {
    Stub.up()
    for ((name, value) in listOf("albums" to emptyList<Any>(), "loaded" to false, "loading" to false)) {
        MusicLibrary::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}

fun loadCatalog() {
    freshLibrary()
    var done = false
    MusicLibrary.load(app) { _, _ -> done = true }
    waitFor { done }
}

/** Hands the service every start that the app recorded, as Android would. */
fun deliver(service: MusicService) {
    while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 0)
}

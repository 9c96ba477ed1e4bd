/*
 * Keeps a music catalog of albums and songs, fetched as JSON from a media server, with a copy
 * cached in the app's files directory. load fills the shared album list, first from the cached
 * file when nothing is loaded yet and then from the network on a background thread, and reports
 * back on the main thread. The query methods read whatever list is current at the time. parse
 * turns catalog JSON into Album and Song objects and resolves relative song and lyric paths
 * through fullUrl.
 */
package com.telvilix.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telvilix.app.model.Album
import com.telvilix.app.model.Song
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object MusicLibrary {

    /** The media server; the system property media.base_url points the app at another one. */
    val BASE_URL: String = System.getProperty("media.base_url") ?: "https://media.example"
    private val CATALOG_URL = "$BASE_URL/catalog.json"
    private const val TAG = "MusicLibrary"

    /**
     * Only ever replaced as a whole with a fresh parse result and never changed in place, so a
     * list already handed out by albums() keeps its content.
     */
    private var albums: List<Album> = emptyList()

    /**
     * Set once a non-empty catalog has been parsed and never cleared, which stops later loads from
     * reading the cache again.
     */
    private var loaded: Boolean = false

    /**
     * Blocks a second load while one is running, unless force is passed; the worker thread clears
     * it when it finishes.
     */
    private var loading: Boolean = false

    fun isLoaded(): Boolean = loaded

    fun albums(): List<Album> = albums

    fun findAlbum(id: String): Album? = albums.find { it.id == id }

    fun songsFor(albumId: String): List<Song> = findAlbum(albumId)?.songs.orEmpty()

    fun allSongs(): List<Song> {
        val result = mutableListOf<Song>()
        for (album in albums) result.addAll(album.songs)
        return result
    }

    /**
     * Splits the query into whitespace-separated terms, and a song matches only if every term
     * appears somewhere in its title, artist or album name, ignoring case; for example "blue moon"
     * matches a song titled "Moon" by "Blue Band".
     */
    fun search(keyword: String): List<Song> {
        val query = keyword.trim().lowercase()
        if (query.isEmpty()) return emptyList()
        val terms = query.split("\\s+".toRegex())
        return allSongs().filter { song ->
            val albumName = albums.find { a -> a.id == song.albumId }?.name.orEmpty()
            // Terms contain no whitespace, so joining the fields with a newline keeps a term from
            // matching across the end of one field and the start of the next.
            val haystack = listOf(song.title, song.artist, albumName)
                .joinToString("\n").lowercase()
            terms.all { t -> haystack.contains(t) }
        }
    }

    fun fullUrl(rel: String): String {
        // Anything that starts with "http" counts as already absolute and is returned unchanged.
        if (rel.startsWith("http")) return rel
        val encoded = try {
            // Each "/"-separated part is encoded alone, and URLEncoder's "+" for a space becomes
            // "%20", so "a b/c.mp3" becomes "a%20b/c.mp3" under BASE_URL.
            rel.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        } catch (e: Exception) { rel }
        return "$BASE_URL/$encoded"
    }

    /**
     * Without a lyric field, src is decoded, stripped of the base URL and ".mp3", and re-encoded
     * with ".lrc", e.g. ".../a%20b/c.mp3" becomes ".../a%20b/c.lrc"; decoding first keeps fullUrl
     * from encoding "%" twice.
     */
    fun lrcUrlOf(song: Song): String {
        if (song.lyric.isNotEmpty()) return song.lyric
        return try {
            val raw = URLDecoder.decode(song.src, "UTF-8")
            fullUrl(raw.removePrefix("$BASE_URL/").removeSuffix(".mp3") + ".lrc")
        } catch (e: Exception) {
            song.src.removeSuffix(".mp3") + ".lrc"
        }
    }

    /**
     * 加载在线目录；失败时回退到上次缓存。
     * @param onDone (成功, 是否走了缓存/兜底)
     */
    fun load(context: Context, force: Boolean = false, onDone: (ok: Boolean, fallback: Boolean) -> Unit) {
        // A call made while another load is running returns without ever invoking onDone.
        if (loading && !force) return
        loading = true
        val cacheFile = File(context.filesDir, "catalog.json")

        // 先用本地缓存快速填充，保证"立刻可用"且离线可用
        if (!force && cacheFile.exists() && !loaded) {
            val cached = parse(cacheFile.readText())
            if (cached.isNotEmpty()) {
                albums = cached
                loaded = true
                // This runs on the caller's thread, so one load can call onDone twice: once here
                // from the cache and again after the network attempt.
                onDone(true, true)
            }
        }

        Thread {
            var ok = false
            var usedCache = false
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(CATALOG_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 15000
                    requestMethod = "GET"
                }
                conn.connect()
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val parsed = parse(text)
                    if (parsed.isNotEmpty()) {
                        albums = parsed
                        loaded = true
                        // The raw text is written to the cache only after it parsed into at least
                        // one album, so a bad response leaves the cached copy as it was.
                        cacheFile.writeText(text)
                        ok = true
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "load catalog failed: ${e.message}")
            } finally {
                conn?.disconnect()
            }

            // 拉取失败且当前没有数据 -> 回退缓存
            if (!ok && cacheFile.exists() && !loaded) {
                val cached = parse(cacheFile.readText())
                if (cached.isNotEmpty()) {
                    albums = cached
                    loaded = true
                    usedCache = true
                }
            }

            loading = false
            // If the early cache fill ran and the network then fails, this reports false for both
            // values, even though the cached albums stay loaded.
            Handler(Looper.getMainLooper()).post { onDone(ok || usedCache, usedCache) }
        }.start()
    }

    /**
     * Returns an empty list on any JSON error or when "albums" is missing, and leaves out albums
     * that have no songs.
     */
    private fun parse(text: String): List<Album> {
        return try {
            val root = JSONObject(text)
            val arr = root.optJSONArray("albums") ?: return emptyList()
            val out = mutableListOf<Album>()
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                val songArr = a.optJSONArray("songs") ?: JSONArray()
                val songs = mutableListOf<Song>()
                for (j in 0 until songArr.length()) {
                    val s = songArr.getJSONObject(j)
                    val src = s.optString("url")
                    var lyric = s.optString("lyric")
                    if (lyric.isEmpty()) lyric = src.removeSuffix(".mp3") + ".lrc"
                    // A missing song id defaults to its position in the catalog, e.g. "2-0" for
                    // the first song of the third album.
                    songs.add(
                        Song(
                            id = s.optString("id", "$i-$j"),
                            title = s.optString("title"),
                            artist = s.optString("artist"),
                            src = fullUrl(src),
                            lyric = if (lyric.isNotEmpty()) fullUrl(lyric) else "",
                            albumId = a.optString("id")
                        )
                    )
                }
                if (songs.isNotEmpty()) {
                    // The preset colors apply only when the gradient array is absent; if the array
                    // is too short, optString returns empty strings instead.
                    val grad = a.optJSONArray("gradient")
                    out.add(
                        Album(
                            id = a.optString("id"),
                            name = a.optString("name"),
                            subtitle = a.optString("subtitle"),
                            desc = a.optString("desc"),
                            gradient = listOf(
                                grad?.optString(0) ?: "#8B3A2F",
                                grad?.optString(1) ?: "#A8524A"
                            ),
                            icon = a.optString("icon", "music"),
                            songs = songs
                        )
                    )
                }
            }
            out
        } catch (e: Exception) {
            Log.e(TAG, "parse catalog failed", e)
            emptyList()
        }
    }
}

/*
 * Handles the on-disk side of playback: two lazily created cache folders for MP3 and LRC files,
 * lookups of cached files by album and song id, downloads from a URL into a cache file, and saving
 * or restoring the last playback queue in shared preferences. A caller can check cachedMp3 or
 * cachedLrc first and, on null, call downloadToFile with a File built from mp3Dir or lrcDir plus
 * cacheNameOf, so later lookups find it under the same name. Playback state is written as one
 * preferences edit and read back as a SavedState; the presence of the "songs" key alone decides
 * whether history exists.
 */
package com.telvilix.app.playback

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Log
import com.telvilix.app.model.Song
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 播放相关的存储访问集中处理：
 *  - MP3 / LRC 缓存目录定位
 *  - 下载保护（.part 原子改名）
 *  - 播放状态持久化
 */
class PlaybackRepository(context: Context) {

    /**
     * Using the application context means this object never holds on to the Activity or Service
     * that created it.
     */
    private val app = context.applicationContext

    /** MP3 缓存目录：外部 Music 目录（不可用时为内部 files 目录）下的 xiaofu_mp3/ */
    val mp3Dir: File by lazy {
        // The folder is created on the first read of the property, and later reads reuse the same
        // File.
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: app.filesDir, "xiaofu_mp3")
            .apply { mkdirs() }
    }

    /** LRC 缓存目录：外部 Music 目录（不可用时为内部 files 目录）下的 xiaofu_lrc/ */
    val lrcDir: File by lazy {
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: app.filesDir, "xiaofu_lrc")
            .apply { mkdirs() }
    }

    // -------- 缓存探测 --------

    /** 取 URL 的原始文件名 */
    fun fileNameOf(url: String): String = url.substringAfterLast('/')

    /**
     * 缓存文件名：<albumId>-<songId>.ext，文件名上就能看出来源专辑。
     */
    fun cacheNameOf(song: Song, ext: String): String = "${song.albumId}-${song.id}.$ext"

    /** 本地若已有 MP3 缓存返回文件，否则 null */
    fun cachedMp3(song: Song): File? {
        val f = File(mp3Dir, cacheNameOf(song, "mp3"))
        // A zero-length file counts as absent, so an empty leftover never passes as a cache hit.
        return f.takeIf { it.exists() && it.length() > 0L }
    }

    /** 本地若已有 LRC 缓存返回文件，否则 null */
    fun cachedLrc(song: Song): File? {
        val f = File(lrcDir, cacheNameOf(song, "lrc"))
        return f.takeIf { it.exists() && it.length() > 0L }
    }

    /**
     * 下载网络字节流到本地文件（先写入 .part 再改名）。
     * 返回 true 表示最终文件落地成功。
     */
    fun downloadToFile(url: String, target: File): Boolean {
        // The partial file sits next to the target, for example 12-34.mp3 becomes 12-34.mp3.part,
        // so the rename stays within one directory.
        val tmp = File(target.parentFile, target.name + ".part")
        var conn: HttpURLConnection? = null
        var out: FileOutputStream? = null
        var ins: InputStream? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 30000
                requestMethod = "GET"
            }
            conn.connect()
            // Any status other than 200 returns false before a temp file is created.
            if (conn.responseCode != 200) {
                Log.w(TAG, "download failed: HTTP ${conn.responseCode} $url")
                return false
            }
            ins = conn.inputStream
            out = FileOutputStream(tmp)
            val buf = ByteArray(8192)
            while (true) {
                val n = ins.read(buf)
                if (n == -1) break
                out.write(buf, 0, n)
            }
            out.flush()
            // Closing the output before the rename makes sure all bytes are on disk. Nulling the
            // stream keeps finally from closing it a second time.
            out.close(); out = null
            ins.close(); ins = null
            // Only a non-empty temp file replaces the target, so an empty response body never
            // overwrites an existing copy.
            if (tmp.exists() && tmp.length() > 0) {
                if (target.exists()) target.delete()
                tmp.renameTo(target)
            }
            // Success is judged by the final file rather than by the result of renameTo.
            return target.exists() && target.length() > 0
        } catch (e: Exception) {
            Log.w(TAG, "download failed: $url", e)
            return false
        } finally {
            try { out?.close() } catch (_: Exception) {}
            try { ins?.close() } catch (_: Exception) {}
            conn?.disconnect()
            // After a failure that leaves no target, the temp file is removed.
            if (tmp.exists() && !target.exists()) { tmp.delete() }
        }
    }

    // -------- 播放状态持久化 --------

    data class SavedState(
        val albumId: String,
        val albumTitle: String,
        val gradient: List<String>,
        val songs: List<Song>,
        val index: Int,
        val positionMs: Long,
        val wasPlaying: Boolean
    )

    private val prefs: SharedPreferences = app.getSharedPreferences("playback_state", Context.MODE_PRIVATE)

    fun saveState(
        albumId: String,
        albumTitle: String,
        gradient: List<String>,
        songs: List<Song>,
        index: Int,
        positionMs: Long,
        wasPlaying: Boolean
    ) {
        /**
         * Each song becomes a JSON object with the same six keys that loadState reads back.
         */
        val arr = JSONArray()
        songs.forEach { s ->
            arr.put(
                JSONObject().apply {
                    put("id", s.id)
                    put("title", s.title)
                    put("artist", s.artist)
                    put("src", s.src)
                    put("lyric", s.lyric)
                    put("albumId", s.albumId)
                }
            )
        }
        /**
         * The gradient is stored as one comma-joined string. For example, ["#111", "#222"] is
         * saved as "#111,#222" and split again on load.
         */
        prefs.edit()
            .putString("albumId", albumId)
            .putString("albumTitle", albumTitle)
            .putString("gradient", gradient.joinToString(","))
            .putString("songs", arr.toString())
            .putInt("index", index)
            .putLong("positionMs", positionMs)
            .putBoolean("wasPlaying", wasPlaying)
            .apply()
    }

    fun loadState(): SavedState? {
        val albumId = prefs.getString("albumId", "") ?: ""
        val albumTitle = prefs.getString("albumTitle", "") ?: ""
        val gradientStr = prefs.getString("gradient", "") ?: ""
        val gradient = if (gradientStr.isBlank()) emptyList() else gradientStr.split(",").map { it.trim() }.filter { it.isNotBlank() }
        // A missing songs key means there is no saved state. The other string keys default to an
        // empty string.
        val songsJson = prefs.getString("songs", null) ?: return null
        return try {
            val arr = JSONArray(songsJson)
            // optString returns an empty string for absent keys, so entries that lack a field
            // still load.
            val songs = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Song(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    artist = o.optString("artist"),
                    src = o.optString("src"),
                    lyric = o.optString("lyric"),
                    albumId = o.optString("albumId")
                )
            }
            // An empty queue is reported as no state at all.
            if (songs.isEmpty()) return null
            SavedState(
                albumId, albumTitle, gradient, songs,
                index = prefs.getInt("index", 0),
                positionMs = prefs.getLong("positionMs", 0L),
                wasPlaying = prefs.getBoolean("wasPlaying", false)
            )
        } catch (e: Exception) {
            Log.w(TAG, "loadState failed", e)
            null
        }
    }

    /** 是否有过播放历史 */
    fun hasPlayHistory(): Boolean {
        // Only the key's presence is checked, so an empty or unparsable queue still counts as
        // history even though loadState returns null for it.
        return prefs.getString("songs", null) != null
    }

    /** 清空保存的播放状态（偏好设置） */
    fun clearPlayHistory() {
        // Removes every key in the playback_state preferences, not only the ones written by
        // saveState.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val TAG = "PlaybackRepository"
    }
}

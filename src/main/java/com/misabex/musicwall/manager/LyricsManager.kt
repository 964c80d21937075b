package com.misabex.musicwall.manager

import android.util.Log
import com.misabex.musicwall.data.LyricLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Paroles synchronisées depuis un service de type LRCLIB (GET /api/get, LRC dans syncedLyrics).
 */
object LyricsManager {

    private const val TAG = "LyricsManager"

    /** Base URL of the lyrics service; the tests and the launcher point it at stubs/. */
    var baseUrl = "https://lrclib.net"

    // "[01:23.45] text": minutes, seconds with an optional fraction, then the line.
    private val LRC_LINE = Regex("""^\[(\d+):(\d+(?:\.\d+)?)](.*)$""")

    /**
     * The track's timed lines in time order; empty when the service has no match (404), no synced
     * lyrics, or cannot be reached.
     */
    suspend fun getLyrics(artist: String, title: String, durationMs: Long): List<LyricLine> =
        withContext(Dispatchers.IO) {
            try {
                // The duration is sent in whole seconds, truncated: 185_999 ms gives 185.
                val query = "artist_name=${encode(artist)}&track_name=${encode(title)}" +
                        "&duration=${durationMs / 1000}"
                val json = JSONObject(URL("$baseUrl/api/get?$query").readText())
                // isNull is true both when the key is absent and when it holds JSON null, as for a
                // track with only plain lyrics.
                if (json.isNull("syncedLyrics")) emptyList() else parseLrc(json.getString("syncedLyrics"))
            } catch (e: Exception) {
                // A 404 (no match) arrives here as FileNotFoundException.
                Log.w(TAG, "No lyrics for $artist - $title: ${e.message}")
                emptyList()
            }
        }

    /**
     * Lines without a leading [digits:digits] stamp are dropped, such as "[ar:…]" tags. sortedBy
     * is stable, so lines with the same time keep their order in the file.
     */
    private fun parseLrc(lrc: String): List<LyricLine> =
        lrc.lines().mapNotNull { line ->
            LRC_LINE.find(line.trim())?.let { match ->
                val (minutes, seconds, text) = match.destructured
                // "[01:23.50]" gives 1 * 60_000 + 23_500 = 83_500 ms. The fraction is read as
                // seconds, so ".5" and ".50" both give 500 ms.
                LyricLine(minutes.toLong() * 60_000 + (seconds.toDouble() * 1000).toLong(), text.trim())
            }
        }.sortedBy { it.timeMs }

    /**
     * Spaces become "+" and non-ASCII letters become UTF-8 percent escapes.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}

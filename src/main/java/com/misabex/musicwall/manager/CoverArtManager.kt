package com.misabex.musicwall.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Pochette HD depuis un service de type iTunes Search : l'illustration du premier résultat, en
 * 600x600 au lieu de 100x100.
 */
object CoverArtManager {

    private const val TAG = "CoverArtManager"

    /** Base URL of the search service; the tests and the launcher point it at stubs/. */
    var baseUrl = "https://itunes.apple.com"

    /** The larger cover for artist + title, or fallback when nothing matches or the fetch fails. */
    suspend fun getHighResCover(artist: String, title: String, fallback: Bitmap?): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                // The space between artist and title is encoded as "+", which the search query
                // reads as a word break.
                val term = URLEncoder.encode("$artist $title", "UTF-8")
                val results = JSONObject(URL("$baseUrl/search?term=$term&entity=song&limit=1").readText())
                    .getJSONArray("results")
                if (results.length() == 0) return@withContext fallback
                // Only the size token changes, so an artwork URL without "100x100" is fetched as
                // it is.
                val artworkUrl = results.getJSONObject(0).getString("artworkUrl100")
                    .replace("100x100", "600x600")
                // decodeStream gives null for bytes it cannot decode, so a broken image also falls
                // back.
                URL(artworkUrl).openStream().use { BitmapFactory.decodeStream(it) } ?: fallback
            } catch (e: Exception) {
                // Network errors, a missing JSON key or a bad artwork URL all end here; the caller
                // gets the fallback and never an exception.
                Log.w(TAG, "No HD cover for $artist - $title: ${e.message}")
                fallback
            }
        }
}

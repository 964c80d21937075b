// Stand-in, for the tests and the launcher, for the two web services that the app asks: an
// LRCLIB-style lyrics service (GET /api/get) and an iTunes-Search-style cover search (GET /search),
// with the artwork that the search hands out (GET /art/<track>/<W>x<H>bb.png). It serves a tiny
// catalogue from stubs/catalogue: each track is an .lrc file whose [ar:], [ti:] and [length:] tags
// give its artist, title and length, beside a .png cover of the same name.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import kotlin.math.abs

/** Listens on a free loopback port until closed; point the app's managers at [baseUrl]. */
class StubServer(catalogue: File = File("stubs/catalogue")) : Closeable {

    private val tracks = catalogue.listFiles { file -> file.extension == "lrc" }!!.map(::Track)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/get") { exchange -> lyrics(exchange) }
        server.createContext("/search") { exchange -> search(exchange) }
        server.createContext("/art/") { exchange -> artwork(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The track whose artist and title are these and whose length is within 2 s of duration. */
    private fun lyrics(exchange: HttpExchange) {
        val query = query(exchange)
        val duration = query["duration"]?.toDoubleOrNull()
        val track = tracks.find {
            it.artist.equals(query["artist_name"], ignoreCase = true) &&
                it.title.equals(query["track_name"], ignoreCase = true) &&
                duration != null && abs(it.lengthSeconds - duration) <= 2
        }
        if (track == null) {
            reply(exchange, 404, JSONObject().put("code", 404).put("name", "TrackNotFound").toString())
            return
        }
        reply(exchange, 200, JSONObject()
            .put("trackName", track.title)
            .put("artistName", track.artist)
            .put("duration", track.lengthSeconds)
            .put("syncedLyrics", track.syncedLyrics)
            .toString())
    }

    /** The tracks whose artist and title hold every word of the term. */
    private fun search(exchange: HttpExchange) {
        val query = query(exchange)
        // Only artist and title are searched here, each word as a plain substring. The public
        // iTunes search also looks in other fields, such as the album.
        val words = query["term"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val found = tracks.filter { track ->
            val text = "${track.artist} ${track.title}".lowercase()
            words.isNotEmpty() && words.all { it in text }
        }.take(limit)
        val results = JSONArray()
        found.forEach { track ->
            results.put(JSONObject()
                .put("artistName", track.artist)
                .put("trackName", track.title)
                .put("artworkUrl100", "$baseUrl/art/${track.name}/100x100bb.png"))
        }
        reply(exchange, 200, JSONObject().put("resultCount", found.size).put("results", results).toString())
    }

    /** A track's cover scaled to the size that the path asks. */
    private fun artwork(exchange: HttpExchange) {
        val match = Regex("""^/art/([^/]+)/(\d+)x(\d+)bb\.png$""").find(exchange.requestURI.path)
        val track = match?.let { m -> tracks.find { it.name == m.groupValues[1] } }
        if (match == null || track == null) {
            reply(exchange, 404, "")
            return
        }
        val width = match.groupValues[2].toInt()
        val height = match.groupValues[3].toInt()
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply {
            drawImage(ImageIO.read(track.cover), 0, 0, width, height, null)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate { pair ->
            val (key, value) = pair.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private class Track(lrc: File) {
        val name = lrc.nameWithoutExtension
        val cover = File(lrc.parentFile, "$name.png")
        private val lines = lrc.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        private val tags = lines.mapNotNull { Regex("""^\[(ar|ti|length):(.*)]$""").find(it) }
            .associate { it.groupValues[1] to it.groupValues[2].trim() }
        val artist = tags.getValue("ar")
        val title = tags.getValue("ti")
        val lengthSeconds = tags.getValue("length").split(":").let { (m, s) -> m.toInt() * 60 + s.toDouble() }
        /** The timed lines, as LRCLIB gives them: the LRC without its tags. */
        val syncedLyrics = lines.filter { Regex("""^\[\d+:""").containsMatchIn(it) }.joinToString("\n")
    }
}

/*
 * Checks the lyrics and cover-art managers against a local StubServer, started when each test
 * instance is built and stopped after each test. Before every test both managers' shared base URLs
 * are pointed at the stub, so each request goes over loopback to its tiny catalogue. Lyrics tests
 * need an artist, title and length match; cover tests cover the larger artwork, then the fallback
 * to the caller's own bitmap.
 */
package com.misabex.musicwall

import android.graphics.Bitmap
import com.misabex.musicwall.data.LyricLine
import com.misabex.musicwall.manager.CoverArtManager
import com.misabex.musicwall.manager.LyricsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ManagersTest {

    private val server = StubServer()
    /**
     * The track's own art, which getHighResCover must return as the very same instance whenever no
     * larger cover is fetched.
     */
    private val ownArt = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    @Before
    fun pointManagersAtStubs() {
        LyricsManager.baseUrl = server.baseUrl
        CoverArtManager.baseUrl = server.baseUrl
    }

    @After
    fun stopStubs() = server.close()

    @Test
    fun lyricsOfACataloguedTrackAreTimedLinesInOrder() = runBlocking {
        val lines = LyricsManager.getLyrics("Les Nuits Bleues", "Minuit sur la ville", 184_200)
        assertEquals(6, lines.size)
        assertEquals(LyricLine(8_000, "Les néons s'allument un à un"), lines.first())
        assertEquals(LyricLine(28_200, "On marche sans savoir où aller"), lines[3])

        // The stub matches artist and title exactly, ignoring case, and the length within 2 s, so
        // a wrong title or a length of 240_000 must both yield an empty list.
        assertTrue(LyricsManager.getLyrics("Les Nuits Bleues", "Autre chanson", 185_000).isEmpty())
        assertTrue(LyricsManager.getLyrics("Les Nuits Bleues", "Minuit sur la ville", 240_000).isEmpty())
    }

    @Test
    fun coverIsTheLargerArtworkElseTheTracksOwn() = runBlocking {
        val cover = CoverArtManager.getHighResCover("Les Nuits Bleues", "Minuit sur la ville", ownArt)!!
        assertEquals(600, cover.width)
        assertEquals(600, cover.height)

        // An unknown artist and title finds nothing in the search, and a closed server fails the
        // request; both must hand back ownArt itself.
        assertSame(ownArt, CoverArtManager.getHighResCover("Personne", "Rien du tout", ownArt))
        server.close()
        assertSame(ownArt, CoverArtManager.getHighResCover("Les Nuits Bleues", "Minuit sur la ville", ownArt))
    }
}

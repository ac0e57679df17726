/*
 * Serves playlist text from a MockWebServer and runs it through M3uParser.download, checking how
 * entries are sorted into live channels, movies and series and how HTTP and parse failures map to
 * LoadError kinds. Each helper call enqueues exactly one reply, so each download consumes its own
 * response.
 */
package com.cyveza.arbaplayer.data

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class M3uParserTest {
    private val server = MockWebServer()

    @AfterTest
    fun stop() = server.shutdown()

    private fun download(response: MockResponse): M3uResult {
        server.enqueue(response)
        return M3uParser.download(server.url("/get.php").toString())
    }

    @Test
    fun downloadSortsLiveMoviesAndSeries() {
        // Besides the plain entries, this body has an ftp EPG URL that the http one must win over,
        // an #EXTVLCOPT line between #EXTINF and its URL, #EXTGRP in place of group-title, and a
        // bare URL with no #EXTINF, which yields no channel.
        val r = download(MockResponse().setBody("""
            #EXTM3U x-tvg-url="ftp://no, http://epg.tv/a.xml"
            #EXTINF:-1 tvg-id="one.tv" tvg-logo="l.png" group-title="News" tvg-chno="5",Channel One
            #EXTVLCOPT:http-user-agent=x
            http://h/live/1.ts
            #EXTINF:-1,Unnamed
            #EXTGRP:Misc
            http://h/2.ts
            http://h/orphan.ts
            #EXTINF:-1 group-title="Films",Film (2019)
            http://h/movie/u/p/9.mkv
            #EXTINF:-1 group-title="Shows" tvg-logo="s.png",Show S02E01
            http://h/series/u/p/21.mp4
            #EXTINF:-1 group-title="Shows",Show S01E03
            http://h/series/u/p/13.mp4
            #EXTINF:-1 group-title="Shows",Show.S01.E01
            http://h/series/u/p/11.mp4
        """.trimIndent()))
        // Stream ids come from the URL's last segment without its extension, and the second
        // channel still gets number 2 though it has no tvg-chno.
        assertEquals(
            listOf(
                Channel("1", "Channel One", "l.png", "News", "http://h/live/1.ts", "one.tv", 5),
                Channel("2", "Unnamed", null, "Misc", "http://h/2.ts", null, 2),
            ),
            r.live.channels,
        )
        assertEquals(listOf(Category("News", "News"), Category("Misc", "Misc")), r.live.categories)
        assertEquals("http://epg.tv/a.xml", r.live.epgUrl)
        // The first movie gets id "m0", and its year is taken from the "(2019)" in the title.
        assertEquals(VodItem("m0", "Film (2019)", null, "Films", year = "2019", url = "http://h/movie/u/p/9.mkv"), r.movies.items.single())
        val show = r.series.items.single()
        assertEquals("Show" to "s.png", show.name to show.cover)
        // Three title forms, including the dotted "Show.S01.E01", merge into one series "Show"
        // whose cover comes from the one entry with tvg-logo; episodes are ordered by season, then
        // number.
        assertEquals(listOf(1 to 1, 1 to 3, 2 to 1), show.episodes.map { it.season to it.number })
        assertEquals("http://h/series/u/p/11.mp4", show.episodes[0].url)
    }

    @Test
    fun failuresMapToLoadErrors() {
        assertFailsWith<LoadError.Auth> { download(MockResponse().setResponseCode(403)) }
        assertFailsWith<LoadError.Network> { download(MockResponse().setResponseCode(500)) }
        // An HTML body with status 200 is a Format error, not an empty playlist.
        assertFailsWith<LoadError.Format> { download(MockResponse().setBody("<html></html>")) }
        assertFailsWith<LoadError.Format> { M3uParser.download("::not a url") }
        // Without #EXTM3U a playlist still counts once it has an entry.
        assertEquals(1, download(MockResponse().setBody("#EXTINF:-1,A\nhttp://h/a")).live.channels.size)
    }
}

/*
 * Drives XtreamClient against a MockWebServer whose dispatcher answers by the player_api.php
 * action parameter, checking account checks, catalogue loading, detail and EPG parsing, timeshift
 * URLs, server normalizing and failure mapping. Each client helper call replaces the dispatcher on
 * the one shared server, so only the latest replies are served.
 */
package com.cyveza.arbaplayer.data

import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class XtreamClientTest {
    private val server = MockWebServer()
    /**
     * Reading server.url starts the mock server on first use; the trailing slash is cut so
     * expected URLs read "$base/live/...".
     */
    private val base get() = server.url("/").toString().trimEnd('/')

    @AfterTest
    fun stop() = server.shutdown()

    /** Answers each player_api.php action ("" for the account check) with a JSON body or a bare status code. */
    private fun client(vararg replies: Pair<String, Any>): XtreamClient {
        // A request without an action is the account check and looks up the "" key; an Int reply
        // becomes a bare status code, a String becomes a 200 body, and an unlisted action gets
        // 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                when (val reply = replies.toMap()[request.requestUrl?.queryParameter("action") ?: ""]) {
                    is Int -> MockResponse().setResponseCode(reply)
                    is String -> MockResponse().setBody(reply)
                    else -> MockResponse().setResponseCode(404)
                }
        }
        return XtreamClient(Playlist(base, "u", "p"))
    }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun authenticateChoosesFormat() {
        // ACTIVE lists "ts" among its allowed formats; without that list the client falls back to
        // "m3u8".
        assertEquals("ts", client("" to ACTIVE).authenticate())
        assertEquals("m3u8", client("" to """{"user_info":{"auth":"1"}}""").authenticate())
    }

    @Test
    fun loadLiveBuildsPlayUrlsAndArchiveDays() {
        // Covers a numeric and a string stream_id, a padded name that gets trimmed, a category
        // without an id and a stream with an empty id, both of which are dropped, and three
        // archive combinations.
        val c = client(
            "" to ACTIVE,
            "get_live_categories" to """[{"category_id":"1","category_name":"News"},{"category_name":"no id"}]""",
            "get_live_streams" to """[
                {"stream_id":7,"name":" One ","num":3,"category_id":"1","tv_archive":1,"tv_archive_duration":"5"},
                {"stream_id":"8","name":"Two","tv_archive":"1","tv_archive_duration":"0"},
                {"stream_id":"9","name":"Three","tv_archive":"0","tv_archive_duration":"5"},
                {"stream_id":"","name":"no id"}]""",
        )
        val live = c.loadLive()
        assertEquals(listOf(Category("1", "News")), live.categories)
        // The .ts ending follows from the ACTIVE account reply, while HLS below gives .m3u8
        // instead.
        assertEquals(Channel("7", "One", null, "1", "$base/live/u/p/7.ts", number = 3, archiveDays = 5), live.channels[0])
        // tv_archive 1 with duration 5 gives 5, with duration 0 still gives 1, and tv_archive 0
        // gives 0 whatever the duration.
        assertEquals(listOf(5, 1, 0), live.channels.map { it.archiveDays })
        assertEquals("$base/live/u/p/7.m3u8", c.loadLive(LiveFormat.HLS).channels[0].url)
    }

    @Test
    fun loadMoviesAndMovieUrl() {
        // No "" reply is set, so loading movies works without the account check.
        val c = client(
            "get_vod_categories" to "[]",
            "get_vod_streams" to """[{"stream_id":"5","name":"Film","stream_icon":"","rating":"0","year":"2019","added":"100"},
                {"stream_id":"6","name":"Other","container_extension":"mkv","rating":"6.5","added":"x"}]""",
        )
        val items = c.loadMovies().items
        // An empty stream_icon and rating "0" become null, a missing container_extension becomes
        // "mp4", a missing category_id becomes "", and added "100" parses to 100; a non-numeric
        // added gives null.
        assertEquals(VodItem("5", "Film", null, "", null, "2019", null, "mp4", 100), items[0])
        assertEquals(VodItem("6", "Other", null, "", "6.5", null, null, "mkv", null), items[1])
        assertEquals("$base/movie/u/p/6.mkv", c.movieUrl(items[1].id, items[1].ext!!))
    }

    @Test
    fun loadSeriesTakesYearFromReleaseDate() {
        val items = client(
            "get_series_categories" to "[]",
            "get_series" to """[{"series_id":"3","name":"Show","releaseDate":"2019-05-01","last_modified":"42"},
                {"series_id":"4","name":"Blank","year":"","releaseDate":"2020"}]""",
        ).loadSeries().items
        // "2019-05-01" yields year "2019" and last_modified becomes added; the second item, with a
        // blank year and releaseDate "2020", ends with both null.
        assertEquals(listOf("2019" to 42L, null to null), items.map { it.year to it.added })
    }

    @Test
    fun movieInfoProbesFieldNamesAndFallsBackToListPoster() {
        val item = VodItem("5", "Film", "list.jpg", "")
        val info = """{"info":{"plot":"","description":"d","actors":"A","releasedate":"2019-01-01","rating":"0",
            "backdrop_path":["b1","b2"],"cover":"c.jpg"}}"""
        // The blank plot and rating "0" stay unset, backdrop_path keeps only its first entry, and
        // cover becomes the poster.
        assertEquals(MediaInfo(cast = "A", release = "2019-01-01", backdrop = "b1", poster = "c.jpg"),
            client("get_vod_info" to info).movieInfo(item))
        assertEquals("5", server.takeRequest().requestUrl?.queryParameter("vod_id"))
        // When info is an array instead of an object, only the list item's logo comes through, as
        // the poster.
        assertEquals(MediaInfo(poster = "list.jpg"), client("get_vod_info" to """{"info":[]}""").movieInfo(item))
    }

    @Test
    fun seriesDetailOrdersSeasonsAndEpisodesInEitherForm() {
        val item = SeriesItem("3", "Show", "cover.jpg", "")
        // Episodes arrive as an object keyed by season, out of order, with the duration nested in
        // an info object.
        val detail = client("get_series_info" to """{"info":{"plot":"p"},"episodes":{
            "2":[{"id":"21","season":"2","episode_num":"1","title":"c","container_extension":"mkv"}],
            "1":[{"id":"12","season":"1","episode_num":"2","title":"b","info":{"duration_secs":"60"}},
                 {"id":"11","season":"1","episode_num":"1","title":"a"}]}}""").seriesDetail(item)
        assertEquals(MediaInfo(plot = "p", poster = "cover.jpg"), detail.info)
        // Seasons are sorted by number, and episodes within each by episode_num.
        assertEquals(listOf(1 to listOf("11", "12"), 2 to listOf("21")), detail.seasons.map { s -> s.number to s.episodes.map { it.id } })
        // Without container_extension the URL uses mp4, while episode 21 keeps its mkv.
        assertEquals(Episode("12", 1, 2, "b", "$base/series/u/p/12.mp4", durationSecs = 60), detail.seasons[0].episodes[1])
        assertEquals("$base/series/u/p/21.mkv", detail.seasons[1].episodes[0].url)

        // The flat form mixes objects with a nested array; the entry without an id is dropped, all
        // others land in one season, ordered by episode_num.
        val flat = client("get_series_info" to """{"episodes":[{"id":"1","episode_num":"2"},[{"id":"2","episode_num":"1"}],{"title":"no id"}]}""")
            .seriesDetail(item)
        assertEquals(listOf("2", "1"), flat.seasons.single().episodes.map { it.id })
    }

    @Test
    fun archiveDecodesTitlesAndTimeshiftUsesServerTimeZone() {
        // Timestamps are built relative to now, in seconds, so the split into ended and running
        // programs holds whenever the test runs.
        val now = System.currentTimeMillis() / 1000
        val c = client("" to ACTIVE, "get_simple_data_table" to """{"epg_listings":[
            {"title":"${b64("Old")}","description":"${b64("d")}","start_timestamp":"${now - 7200}","stop_timestamp":"${now - 3600}","has_archive":"1"},
            {"title":"Plain News","start_timestamp":"${now - 3600}","end_timestamp":"${now - 60}"},
            {"title":"running","start_timestamp":"${now - 60}","stop_timestamp":"${now + 600}","has_archive":"1"},
            {"title":"gone","start_timestamp":"${now - 9000}","stop_timestamp":"${now - 8000}","has_archive":"0"}]}""")
        val programs = c.archive("7")
        // Only ended entries are kept, "Plain News" without has_archive and "Old" with "1"; the
        // running one and the has_archive "0" one are dropped, and the latest start comes first.
        assertEquals(listOf("Plain News", "Old"), programs.map { it.title })
        assertEquals(ArchiveProgram("Old", "d", (now - 7200) * 1000, (now - 3600) * 1000), programs[1])

        // 2026-01-01 00:00 UTC is 09:00 in the panel's Asia/Tokyo.
        val program = ArchiveProgram("t", "", 1767225600000, 1767225600000 + 90 * 60000)
        // Duration is 90 minutes, and the start is written as date:hour-minute in the zone from
        // ACTIVE's server_info.
        assertEquals("$base/timeshift/u/p/90/2026-01-01:09-00/7.ts", c.timeshiftUrl("7", program, c.serverTimeZone()))
    }

    @Test
    fun shortEpgForwardsLimitAndSortsByStart() {
        val c = client("get_short_epg" to """{"epg_listings":[
            {"title":"${b64("B")}","start_timestamp":"200","stop_timestamp":"300"},
            {"title":"${b64("A")}","start_timestamp":"100","end_timestamp":"200"},
            {"title":"bad end","start_timestamp":"1","stop_timestamp":"x"}]}""")
        // Sorted by start, end_timestamp is accepted in place of stop_timestamp, and the entry
        // whose stop is "x" is dropped.
        assertEquals(listOf(EpgProgram("A", "", 100000, 200000), EpgProgram("B", "", 200000, 300000)), c.shortEpg("7", limit = 2))
        val url = server.takeRequest().requestUrl!!
        assertEquals("7" to "2", url.queryParameter("stream_id") to url.queryParameter("limit"))
    }

    @Test
    fun normalizeServerKeepsTheBase() {
        assertEquals("http://host:8080", XtreamClient.normalizeServer(" host:8080/player_api.php?username=a "))
        assertEquals("https://h.tv/path", XtreamClient.normalizeServer("https://h.tv/path/get.php"))
    }

    @Test
    fun failuresMapToLoadErrors() {
        // An auth status on either the category or the stream request is Auth; the second case
        // reaches the stream call after "[]" categories.
        assertFailsWith<LoadError.Auth> { client("get_vod_categories" to 401).loadMovies() }
        assertFailsWith<LoadError.Auth> { client("get_vod_categories" to "[]", "get_vod_streams" to 403).loadMovies() }
        assertFailsWith<LoadError.Network> { client("" to 500).authenticate() }
        assertFailsWith<LoadError.Auth> { client("" to """{"user_info":{"auth":0}}""").authenticate() }
        // With auth 1, a status of Expired gives Expired rather than Auth.
        assertFailsWith<LoadError.Expired> { client("" to """{"user_info":{"auth":1,"status":"Expired"}}""").authenticate() }
        assertFailsWith<LoadError.Format> { client("" to "{").authenticate() }
        assertFailsWith<LoadError.Format> { client("get_series_categories" to "[]", "get_series" to "{}").loadSeries() }
        assertFailsWith<LoadError.Format> { XtreamClient(Playlist("http://bad host", "u", "p")).authenticate() }
        // Empty categories and streams give Empty rather than an empty result.
        assertFailsWith<LoadError.Empty> {
            client("" to ACTIVE, "get_live_categories" to "[]", "get_live_streams" to "[]").loadLive()
        }
    }

    private companion object {
        /**
         * The shared account reply: an active login allowing ts, with the panel time zone that
         * timeshift URLs use.
         */
        const val ACTIVE = """{"user_info":{"auth":1,"status":"Active","allowed_output_formats":["ts","rtmp"]},
            "server_info":{"timezone":"Asia/Tokyo"}}"""
    }
}

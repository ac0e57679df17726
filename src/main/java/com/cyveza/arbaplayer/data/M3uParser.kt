/*
 * Downloads an M3U playlist over HTTP and turns it into live, movie and series content. download
 * maps HTTP and I/O failures to LoadError kinds and hands the body reader to parse. parse walks
 * the lines once, pairing each #EXTINF line, plus an optional #EXTGRP, with the next non-comment
 * line, which it takes as the stream URL. Each pair becomes an Entry, sorted into a bucket by
 * whether its URL contains /movie/ or /series/. buildSeries then groups episodes into shows, and
 * category lists come from distinct group names in first-seen order.
 */
package com.cyveza.arbaplayer.data

import java.io.BufferedReader
import java.io.IOException
import okhttp3.Request

/** Parses an M3U playlist (e.g. title.m3u) into the app's three content areas: live, movies, series. */
object M3uParser {

    /**
     * Group id used when an entry has neither group-title nor #EXTGRP; category lists give it an
     * empty display name.
     */
    const val NO_GROUP = "__none__"

    fun download(url: String): M3uResult {
        // A URL the builder rejects is reported as a Format error instead of escaping as a builder
        // exception.
        val req = try {
            Request.Builder().url(url.trim()).build()
        } catch (e: Throwable) {
            throw LoadError.Format("url")
        }
        try {
            Http.client.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw LoadError.Auth()
                if (!resp.isSuccessful) throw LoadError.Network("HTTP ${resp.code}")
                val body = resp.body ?: throw LoadError.Format("empty body")
                // Parsing runs inside use, so the response stays open while the body is read, and
                // read failures surface as IOException into the Network mapping below.
                return parse(body.charStream().buffered())
            }
        } catch (e: IOException) {
            throw LoadError.Network(e.message ?: e.javaClass.simpleName)
        }
    }

    private class Entry(
        val title: String,
        val group: String,
        val logo: String?,
        val epgId: String?,
        val chno: Int?,
        val url: String,
    )

    fun parse(reader: BufferedReader): M3uResult {
        val live = ArrayList<Entry>()
        val movies = ArrayList<Entry>()
        val episodes = ArrayList<Entry>()

        var epgUrl: String? = null
        /**
         * Holds the last #EXTINF line until a URL line consumes it; URL lines with nothing pending
         * are dropped.
         */
        var pendingInfo: String? = null
        var pendingExtGroup: String? = null
        var seenHeader = false

        reader.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    seenHeader = true
                    val a = attrs(line)
                    // url-tvg wins over x-tvg-url; the value may be comma-separated, and only the
                    // first part starting with http is kept, else null.
                    epgUrl = (a["url-tvg"] ?: a["x-tvg-url"])
                        ?.split(',')?.map { it.trim() }
                        ?.firstOrNull { it.startsWith("http", ignoreCase = true) }
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    pendingInfo = line
                    // A new #EXTINF clears the previous #EXTGRP so one entry's group cannot leak
                    // into the next.
                    pendingExtGroup = null
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pendingExtGroup = line.substringAfter(':').trim()
                // Other directives are skipped without touching pending state, so they may sit
                // between #EXTINF and its URL.
                line.startsWith("#") -> Unit
                else -> {
                    val info = pendingInfo
                    if (info != null) {
                        val entry = toEntry(info, pendingExtGroup, line)
                        when {
                            // Example: a URL like host/movie/u/p/123.mkv goes to movies; anything
                            // without /movie/ or /series/ is live.
                            line.contains("/movie/", ignoreCase = true) -> movies.add(entry)
                            line.contains("/series/", ignoreCase = true) -> episodes.add(entry)
                            else -> live.add(entry)
                        }
                        // Cleared so a second URL line after one #EXTINF is ignored.
                        pendingInfo = null
                    }
                }
            }
        }

        /**
         * A file lacking #EXTM3U is still accepted if at least one entry was parsed.
         */
        if (!seenHeader && live.isEmpty() && movies.isEmpty() && episodes.isEmpty()) {
            throw LoadError.Format("not m3u")
        }

        /**
         * streamId is the 1-based position in the live list, and number falls back to it when
         * tvg-chno is missing or not an integer.
         */
        val liveContent = LiveContent(
            categories = categoriesOf(live),
            channels = live.mapIndexed { i, e ->
                Channel(
                    streamId = (i + 1).toString(),
                    name = e.title,
                    logo = e.logo,
                    categoryId = e.group,
                    url = e.url,
                    epgChannelId = e.epgId,
                    number = e.chno ?: (i + 1),
                )
            },
            epgUrl = epgUrl,
        )

        val movieContent = VodContent(
            categories = categoriesOf(movies),
            items = movies.mapIndexed { i, e ->
                VodItem(
                    id = "m$i",
                    name = e.title,
                    poster = e.logo,
                    categoryId = e.group,
                    year = YEAR.find(e.title)?.groupValues?.get(1),
                    url = e.url,
                )
            },
        )

        return M3uResult(live = liveContent, movies = movieContent, series = buildSeries(episodes))
    }

    private fun buildSeries(entries: List<Entry>): SeriesContent {
        data class Key(val name: String, val group: String)

        // Each /series/ URL is one episode; group episodes of the same show together.
        val parsed = entries.map { e ->
            val m = EPISODE.find(e.title)
            /**
             * Example: "Show S02E05" gives name "Show", season 2, episode 5; with no match the
             * full title, season 1 and episode 0 are used.
             */
            val name = m?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() } ?: e.title
            val season = m?.groupValues?.get(2)?.toIntOrNull() ?: 1
            val ep = m?.groupValues?.get(3)?.toIntOrNull() ?: 0
            e to Triple(name, season, ep)
        }
        // Keyed by name and group, so the same show name in two groups becomes two series.
        val shows = parsed.groupBy { (e, p) -> Key(p.first, e.group) }

        var keySeq = 0
        val items = shows.map { (key, members) ->
            val sid = "s${keySeq++}"
            val episodes = members.mapIndexed { i, (e, p) ->
                val (_, s, n) = p
                Episode(
                    id = "$sid-$i",
                    season = s,
                    number = if (n > 0) n else i + 1,
                    title = e.title,
                    url = e.url,
                    poster = e.logo,
                )
            }.sortedWith(compareBy({ it.season }, { it.number }))
            SeriesItem(
                id = sid,
                name = key.name,
                cover = members.first().first.logo,
                categoryId = key.group,
                episodes = episodes,
            )
        }

        val cats = items.map { it.categoryId }.distinct()
            .associateWith { if (it == NO_GROUP) "" else it }
            .map { (id, name) -> Category(id, name) }
        return SeriesContent(cats, items)
    }

    private fun categoriesOf(entries: List<Entry>): List<Category> =
        entries.map { it.group }.distinct()
            .associateWith { if (it == NO_GROUP) "" else it }
            .map { (id, name) -> Category(id, name) }

    private fun attrs(line: String): Map<String, String> =
        ATTR.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    private fun toEntry(info: String, extGroup: String?, url: String): Entry {
        val a = attrs(info)
        // The name is the text after the first comma following the last quote; with no quote the
        // whole line is searched. Example: #EXTINF:-1 group-title="News",BBC One gives "BBC One".
        val displayName = info.substring(info.lastIndexOf('"').coerceAtLeast(0))
            .substringAfter(',', "").trim()
        // Falls back to tvg-name, then to the URL's last path segment.
        val title = displayName.ifEmpty { a["tvg-name"] ?: "" }.ifEmpty { url.substringAfterLast('/') }
        val group = (a["group-title"] ?: extGroup ?: "").trim().ifEmpty { NO_GROUP }
        return Entry(
            title = title,
            group = group,
            logo = a["tvg-logo"]?.takeIf { it.isNotBlank() },
            epgId = a["tvg-id"]?.takeIf { it.isNotBlank() },
            chno = a["tvg-chno"]?.toIntOrNull(),
            url = url,
        )
    }

    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")
    private val EPISODE = Regex("""^(.*?)[\s._\-|]*S(\d{1,2})\s*[._\- ]?\s*E(\d{1,4})\b.*$""", RegexOption.IGNORE_CASE)
    private val YEAR = Regex("""\((\d{4})\)""")
}

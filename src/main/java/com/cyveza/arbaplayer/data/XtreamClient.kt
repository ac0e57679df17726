/*
 * Talks to an Xtream-style panel over HTTP and maps its JSON replies into the app's live, movie,
 * series, EPG and archive models. Every API request goes to player_api.php on a normalized base
 * URL, with username and password as query parameters. Two fetch paths exist: get parses a whole
 * body into a JsonElement tree for loosely shaped replies, and getList stream-decodes a typed list
 * with a more forgiving decoder. Both turn HTTP 401/403, other HTTP failures, I/O errors and bad
 * JSON into LoadError subtypes. Playback and timeshift URLs are built by interpolating the base,
 * credentials and ids, and timeshift URLs need the timezone from serverTimeZone.
 *
 * Also provides two private JSON helpers: a text decoder that tries base64 and falls back to the
 * input, and a key lookup that reads primitive content.
 */
package com.cyveza.arbaplayer.data

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okio.ByteString.Companion.decodeBase64

// Returns the base64-decoded text if it decodes to printable text, otherwise the original value.
private fun decodeMaybeBase64(value: String): String {
    if (value.isBlank()) return ""
    return try {
        // Input that does not decode as base64 comes back as given, without trimming.
        val dec = value.decodeBase64()?.utf8() ?: return value
        // Rejects U+FFFD, which invalid UTF-8 decodes to, and control characters other than
        // newline, carriage return and tab.
        val printable = dec.isNotEmpty() && dec.all {
            it.code != 0xFFFD && (!it.isISOControl() || it == '\n' || it == '\r' || it == '\t')
        }
        if (printable) dec.trim() else value.trim()
    } catch (_: Throwable) {
        value
    }
}

/**
 * Yields null for a missing key, a JSON null, or an object or array value.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Xtream Codes client built on the server's player_api.php JSON endpoints. */
class XtreamClient(private val playlist: Playlist) {

    /**
     * Used by get for tree parsing, where fields are probed by name rather than decoded into
     * types.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Used for typed list responses: also coerces invalid values to defaults
    // and does not require explicit nulls.
    private val streamJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Computed once at construction with no trailing slash, so every URL below can append "/..."
     * directly.
     */
    private val base = normalizeServer(playlist.server)

    /** Authenticate; returns the best live-stream format. Throws on rejection. */
    fun authenticate(): String {
        // Sends no action, so the panel answers with its account summary; a non-object reply is a
        // Format error, and a missing user_info block counts as rejected credentials.
        val root = get(apiUrl(null)) as? JsonObject ?: throw LoadError.Format("auth response")
        val user = root["user_info"] as? JsonObject ?: throw LoadError.Auth()
        // auth must read exactly "1"; a missing field or any other value is rejected.
        if (user.str("auth") != "1") throw LoadError.Auth()
        val status = user.str("status")?.lowercase()
        // A missing status is accepted, but any status other than "active" (case-insensitive)
        // fails, and "expired" gets its own error type.
        if (status != null && status != "active") {
            throw if (status == "expired") LoadError.Expired() else LoadError.Auth()
        }
        val formats = (user["allowed_output_formats"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()
        // Examples: ["ts","rtmp"] gives "ts", ["m3u8","ts"] gives "m3u8", and a missing or empty
        // list gives "m3u8".
        return if (formats.isEmpty() || formats.any { it == "m3u8" }) "m3u8" else "ts"
    }

    /** @param format AUTO uses the format reported by authentication. */
    fun loadLive(format: LiveFormat = LiveFormat.AUTO): LiveContent {
        // Runs even when an explicit format is requested, so rejected credentials stop the load
        // before any list is fetched.
        val auto = authenticate()
        val fmt = when (format) {
            LiveFormat.AUTO -> auto
            LiveFormat.HLS -> "m3u8"
            LiveFormat.TS -> "ts"
        }
        val categories = categories("get_live_categories")
        val streams = getList(apiUrl("get_live_streams"), RawLive.serializer())
        // Entries without a non-blank stream_id are dropped, as are all rows the lenient decoder
        // could not read into RawLive.
        val channels = streams.mapNotNull { o ->
            val id = o.stream_id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // number is 0 when num is missing or not numeric; archiveDays examples: tv_archive "1"
            // with duration "7" gives 7, with "0" or "abc" gives 1, any other flag gives 0.
            Channel(
                streamId = id,
                name = o.name.orEmpty().trim(),
                logo = o.stream_icon?.takeIf { it.isNotBlank() },
                categoryId = o.category_id.orEmpty(),
                url = "$base/live/${playlist.username}/${playlist.password}/$id.$fmt",
                epgChannelId = o.epg_channel_id?.takeIf { it.isNotBlank() },
                number = o.num?.toIntOrNull() ?: 0,
                // Archive duration when the catch-up flag is set, at least 1.
                archiveDays =
                    if (o.tv_archive == "1") (o.tv_archive_duration?.toIntOrNull() ?: 1).coerceAtLeast(1)
                    else 0,
            )
        }
        // Only live loading treats an empty result as an error; movies and series return empty
        // content instead.
        if (channels.isEmpty()) throw LoadError.Empty()
        return LiveContent(categories, channels)
    }

    fun loadMovies(): VodContent {
        val categories = categories("get_vod_categories")
        val items = getList(apiUrl("get_vod_streams"), RawVod.serializer()).mapNotNull { o ->
            val id = o.stream_id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // A rating of "0" counts as absent, the container extension defaults to "mp4" for
            // playback URLs, and a non-numeric added value leaves added null.
            VodItem(
                id = id,
                name = o.name.orEmpty().trim(),
                poster = o.stream_icon?.takeIf { it.isNotBlank() },
                categoryId = o.category_id.orEmpty(),
                rating = o.rating?.takeIf { it.isNotBlank() && it != "0" },
                year = o.year?.takeIf { it.isNotBlank() },
                ext = o.container_extension?.takeIf { it.isNotBlank() } ?: "mp4",
                added = o.added?.toLongOrNull(),
            )
        }
        return VodContent(categories, items)
    }

    fun loadSeries(): SeriesContent {
        val categories = categories("get_series_categories")
        val items = getList(apiUrl("get_series"), RawSeries.serializer()).mapNotNull { o ->
            val id = o.series_id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // year takes the first four characters of year, or releaseDate when year is null:
            // "2019-05-01" gives "2019"; a blank year is not replaced by releaseDate and ends as
            // null.
            SeriesItem(
                id = id,
                name = o.name.orEmpty().trim(),
                cover = o.cover?.takeIf { it.isNotBlank() },
                categoryId = o.category_id.orEmpty(),
                rating = o.rating?.takeIf { it.isNotBlank() && it != "0" },
                year = (o.year ?: o.releaseDate)?.take(4)?.takeIf { it.isNotBlank() },
                added = o.last_modified?.toLongOrNull(),
            )
        }
        return SeriesContent(categories, items)
    }

    fun movieInfo(item: VodItem): MediaInfo {
        val url = apiUrl("get_vod_info").newBuilder()
            .addQueryParameter("vod_id", item.id)
            .build()
        // A reply without an info object is not an error here; the item keeps its list poster,
        // though network and HTTP failures from get still throw.
        val info = (get(url) as? JsonObject)?.get("info") as? JsonObject
            ?: return MediaInfo(poster = item.poster)
        return mediaInfo(info, item.poster)
    }

    fun seriesDetail(item: SeriesItem): SeriesDetail {
        val url = apiUrl("get_series_info").newBuilder()
            .addQueryParameter("series_id", item.id)
            .build()
        // Unlike movieInfo, a non-object reply is a Format error, since episodes cannot be
        // recovered without it.
        val root = get(url) as? JsonObject ?: throw LoadError.Format("series info")
        val info = (root["info"] as? JsonObject)
            ?.let { mediaInfo(it, item.cover) }
            ?: MediaInfo(poster = item.cover)

        // "episodes" may be an object of season arrays, a flat array, or an
        // array of season arrays; handle all.
        val eps: List<JsonObject> = when (val eNode = root["episodes"]) {
            is JsonObject -> eNode.values.flatMap { (it as? JsonArray) ?: emptyList() }
            is JsonArray -> eNode.flatMap { (it as? JsonArray) ?: listOf(it) }
            else -> emptyList()
        }.mapNotNull { it as? JsonObject }
        // Episodes without an id are skipped; a missing season becomes 1 and a missing episode_num
        // becomes 0, and each URL uses the episode's own container extension.
        val episodes = eps.mapNotNull { o ->
            val id = o.str("id") ?: return@mapNotNull null
            val ext = o.str("container_extension")?.takeIf { it.isNotBlank() } ?: "mp4"
            val episodeInfo = o["info"] as? JsonObject
            Episode(
                id = id,
                season = o.str("season")?.toIntOrNull() ?: 1,
                number = o.str("episode_num")?.toIntOrNull() ?: 0,
                title = o.str("title").orEmpty().trim(),
                url = "$base/series/${playlist.username}/${playlist.password}/$id.$ext",
                plot = episodeInfo?.str("plot")?.takeIf { it.isNotBlank() },
                poster = episodeInfo?.str("movie_image")?.takeIf { it.isNotBlank() },
                durationSecs = episodeInfo?.str("duration_secs")?.toIntOrNull(),
            )
        }
        // toSortedMap orders seasons ascending by number, and episodes within a season are ordered
        // by number, with ties keeping the server's order because sortedBy is stable.
        val seasons = episodes.groupBy { it.season }.toSortedMap().map { (sNum, list) ->
            Season(sNum, list.sortedBy { it.number })
        }
        return SeriesDetail(info, seasons)
    }

    /** Direct URL for a VOD item. */
    fun movieUrl(id: String, ext: String): String =
        "$base/movie/${playlist.username}/${playlist.password}/$id.$ext"

    private fun categories(action: String): List<Category> {
        // A reply that is not an array yields no categories instead of an error; entries lacking
        // category_id are skipped and a missing name becomes empty.
        val arr = get(apiUrl(action)) as? JsonArray ?: emptyList()
        return arr.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val id = o.str("category_id") ?: return@mapNotNull null
            Category(id, o.str("category_name").orEmpty())
        }
    }

    // Field names vary across panels, so alternatives are probed from the raw object.
    private fun mediaInfo(o: JsonObject, fallbackPoster: String?): MediaInfo {
        // backdrop_path may be a list, from which only the first entry is used, or a single
        // string.
        val backdrop = when (val b = o["backdrop_path"]) {
            is JsonArray -> (b.firstOrNull() as? JsonPrimitive)?.contentOrNull
            is JsonPrimitive -> b.contentOrNull
            else -> null
        }
        // Alternative field names are tried in order and the first non-null wins even when blank:
        // an empty plot hides description and the result is null, not the description.
        return MediaInfo(
            plot = (o.str("plot") ?: o.str("description"))?.takeIf { it.isNotBlank() },
            genre = o.str("genre")?.takeIf { it.isNotBlank() },
            cast = (o.str("cast") ?: o.str("actors"))?.takeIf { it.isNotBlank() },
            director = o.str("director")?.takeIf { it.isNotBlank() },
            release = (o.str("releasedate") ?: o.str("releaseDate")
                ?: o.str("release_date"))?.takeIf { it.isNotBlank() },
            duration = o.str("duration")?.takeIf { it.isNotBlank() },
            rating = o.str("rating")?.takeIf { it.isNotBlank() && it != "0" },
            backdrop = backdrop?.takeIf { it.isNotBlank() },
            poster = (o.str("movie_image") ?: o.str("cover"))
                ?.takeIf { it.isNotBlank() } ?: fallbackPoster,
        )
    }

    /** Panel's own timezone from server_info, for catch-up timeshift URLs. */
    fun serverTimeZone(): TimeZone {
        // Falls back to the device timezone when the reply is not an object or has no timezone; an
        // unrecognized ID is turned into GMT by TimeZone.getTimeZone.
        val root = get(apiUrl(null)) as? JsonObject
        val tz = (root?.get("server_info") as? JsonObject)?.str("timezone")?.takeIf { it.isNotBlank() }
        return if (tz != null) TimeZone.getTimeZone(tz) else TimeZone.getDefault()
    }

    /** Past programs available on a channel's archive (timestamps in ms). */
    fun archive(streamId: String): List<ArchiveProgram> {
        val url = apiUrl("get_simple_data_table").newBuilder()
            .addQueryParameter("stream_id", streamId)
            .build()
        val root = get(url) as? JsonObject ?: return emptyList()
        val listings = root["epg_listings"] as? JsonArray ?: return emptyList()
        // Sampled once so every listing is compared against the same instant.
        val now = System.currentTimeMillis()
        return listings.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val start = (o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            val end = (o.str("stop_timestamp") ?: o.str("end_timestamp"))
                ?.toLongOrNull()?.times(1000) ?: return@mapNotNull null
            // Without has_archive, a program that has already ended counts as archived.
            val hasArchive = o.str("has_archive")?.let { it == "1" } ?: (end < now)
            // Programs still running are excluded even with has_archive "1": one ending ten
            // minutes from now is dropped; results are returned newest first.
            if (!hasArchive || end > now) return@mapNotNull null
            ArchiveProgram(
                title = decodeMaybeBase64(o.str("title").orEmpty()),
                description = decodeMaybeBase64(o.str("description").orEmpty()),
                start = start,
                end = end,
            )
        }.sortedByDescending { it.start }
    }

    fun timeshiftUrl(streamId: String, p: ArchiveProgram, tz: TimeZone): String {
        // The start time is formatted in the panel's timezone, so passing the device zone instead
        // would shift the requested start by the zone difference.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = tz }
        // Whole minutes, rounded down: a 90-minute program gives 90, and a program shorter than a
        // minute gives 0, raised to 1.
        val duration = ((p.end - p.start) / 60000L).coerceAtLeast(1L)
        return "$base/timeshift/${playlist.username}/${playlist.password}/" +
                "$duration/${fmt.format(Date(p.start))}/$streamId.ts"
    }

    /**
     * limit is forwarded to the server, which decides how many listings come back; the result is
     * sorted by start ascending.
     */
    fun shortEpg(streamId: String, limit: Int = 6): List<EpgProgram> {
        val url = apiUrl("get_short_epg").newBuilder()
            .addQueryParameter("stream_id", streamId)
            .addQueryParameter("limit", limit.toString())
            .build()
        val root = get(url) as? JsonObject ?: return emptyList()
        val listings = root["epg_listings"] as? JsonArray ?: return emptyList()
        return listings.mapNotNull { it as? JsonObject }.mapNotNull { o ->
            val start = o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            // The end value is kept as text until the program is built, so a non-numeric end drops
            // the entry there rather than here.
            val end = o.str("stop_timestamp") ?: o.str("end_timestamp") ?: return@mapNotNull null
            EpgProgram(
                title = decodeMaybeBase64(o.str("title").orEmpty()),
                description = decodeMaybeBase64(o.str("description").orEmpty()),
                start = start * 1000,
                end = end.toLongOrNull()?.times(1000) ?: return@mapNotNull null,
            )
        }.sortedBy { it.start }
    }

    /**
     * The builder percent-encodes the credentials in the query; a base that OkHttp cannot parse as
     * a URL becomes a Format error.
     */
    private fun apiUrl(action: String?): HttpUrl {
        val b = "$base/player_api.php".toHttpUrlOrNull()
            ?.newBuilder() ?: throw LoadError.Format("server")
        b.addQueryParameter("username", playlist.username)
            .addQueryParameter("password", playlist.password)
        if (action != null) b.addQueryParameter("action", action)
        return b.build()
    }

    // Decodes a list response straight from the stream; parse errors surface
    // as LoadError.Format, I/O errors as LoadError.Network.
    private fun <T> getList(url: HttpUrl, element: KSerializer<T>): List<T> {
        val request = Request.Builder().url(url).build()
        try {
            // use closes the response on every path, including the thrown LoadErrors.
            Http.client.newCall(request).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw LoadError.Auth()
                if (!resp.isSuccessful) throw LoadError.Network("HTTP ${resp.code}")
                val body = resp.body ?: throw LoadError.Format("empty body")
                // I/O failures during streaming are rethrown so the outer catch reports them as
                // Network; any other decoding failure becomes Format("list").
                return try {
                    streamJson.decodeFromStream(ListSerializer(element), body.byteStream())
                } catch (e: IOException) {
                    throw e
                } catch (e: Throwable) {
                    throw LoadError.Format("list")
                }
            }
        } catch (e: IOException) {
            // Falls back to the exception's class name when it carries no message.
            throw LoadError.Network(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun get(url: HttpUrl): JsonElement {
        val request = Request.Builder().url(url).build()
        try {
            Http.client.newCall(request).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) throw LoadError.Auth()
                if (!resp.isSuccessful) throw LoadError.Network("HTTP ${resp.code}")
                val body = resp.body ?: throw LoadError.Format("empty body")
                // The whole body is read into memory before parsing, unlike getList, which decodes
                // while reading.
                val text = body.string()
                return try {
                    json.parseToJsonElement(text)
                } catch (e: Throwable) {
                    throw LoadError.Format("json")
                }
            }
        } catch (e: IOException) {
            throw LoadError.Network(e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        fun normalizeServer(input: String): String {
            var s = input.trim().trimEnd('/')
            if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
                s = "http://$s"
            }
            // Strip a pasted player_api.php/get.php path, keeping the base.
            for (marker in listOf("/player_api.php", "/get.php")) {
                val i = s.indexOf(marker, ignoreCase = true)
                // Cuts only when at least one host character sits between the scheme and the
                // marker, so a marker right after "://" is left in place.
                if (i > s.indexOf("://") + 3) {
                    s = s.substring(0, i)
                }
            }
            // Removes a slash left before the cut marker, keeping the no-trailing-slash rule that
            // base relies on.
            return s.trimEnd('/')
        }
    }
}

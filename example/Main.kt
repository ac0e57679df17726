/*
 * Example of the library's use, as the app joins it: loads an M3U playlist, walks every job of an
 * Xtream panel, or decodes a licence reply, and prints what each returns.
 */
import com.cyveza.arbaplayer.data.LiveFormat
import com.cyveza.arbaplayer.data.LoadError
import com.cyveza.arbaplayer.data.M3uParser
import com.cyveza.arbaplayer.data.Playlist
import com.cyveza.arbaplayer.data.XtreamClient
import com.cyveza.arbaplayer.data.license.LicenseStatus
import java.io.File
import java.util.Date
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json

/**
 * Dispatches on the first argument; only LoadError is caught and turned into exit code 1, so a
 * missing argument or an unknown format name escapes as its own exception.
 */
fun main(args: Array<String>) {
    try {
        when (args.firstOrNull()) {
            "m3u" -> m3u(args[1])
            "xtream" -> xtream(args[1], args[2], args[3], args.getOrNull(5)?.let { LiveFormat.valueOf(it) })
            "license" -> license(args[1])
            else -> {
                // Printed for a missing or unknown command; exit code 2 keeps usage errors apart
                // from load failures, which exit with 1.
                println("usage: m3u <url> | xtream <server> <username> <password> [--format HLS|TS] | license <file.json>")
                exitProcess(2)
            }
        }
    } catch (e: LoadError) {
        // The subclass's simple name tells which failure it was, for example "LoadError.Auth: ..."
        // when the server answers 403.
        println("LoadError.${e.javaClass.simpleName}: ${e.message}")
        exitProcess(1)
    }
}

fun m3u(url: String) {
    val r = M3uParser.download(url)
    println("live ${r.live.channels.size}, movies ${r.movies.items.size}, series ${r.series.items.size}")
    println("live categories: ${r.live.categories.map { it.name }}")
    // Only the first three channels are printed, while every movie and episode is listed.
    r.live.channels.take(3).forEach { println("  #${it.number} ${it.name} [${it.epgChannelId}] ${it.url}") }
    r.movies.items.forEach { println("  movie ${it.name} (year ${it.year}) ${it.url}") }
    r.series.items.forEach { s ->
        println("  series ${s.name}")
        s.episodes.forEach { println("    S${it.season}E${it.number} ${it.title} ${it.url}") }
    }
    println("EPG URL: ${r.live.epgUrl}")
}

fun xtream(server: String, username: String, password: String, format: LiveFormat?) {
    val base = XtreamClient.normalizeServer(server)
    println("server: $base")
    val client = XtreamClient(Playlist(base, username, password))
    // Prints the stream extension the panel offers: "ts" when its allowed formats list it, "m3u8"
    // otherwise.
    println("authenticate: ${client.authenticate()}")
    val live = client.loadLive()
    println("live: ${live.categories.size} categories, ${live.channels.size} channels")
    live.channels.forEach { println("  #${it.number} ${it.name} archive ${it.archiveDays} days ${it.url}") }
    // Loads the live list a second time in the given format, which changes the extension of the
    // play URLs.
    if (format != null) println("live as $format: ${client.loadLive(format).channels.first().url}")

    val movies = client.loadMovies()
    println("movies: ${movies.categories.map { it.name }}")
    movies.items.forEach { println("  ${it.name} (${it.year}) rating ${it.rating}") }
    // first() throws when the panel returns no movies; the same holds for series below.
    val movie = movies.items.first()
    // A movie without a container extension is requested as mp4.
    println("movieUrl: ${client.movieUrl(movie.id, movie.ext ?: "mp4")}")
    println("movieInfo: ${client.movieInfo(movie)}")

    val series = client.loadSeries()
    series.items.forEach { println("series: ${it.name} (${it.year})") }
    val detail = client.seriesDetail(series.items.first())
    println("seriesDetail: ${detail.info}")
    detail.seasons.forEach { s -> s.episodes.forEach { println("  S${s.number}E${it.number} ${it.title} ${it.url}") } }

    val channel = live.channels.first()
    println("shortEpg of ${channel.name}:")
    // EPG start and end are already in ms, which Date takes directly.
    client.shortEpg(channel.streamId).forEach { println("  ${Date(it.start)} - ${Date(it.end)} ${it.title}") }

    // Ends the run early when no channel keeps a catch-up archive, since the archive and timeshift
    // calls need one.
    val archived = live.channels.firstOrNull { it.archiveDays > 0 } ?: return
    val tz = client.serverTimeZone()
    println("serverTimeZone: ${tz.id}")
    val programs = client.archive(archived.streamId)
    println("archive of ${archived.name}:")
    programs.forEach { println("  ${Date(it.start)} ${it.title}: ${it.description}") }
    // The time zone is passed in so the program's start is written in the panel's local time in
    // the URL.
    programs.firstOrNull()?.let { println("timeshiftUrl: ${client.timeshiftUrl(archived.streamId, it, tz)}") }
}

fun license(path: String) {
    // Uses the default Json, which throws on any key that LicenseStatus does not declare.
    val status = Json.decodeFromString<LicenseStatus>(File(path).readText())
    println("status ${status.status}, plan ${status.plan}, expires ${status.expiresAt}, days left ${status.daysLeft}")
    println("playlists: ${status.playlists}")
    println("company: ${status.company?.name}, support: ${status.support}")
    println("app versions: min ${status.minAppVersion}, latest ${status.latestAppVersion}; maintenance ${status.maintenance}")
}

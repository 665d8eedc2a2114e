// Stand-in for the five weather web services that Weather.kt calls (forecast, archive, airport
// reports, ZIP codes and place search), which no machine here reaches. It answers on 127.0.0.1
// with weather worked out from each request by a plain formula of latitude, elevation, day of
// year and local hour, for the places and airports in stubs/places.txt. start() points Weather
// at it through the weather.base system property.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object WeatherStub {
    private val rows = File("stubs/places.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("|") }
    // name, region, country code, ZIP, lat, lon, elevation, UTC offset
    private val places = rows.filter { it[0] == "place" }.map { it.drop(1) }
    // ICAO id, name, lat, lon, elevation
    private val airports = rows.filter { it[0] == "airport" }.map { it.drop(1) }
    private var base: String? = null

    /** Starts the server once and sets weather.base to it; returns its address. */
    @Synchronized
    fun start(): String {
        val url = base ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/") { ex ->
                val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val (code, body) = try { answer(ex.requestURI.path, q) } catch (e: Exception) { 400 to error(e.toString()) }
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
            "http://127.0.0.1:${address.port}"
        }
        base = url
        System.setProperty("weather.base", url)
        return url
    }

    private fun answer(path: String, q: Map<String, String>): Pair<Int, String> {
        val now = System.currentTimeMillis() / 1000
        return when {
            path == "/api.open-meteo.com/v1/forecast" -> hourly(q, now, false)
            path == "/archive-api.open-meteo.com/v1/archive" -> hourly(q, now, true)
            path == "/aviationweather.gov/api/data/metar" -> 200 to metar(q.getValue("bbox"), now)
            path == "/geocoding-api.open-meteo.com/v1/search" -> 200 to search(q.getValue("name"), q["count"]?.toInt() ?: 10)
            path.startsWith("/api.zippopotam.us/us/") -> zip(path.substringAfterLast("/"))
            else -> 404 to error("No such service: $path")
        }
    }

    private fun error(reason: String) = JSONObject().put("error", true).put("reason", reason).toString()

    private fun nearest(lat: Double, lon: Double) =
        places.minBy { (it[4].toDouble() - lat).pow(2) + ((it[5].toDouble() - lon) * cos(Math.toRadians(lat))).pow(2) }

    /** Temperature, dew point (°C), surface and sea-level pressure (hPa) at a time and spot. */
    private fun weather(lat: Double, elev: Double, t: Long, offset: Int): DoubleArray {
        val local = t + offset
        val day = LocalDate.ofEpochDay(Math.floorDiv(local, 86400L))
        val hour = Math.floorMod(local, 86400L) / 3600.0
        // Summer peaks in July north of the equator and in January south of it.
        val season = cos(2 * PI * (day.dayOfYear - 196) / 365.0) * (if (lat < 0) -1 else 1) * minOf(abs(lat), 50.0) / 50.0
        val daily = cos(2 * PI * (hour - 15) / 24)
        val tC = 27 - 0.3 * abs(lat) - 0.0065 * elev + 15 * season + 5 * daily
        val dew = tC - 8 - 4 * daily
        // Highs and lows pass over in a nine-day swing.
        val slp = 1013.25 + 6 * sin(2 * PI * day.toEpochDay() / 9.0)
        val one = { v: Double -> round(v * 10) / 10 }
        return doubleArrayOf(one(tC), one(dew), one(slp * (1 - 2.25577e-5 * elev).pow(5.25588)), one(slp))
    }

    // Hours from local midnight of the first day to the end of the last. The forecast covers
    // three months back and sixteen days ahead; the archive leaves hours not yet past as null.
    private fun hourly(q: Map<String, String>, now: Long, archive: Boolean): Pair<Int, String> {
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        val site = nearest(lat, lon)
        val elev = site[6].toDouble()
        val offset = site[7].toInt()
        val today = Math.floorDiv(now + offset, 86400L)
        val first = q["start_date"]?.let { LocalDate.parse(it).toEpochDay() } ?: today
        val last = q["end_date"]?.let { LocalDate.parse(it).toEpochDay() } ?: (today + q.getValue("forecast_days").toLong() - 1)
        if (!archive && (first < today - 92 || last > today + 16)) return 400 to error("Parameter 'start_date' is out of allowed range")
        val cols = List(4) { JSONArray() }
        for (t in (first * 86400 - offset) until ((last + 1) * 86400 - offset) step 3600) {
            cols[0].put(t)
            val w = weather(lat, elev, t, offset)
            for (i in 0..2) cols[i + 1].put(if (archive && t > now) JSONObject.NULL else w[i])
        }
        val names = listOf("time", "temperature_2m", "dew_point_2m", "surface_pressure")
        val json = JSONObject().put("latitude", lat).put("longitude", lon).put("elevation", elev).put("utc_offset_seconds", offset)
            .put("hourly", JSONObject().apply { names.forEachIndexed { i, n -> put(n, cols[i]) } })
        if (q.containsKey("current")) {
            val w = weather(lat, elev, now, offset)
            json.put("current", JSONObject().put("time", now).apply { for (i in 0..2) put(names[i + 1], w[i]) })
        }
        return 200 to json.toString()
    }

    // Reports of the airports inside the box: the newest, then the one an hour before it.
    private fun metar(bbox: String, now: Long): String {
        val (s, w, n, e) = bbox.split(",").map { it.toDouble() }
        val out = JSONArray()
        for (a in airports) {
            val lat = a[2].toDouble()
            val lon = a[3].toDouble()
            if (lat !in s..n || lon !in w..e) continue
            val elev = a[4].toDouble()
            val offset = nearest(lat, lon)[7].toInt()
            // Here both reports fall on whole hours. The real service gives each report's actual
            // observation time, which for routine reports is commonly a few minutes before the
            // hour.
            for (t in listOf(now / 3600 * 3600, now / 3600 * 3600 - 3600)) {
                val x = weather(lat, elev, t, offset)
                out.put(JSONObject().put("icaoId", a[0]).put("name", a[1]).put("temp", x[0]).put("dewp", x[1])
                    .put("altim", x[3]).put("elev", elev).put("lat", lat).put("lon", lon).put("obsTime", t))
            }
        }
        return out.toString()
    }

    private fun zip(code: String): Pair<Int, String> {
        val p = places.firstOrNull { it[3] == code } ?: return 404 to "{}"
        val place = JSONObject().put("place name", p[0]).put("state abbreviation", p[1]).put("latitude", p[4]).put("longitude", p[5])
        return 200 to JSONObject().put("post code", code).put("places", JSONArray().put(place)).toString()
    }

    // Places whose name starts with the text; no results key at all when none do.
    private fun search(name: String, count: Int): String {
        val hits = places.filter { it[0].startsWith(name.trim(), ignoreCase = true) }.take(count)
        val results = hits.map {
            JSONObject().put("name", it[0]).put("admin1", it[1]).put("country_code", it[2])
                .put("latitude", it[4].toDouble()).put("longitude", it[5].toDouble()).put("elevation", it[6].toDouble())
        }
        return (if (hits.isEmpty()) JSONObject() else JSONObject().put("results", JSONArray(results))).toString()
    }
}

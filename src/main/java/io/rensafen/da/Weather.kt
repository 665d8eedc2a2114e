/*
 * Fetches weather and place data over HTTP and turns the JSON replies into model objects. Every
 * request goes through get, which sets timeouts and headers, can reroute through the weather.base
 * system property, and throws IOException on any non-2xx status. forecast, history and pastHour
 * all read parallel hourly arrays of time, temperature, dew point and surface pressure, skip any
 * index where one reading is null, and pass the rest to air, whose da and pPsi values they keep.
 * history folds those hours into local days and then into monthly averages. stations and places
 * parse lists of reports or search hits into sorted, labelled results.
 */
package io.rensafen.da

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

// HTTP and parsing for every network call. These calls block, so keep them
// off the UI thread.
object Weather {

    private fun get(url: String, timeoutMs: Int = 20_000): String {
        // With weather.base set, every call goes to that server, the real host as its first path part.
        val base = System.getProperty("weather.base")
        val conn = (URL(if (base == null) url else base + "/" + url.removePrefix("https://")).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "density-altitude-android/1.0")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // errorStream can be null. In that case the safe calls and orEmpty turn the body into
            // an empty string instead of failing.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            // The body is read before this check, so an error reply is still drained before the
            // connection is released. Its text is not put into the message.
            if (code !in 200..299) throw IOException("The weather service answered with error $code.")
            return body
        } finally {
            // This runs in finally, so the connection is released on the error path too.
            conn.disconnect()
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator on any device locale. For example, 47.123456
     * is formatted as "47.1235".
     */
    private fun num(v: Double): String = String.format(Locale.US, "%.4f", v)

    // Hourly forecast for up to the next 7 days, starting one hour back.
    fun forecast(lat: Double, lon: Double): Forecast {
        // Eight forecast days, combined with the one-hour-back cutoff and the 168-entry cap below,
        // yield at most seven days of hours.
        val url = "https://api.open-meteo.com/v1/forecast?latitude=${num(lat)}&longitude=${num(lon)}" +
            "&current=temperature_2m,dew_point_2m,surface_pressure" +
            "&hourly=temperature_2m,dew_point_2m,surface_pressure" +
            "&forecast_days=8&timezone=auto&timeformat=unixtime"
        val json = JSONObject(get(url))
        val cur = json.getJSONObject("current")
        val hourly = json.getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val t = hourly.getJSONArray("temperature_2m")
        val d = hourly.getJSONArray("dew_point_2m")
        val p = hourly.getJSONArray("surface_pressure")
        // The value is in seconds because timeformat=unixtime makes the API return epoch seconds.
        val now = System.currentTimeMillis() / 1000 - 3600

        val hours = ArrayList<Hour>()
        for (i in 0 until times.length()) {
            if (t.isNull(i) || d.isNull(i) || p.isNull(i)) continue
            val time = times.getLong(i)
            if (time < now) continue
            val a = air(t.getDouble(i), d.getDouble(i), p.getDouble(i))
            hours.add(Hour(time, a.da, a.pPsi))
            // 168 is 7 × 24, so no more than seven days of hourly entries are kept.
            if (hours.size >= 168) break
        }

        val current = air(
            cur.getDouble("temperature_2m"),
            cur.getDouble("dew_point_2m"),
            cur.getDouble("surface_pressure"),
        )
        // Missing elevation or utc_offset_seconds falls back to 0.
        return Forecast(json.optDouble("elevation", 0.0), json.optInt("utc_offset_seconds", 0), current, hours)
    }

    // The last three full years of past temperature and pressure, built into
    // a best-case and worst-case density-altitude average for each month.
    fun history(lat: Double, lon: Double): History {
        // If the current year is Y, the range is January 1 of Y−3 through December 31 of Y−1. That
        // is three complete years.
        val yearTo = Calendar.getInstance().get(Calendar.YEAR) - 1
        val yearFrom = yearTo - 2
        val url = "https://archive-api.open-meteo.com/v1/archive?latitude=${num(lat)}&longitude=${num(lon)}" +
            "&start_date=$yearFrom-01-01&end_date=$yearTo-12-31" +
            "&hourly=temperature_2m,dew_point_2m,surface_pressure&timezone=auto&timeformat=unixtime"
        // Three years come to about 26,000 hourly rows, which is why this call gets the longer
        // 60-second timeout.
        val json = JSONObject(get(url, 60_000))
        val offset = json.optInt("utc_offset_seconds", 0)
        val hourly = json.getJSONObject("hourly")
        val times = hourly.getJSONArray("time")
        val t = hourly.getJSONArray("temperature_2m")
        val d = hourly.getJSONArray("dew_point_2m")
        val p = hourly.getJSONArray("surface_pressure")

        // First reduce each local day to its own lowest and highest density
        // altitude.
        val sumMin = DoubleArray(12)
        val sumMax = DoubleArray(12)
        val count = IntArray(12)
        // The local offset is already added to the seconds, so reading the month in UTC gives the
        // local calendar month.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The sentinel never equals a real key, so the first valid hour always opens a day.
        var dayKey = Long.MIN_VALUE
        var dayMin = 0.0
        var dayMax = 0.0
        var dayMonth = 0
        var hasDay = false

        // This adds the finished day's extremes to its month's totals. hasDay stops a phantom day
        // from being added when no valid hour was seen.
        fun closeDay() {
            if (!hasDay) return
            sumMin[dayMonth] += dayMin
            sumMax[dayMonth] += dayMax
            count[dayMonth]++
        }

        for (i in 0 until times.length()) {
            if (t.isNull(i) || d.isNull(i) || p.isNull(i)) continue
            val local = times.getLong(i) + offset
            // floorDiv keeps times before the epoch in the right day, where plain division would
            // round toward zero.
            val key = Math.floorDiv(local, 86400L)
            val a = air(t.getDouble(i), d.getDouble(i), p.getDouble(i))
            // A day ends when the key changes between consecutive entries. The hours must
            // therefore arrive in time order, or a day would be counted more than once.
            if (key != dayKey) {
                closeDay()
                dayKey = key
                cal.timeInMillis = local * 1000
                dayMonth = cal.get(Calendar.MONTH)
                dayMin = a.da
                dayMax = a.da
                hasDay = true
            } else {
                if (a.da < dayMin) dayMin = a.da
                if (a.da > dayMax) dayMax = a.da
            }
        }
        // The last day is never followed by a key change, so it is closed here.
        closeDay()

        val months = ArrayList<MonthAvg>()
        for (m in 0 until 12) {
            // Months with no days are left out. Indexes run from 0 to 11, as in Calendar.MONTH.
            if (count[m] == 0) continue
            months.add(MonthAvg(m, sumMin[m] / count[m], sumMax[m] / count[m]))
        }
        if (months.isEmpty()) throw IOException("No past records came back for this location.")
        return History(yearFrom, yearTo, months)
    }

    // The weather recorded at one hour of the given date.
    fun pastHour(lat: Double, lon: Double, date: String, hour: Int, recent: Boolean): PastAir {
        // recent picks the forecast endpoint, which also accepts start_date and end_date.
        // Otherwise the archive endpoint is used.
        val base = if (recent) "https://api.open-meteo.com/v1/forecast"
        else "https://archive-api.open-meteo.com/v1/archive"
        val url = "$base?latitude=${num(lat)}&longitude=${num(lon)}" +
            "&start_date=$date&end_date=$date" +
            "&hourly=temperature_2m,dew_point_2m,surface_pressure&timezone=auto&timeformat=unixtime"
        val json = JSONObject(get(url, 30_000))
        val offset = json.optInt("utc_offset_seconds", 0)
        val h = json.getJSONObject("hourly")
        val times = h.getJSONArray("time")
        val t = h.getJSONArray("temperature_2m")
        val d = h.getJSONArray("dew_point_2m")
        val p = h.getJSONArray("surface_pressure")
        for (i in 0 until times.length()) {
            if (t.isNull(i) || d.isNull(i) || p.isNull(i)) continue
            val time = times.getLong(i)
            // The first non-null hour whose local hour matches is returned. Later matches are
            // ignored.
            if (stamp(time, offset).hour != hour) continue
            val pt = air(t.getDouble(i), d.getDouble(i), p.getDouble(i))
            return PastAir(pt, json.optDouble("elevation", 0.0), time, offset)
        }
        throw IOException("There is no record for that hour yet.")
    }

    // Great-circle distance in kilometres (haversine).
    private fun kmBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val a = sin((lat2Rad - lat1Rad) / 2).pow(2) +
            cos(lat1Rad) * cos(lat2Rad) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        // 12742 km is twice the Earth's mean radius, so asin(√a) × 12742 equals the haversine
        // 2R·asin(√a).
        return asin(sqrt(a)) * 12742.0
    }

    // Real reporting airports near here, found through a bounding box.
    fun stations(lat: Double, lon: Double): List<Station> {
        // This rounds to a tenth of a degree. For example, 47.66 becomes round(476.6)/10 = 47.7.
        val snap = { v: Double -> round(v * 10) / 10 }
        val s = snap(lat)
        val w = snap(lon)
        val d = 1.0
        val dLon = d * 1.3
        // For lat 47.7 and lon −122.3, the box is "46.7,-123.6,48.7,-121.0" as south, west, north,
        // east. Longitude gets the wider span.
        val bboxStr = arrayOf(s - d, w - dLon, s + d, w + dLon)
            .joinToString(",") { String.format(Locale.US, "%.1f", it) }
        val body = get("https://aviationweather.gov/api/data/metar?format=json&bbox=$bboxStr")
        // A blank reply means no reports, so an empty list is returned rather than a JSON parse
        // error.
        if (body.isBlank()) return emptyList()
        val arr = JSONArray(body)
        val seen = HashMap<String, Station>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val tC = m.optDouble("temp")
            val dC = m.optDouble("dewp")
            val alt = m.optDouble("altim")
            val lt = m.optDouble("lat")
            val ln = m.optDouble("lon")
            // Any report missing one of these five values is dropped.
            if (tC.isNaN() || dC.isNaN() || alt.isNaN() || lt.isNaN() || ln.isNaN()) continue
            val icao = m.optString("icaoId", "?")
            val obsLong = m.optLong("obsTime", 0)
            // Altimeter values under 50 are inches of mercury; convert to hPa.
            val station = Station(
                icao,
                m.optString("name", icao),
                tC,
                dC,
                if (alt < 50) alt * 33.8639 else alt,
                m.optDouble("elev").let { if (it.isNaN()) null else it },
                if (obsLong > 0) obsLong else null,
                kmBetween(lat, lon, lt, ln),
            )
            // For each station ID, the newest observation wins. A null obsTime counts as 0, and on
            // a tie the earlier entry stays.
            val prev = seen[icao]
            if (prev == null || (station.obsTime ?: 0L) > (prev.obsTime ?: 0L)) seen[icao] = station
        }
        // Distances come from the unsnapped input point. Only the six nearest stations are
        // returned.
        return seen.values.sortedBy { it.distKm }.take(6)
    }

    // Place search with two sources: US ZIP codes via Zippopotam,
    // anything else via Open-Meteo geocoding.
    fun places(query: String): List<Place> {
        val q = query.trim()
        // Exactly five digits is treated as a US ZIP code. Any failure, whether network, not found
        // or parsing, is caught and falls through to the general search.
        if (q.length == 5 && q.all { it.isDigit() }) {
            try {
                val z = JSONObject(get("https://api.zippopotam.us/us/$q"))
                // Only the first place listed for the ZIP is used.
                val pl = z.getJSONArray("places").getJSONObject(0)
                val label = "${pl.optString("place name")}, ${pl.optString("state abbreviation")} $q"
                return listOf(Place(label, pl.getString("latitude").toDouble(), pl.getString("longitude").toDouble()))
            } catch (_: Exception) {
                // A missing ZIP simply falls back to a general place search.
            }
        }
        // The query is URL-encoded. If the reply has no results array, an empty list is returned.
        val res = JSONObject(
            get("https://geocoding-api.open-meteo.com/v1/search?count=6&language=en&format=json&name=${URLEncoder.encode(q, "UTF-8")}")
        ).optJSONArray("results") ?: return emptyList()
        val out = ArrayList<Place>()
        for (i in 0 until res.length()) {
            val r = res.getJSONObject(i)
            // Blank parts are dropped. A hit without admin1 is labelled "name, country_code".
            val label = listOf(r.optString("name"), r.optString("admin1"), r.optString("country_code"))
                .filter { it.isNotBlank() }.joinToString(", ")
            out.add(Place(label, r.getDouble("latitude"), r.getDouble("longitude")))
        }
        return out
    }
}

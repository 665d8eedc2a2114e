/*
 * Keeps locations, saved places, the last run's inputs and alert settings in one private
 * SharedPreferences file named "da". A single place is stored as string lat/lon keys, the saved
 * list as a JSON array string, and the run place as a JSON object string. Every setter uses
 * apply(), so values change in memory at once and reach disk in the background. Readers fall back
 * to defaults or null when keys are missing or fail to parse.
 */
package io.rensafen.da

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Store {

    private fun prefs(c: Context) = c.getSharedPreferences("da", Context.MODE_PRIVATE)

    fun saveLocation(c: Context, p: Place) = prefs(c).edit()
        .putString("name", p.name).putString("lat", p.lat.toString())
        .putString("lon", p.lon.toString()).apply()

    fun location(c: Context): Place? {
        val p = prefs(c)
        // A missing or non-numeric lat or lon makes the whole location null, while a missing name
        // only falls back to a fixed label.
        val lat = p.getString("lat", null)?.toDoubleOrNull() ?: return null
        val lon = p.getString("lon", null)?.toDoubleOrNull() ?: return null
        return Place(p.getString("name", null) ?: "Saved location", lat, lon)
    }

    // Entries read before a malformed one are kept.
    fun saved(c: Context): List<Place> {
        val list = ArrayList<Place>()
        // A missing key is read as an empty array, so the result is an empty list, not null.
        try {
            val a = JSONArray(prefs(c).getString("saved", null) ?: "[]")
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i); list.add(Place(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")))
            }
        } catch (e: Exception) { }
        return list
    }

    fun setSaved(c: Context, list: List<Place>) {
        val a = JSONArray()
        // Replaces the whole list, storing coordinates as JSON numbers rather than strings.
        for (p in list) a.put(JSONObject().put("name", p.name).put("lat", p.lat).put("lon", p.lon))
        prefs(c).edit().putString("saved", a.toString()).apply()
    }

    fun saveRun(c: Context, et: String, mph: String, da: String, source: String, where: Place?) {
        val e = prefs(c).edit().putString("runEt", et).putString("runMph", mph).putString("runDa", da).putString("runSrc", source)
        // Removing the key on null makes runPlace return null instead of an older place.
        if (where == null) e.remove("runPlace")
        else e.putString("runPlace", JSONObject().put("name", where.name).put("lat", where.lat).put("lon", where.lon).toString())
        e.apply()
    }

    fun setRunWhen(c: Context, y: Int, m: Int, d: Int, h: Int) {
        prefs(c).edit().putInt("runY", y).putInt("runM", m).putInt("runD", d).putInt("runH", h).apply()
    }

    fun runWhen(c: Context): IntArray? {
        val p = prefs(c)
        // Only runY is checked, and the result is ordered year, month, day, hour.
        if (!p.contains("runY")) return null
        return intArrayOf(p.getInt("runY", 2026), p.getInt("runM", 0), p.getInt("runD", 1), p.getInt("runH", 12))
    }

    /**
     * Any unset key, including one never written by saveRun, reads as an empty string.
     */
    fun runText(c: Context, key: String): String = prefs(c).getString(key, null) ?: ""

    fun runPlace(c: Context): Place? {
        val s = prefs(c).getString("runPlace", null) ?: return null
        return try {
            val o = JSONObject(s); Place(o.getString("name"), o.getDouble("lat"), o.getDouble("lon"))
        } catch (e: Exception) { null }
    }

    fun engine(c: Context): Int = prefs(c).getInt("engine", 1)
    fun setEngine(c: Context, v: Int) = prefs(c).edit().putInt("engine", v).apply()
    fun boost(c: Context): String = prefs(c).getString("boost", null) ?: "34"
    fun setBoost(c: Context, v: String) = prefs(c).edit().putString("boost", v).apply()

    fun alertsOn(c: Context): Boolean = prefs(c).getBoolean("alertsOn", false)
    fun setAlertsOn(c: Context, on: Boolean) = prefs(c).edit().putBoolean("alertsOn", on).apply()
    fun threshold(c: Context): Int = prefs(c).getInt("threshold", 0)
    fun setThreshold(c: Context, v: Int) = prefs(c).edit().putInt("threshold", v).apply()
    /**
     * Resets both flags to the defaults their getters return when unset, false and -1.
     */
    fun resetAlertMemory(c: Context) = prefs(c).edit().putBoolean("wasBelow", false).putInt("lastForecastKey", -1).apply()

    fun wasBelow(c: Context): Boolean = prefs(c).getBoolean("wasBelow", false)
    fun setWasBelow(c: Context, v: Boolean) = prefs(c).edit().putBoolean("wasBelow", v).apply()
    fun lastForecastKey(c: Context): Int = prefs(c).getInt("lastForecastKey", -1)
    fun setLastForecastKey(c: Context, v: Int) = prefs(c).edit().putInt("lastForecastKey", v).apply()

}

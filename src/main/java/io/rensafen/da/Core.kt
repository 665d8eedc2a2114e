package io.rensafen.da

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.roundToLong

/**
 * Feet per metre.
 */
const val FT = 3.28084
const val INHG = 0.02953
const val STD_PSI = 14.696

/**
 * Saturation vapour pressure in hPa for a temperature in °C; given the dew point it yields the
 * actual vapour pressure.
 */
fun satVp(c: Double): Double =
    6.1078 * Math.pow(10.0, 7.5 * c / (c + 237.3))

/** Surface pressure (hPa) from a sea-level altimeter setting at the site elevation. */
fun stationFromAltimeter(altHpa: Double, elevM: Double): Double =
    Math.pow(Math.pow(altHpa, 0.190263) - elevM * 8.417286e-5, 1.0 / 0.190263)

/** Density altitude (ft) for an air density (kg/m³). */
private fun daFromDensity(rho: Double): Double {
    // At 1.225 kg/m³, sigma is 1 and the result is 0 ft.
    val sigma = rho / 1.225
    return 44330.8 * (1 - Math.pow(sigma, 0.234969)) * FT
}

fun air(tC: Double, tdC: Double, pHpa: Double): Air {
    val tk = tC + 273.15
    val e = satVp(tdC)
    // The dry and vapour parts each use their own gas constant, with hPa times 100 giving Pa.
    // Their sum is lighter than dry air at the same pressure, so humidity raises density altitude.
    val dRho = (pHpa - e) * 100.0 / (287.05 * tk)
    val vRho = e * 100.0 / (461.495 * tk)
    val rho = dRho + vRho
    val da = daFromDensity(rho)
    // Arguments are positional and must follow Air's parameter order. The second value treats all
    // pressure as dry air, and relative humidity is capped at 100.
    return Air(
        da,
        daFromDensity(pHpa * 100.0 / (287.05 * tk)),
        (1 - Math.pow(pHpa / 1013.25, 0.190263)) * 44330.8 * FT,
        rho * 0.062428,
        rho / 1.225 * 100.0,
        100.0 / (1013.25 / (pHpa - e) * Math.sqrt(tk / 288.706)),
        990.0 / (pHpa - e) * 1.18 * Math.sqrt((tC + 273.0) / 298.0) - 0.18,
        4353.86 * e / (pHpa - e),
        tC * 9 / 5 + 32,
        9 * tdC / 5 + 32,
        minOf(100.0, e / satVp(tC) * 100.0),
        pHpa * INHG,
        pHpa * 0.0145038
    )
}

/** Density ratio σ at a density altitude, floored so it stays well-defined. */
fun densityRatio(daFt: Double): Double =
    Math.pow(maxOf(1 - daFt / 145442.16, 0.05), 4.255876)

/**
 * Scales a value measured at `runDa` to `targetDa` by the cube root of the density
 * ratio raised to `share`. Speeds are multiplied by the factor, other values divided.
 */
fun correctRun(value: Double, runDa: Double, targetDa: Double, share: Double, isSpeed: Boolean): Double {
    // The 0.05 floor keeps the base positive above about 138,170 ft, so pow never returns NaN.
    val sR = densityRatio(runDa)
    val sT = densityRatio(targetDa)
    // With share 1 and sT/sR = 0.9, the factor is about 0.9655, so a speed of 100 becomes about
    // 96.55. Share 0 gives a factor of 1.
    val factor = Math.pow(Math.pow(sT / sR, share), 1.0 / 3.0)
    return if (isSpeed) value * factor else value / factor
}

/**
 * roundToLong throws on NaN, so NaN is shown as a dash. Locale.US fixes the grouping separator.
 */
fun n0(v: Double): String =
    if (v.isNaN()) "–" else String.format(Locale.US, "%,d", v.roundToLong())

fun fx(v: Double, digits: Int): String =
    if (v.isNaN()) "–" else String.format(Locale.US, "%.${digits}f", v)

private val DAY_NAMES = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

/** Calendar fields for a UTC epoch second, rendered in the site's time. */
fun stamp(t: Long, offsetSeconds: Int): Stamp {
    // Reading a UTC calendar shifted by the offset gives site-local fields whatever the device
    // zone is.
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    cal.timeInMillis = (t + offsetSeconds) * 1000L
    val h = cal.get(Calendar.HOUR_OF_DAY)
    // DAY_OF_WEEK counts from 1 for Sunday.
    val dayName = DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]
    // Hours 0 and 12 both show as 12.
    val hr = "${if (h % 12 == 0) 12 else h % 12}${if (h < 12) " AM" else " PM"}"
    // MONTH is zero-based. The key carries no year.
    val key = "$dayName ${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
    return Stamp(h, hr, dayName, "$dayName $hr", key, cal.get(Calendar.DAY_OF_YEAR))
}

/** Compact locally-rendered "when" for a time. */
fun whenText(t: Long, offsetSeconds: Int): String {
    val s = stamp(t, offsetSeconds)
    val now = System.currentTimeMillis() / 1000
    val todayKey = stamp(now, offsetSeconds).key
    val tomorrowKey = stamp(now + 86400, offsetSeconds).key
    return when (s.key) {
        todayKey -> "Today ${s.hr}"
        tomorrowKey -> "Tomorrow ${s.hr}"
        else -> "${s.label} ${s.hr}"
    }
}

fun hasLocationPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * The best readily-available fix: the newest cached provider fix, refreshed with
 * a short single-shot request so it's current when cached data is stale. Null if
 * unpermitted or nothing is available.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
suspend fun currentLocation(ctx: Context): Location? {
    if (!hasLocationPermission(ctx)) return null
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only enabled providers are listed. A provider that throws is skipped.
    val providers = lm.getProviders(true)
    val cached = providers.mapNotNull { p ->
        try { lm.getLastKnownLocation(p) } catch (e: Exception) { null }
    }.maxByOrNull { it.time }
    // A cached fix under ten minutes old is used as is.
    if (cached != null && System.currentTimeMillis() - cached.time < 10 * 60_000) return cached
    val provider = when {
        providers.contains(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        providers.contains(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        else -> providers.firstOrNull() ?: return cached
    }
    // A timeout or a null fix falls back to the cached one; a timeout also ends the request.
    val fresh = withTimeoutOrNull(15_000) {
        suspendCancellableCoroutine<Location?> { cont ->
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    val signal = CancellationSignal()
                    cont.invokeOnCancellation { signal.cancel() }
                    lm.getCurrentLocation(provider, signal, ctx.mainExecutor) { loc ->
                        if (cont.isActive) cont.resume(loc)
                    }
                } else {
                    val listener = object : LocationListener {
                        override fun onLocationChanged(loc: Location) {
                            // The isActive check stops a second update from resuming twice.
                            if (cont.isActive) cont.resume(loc)
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (e: Exception) {
                if (cont.isActive) cont.resume(null)
            }
        }
    }
    return fresh ?: cached
}

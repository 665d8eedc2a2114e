/*
 * Keeps a background watch on the saved place's density altitude. schedule sets or cancels an
 * hourly alarm whose broadcast reaches AlertReceiver, which runs check on a worker thread. check
 * fetches the forecast and calls post for each crossing it finds. Whether the air was already
 * below the threshold, and the hour last alerted, are kept in Store between runs, so each crossing
 * is announced once.
 */
package io.rensafen.da

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlin.concurrent.thread

/** Checks the saved place's forecast against the alert threshold, without the app on screen. */
object Alerts {
    private const val CHANNEL = "alerts"
    /**
     * Notification ids count up from 1, so each alert stands beside the earlier ones instead of
     * replacing them; the count starts over whenever the process does.
     */
    private var nextId = 1

    /** An inexact hourly alarm to AlertReceiver while alerts are on; none while off. */
    fun schedule(c: Context, on: Boolean) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same request code and intent are used whether turning on or off, so cancel matches
        // the alarm set earlier.
        val pi = PendingIntent.getBroadcast(c, 0, Intent(c, AlertReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        // RTC does not wake the device; the first check comes an hour after alerts are turned on.
        if (on) am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi)
        else am.cancel(pi)
    }

    /**
     * Notifies once when the air now crosses to at or below the threshold, and once for each new
     * forecast hour at which it first comes down to it. Blocks on the network.
     */
    fun check(c: Context) {
        if (!Store.alertsOn(c)) return
        val p = Store.location(c) ?: return
        val fc = Weather.forecast(p.lat, p.lon)
        val limit = Store.threshold(c)
        val below = fc.now.da <= limit
        // Posts only on the change from above the limit to at or below it; staying below on later
        // checks sends nothing more.
        if (below && !Store.wasBelow(c)) post(c, "${p.name}: ${n0(fc.now.da)} ft now", "At or below your ${n0(limit.toDouble())} ft.")
        Store.setWasBelow(c, below)
        val das = listOf(fc.now.da) + fc.hours.map { it.da }
        // Finds the first step from above the limit to at or below it, counting the present as
        // step 0. Example with limit 2000: now 2100 and hours 2050, 1900, 1800 give das 2100,
        // 2050, 1900, 1800; index 2 is first, which is hours[1].
        val first = (1 until das.size).firstOrNull { das[it] <= limit && das[it - 1] > limit } ?: return
        val h = fc.hours[first - 1]
        // The crossing's hour, t over 3600, is the key, so a later check that finds the same
        // crossing hour stays quiet.
        val key = (h.t / 3600).toInt()
        if (key == Store.lastForecastKey(c)) return
        Store.setLastForecastKey(c, key)
        post(c, "${p.name}: ${n0(h.da)} ft ${whenText(h.t, fc.offset)}", "Forecast at or below your ${n0(limit.toDouble())} ft.")
    }

    fun post(c: Context, title: String, text: String) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26 on; creating one that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel(CHANNEL, "Density altitude alerts", NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(nextId++, NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.da_wheel_fg)
            .setContentTitle(title).setContentText(text).setAutoCancel(true).build())
    }
}

/** Runs the alert check off the main thread when the alarm goes off. */
class AlertReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val done = goAsync()
        val app = c.applicationContext
        thread {
            // finish in finally releases the broadcast even when the check throws; any exception
            // is dropped.
            try { Alerts.check(app) } catch (_: Exception) {} finally { done.finish() }
        }
    }
}

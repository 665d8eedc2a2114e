/*
 * Checks alerts two ways: through the UI switch, and by calling Alerts.check directly.
 * Robolectric's shadow notification and alarm managers show what was posted or scheduled. The
 * switch test expects the toggle to set Store.alertsOn and schedule an alarm, and to clear the
 * alarm when switched off. The crossing test sets Store directly and never opens the screen.
 */
package io.rensafen.da

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 16: the alert switch schedules the check, which notifies once a crossing; a test notification. */
class AlertsTest : AppTest(DENVER) {
    /**
     * A getter, so each read counts the notifications posted up to that moment.
     */
    private val posted get() = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).size()
    private val alarm get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm

    @Test
    fun switchSchedulesTheCheckAndKeepsTheThreshold() {
        click("Alerts")
        rule.onNode(isToggleable()).performClick()
        assertEquals(true, Store.alertsOn(ctx))
        assertNotNull(alarm)
        type("Alert at or below, ft (can be negative)", "-500")
        // Text that does not parse as a number is expected to leave the last good threshold, -500,
        // in Store.
        type("Alert at or below, ft (can be negative)", "-5oo")
        assertEquals(-500, Store.threshold(ctx))
        rule.onNode(isToggleable()).performClick()
        assertNull(alarm)
    }

    @Test
    fun checkNotifiesOncePerCrossing() {
        Store.setAlertsOn(ctx, true)
        // A 50,000 ft threshold is far above any DA the local weather server's temperatures can
        // give, so the DA is at or below it and the first check posts. The second check sees the
        // same crossing and posts nothing new.
        Store.setThreshold(ctx, 50_000)
        Alerts.check(ctx)
        assertEquals(1, posted)
        Alerts.check(ctx)
        assertEquals(1, posted)
        Store.resetAlertMemory(ctx)
        // After the memory is cleared, a -50,000 ft threshold is never reached, so the count must
        // stay at 1.
        Store.setThreshold(ctx, -50_000)
        Alerts.check(ctx)
        assertEquals(1, posted)
    }

    @Test
    fun testNotificationIsPosted() {
        // Granted first, since posting needs this runtime permission from Android 13 on.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Alerts")
        click("Send a test notification")
        assertEquals(1, posted)
    }
}

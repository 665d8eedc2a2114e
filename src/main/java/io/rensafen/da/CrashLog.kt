/*
 * Saves an uncaught exception's stack trace, tagged with the Android release and device model, to
 * the "da" preferences. read returns it, or null if none is stored, and clear removes it.
 */
package io.rensafen.da

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

/** Persists the last crash's stack trace so it can be read on a later launch. */
object CrashLog {
    private const val KEY = "lastCrash"
    private var installed = false

    fun install(ctx: Context) {
        if (installed) return
        // Set before the handler is installed, so repeated calls never wrap the handler twice.
        installed = true
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val text = "Android ${Build.VERSION.RELEASE}, ${Build.MODEL}\n$sw"
                // commit writes synchronously, so the text is stored before the process dies. It
                // is capped at 8000 characters.
                app.getSharedPreferences("da", Context.MODE_PRIVATE)
                    .edit().putString(KEY, text.take(8000)).commit()
            } catch (ignored: Throwable) {}
            // Hands the crash on to the earlier handler, if any, so normal crash handling still
            // runs.
            prev?.uncaughtException(t, e)
        }
    }

    fun read(ctx: Context): String? =
        ctx.getSharedPreferences("da", Context.MODE_PRIVATE).getString(KEY, null)

    fun clear(ctx: Context) {
        ctx.getSharedPreferences("da", Context.MODE_PRIVATE).edit().remove(KEY).commit()
    }
}

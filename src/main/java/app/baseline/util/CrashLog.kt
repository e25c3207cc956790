package app.baseline.util

import android.content.Context

import java.io.File

/**
 * Saves the stack trace of an uncaught exception to a file in the app's files dir, so the next
 * start can offer it to the user; the exception then goes on to the handler that was there before.
 */
object CrashLog {
    private const val FILE = "last_crash.txt"

    /** Sets the handler that saves the report, ahead of the one that was there before. */
    fun install(context: Context) {
        val file = File(context.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // A report that can't be written must not stop the crash from going on as before.
            runCatching { file.writeText(error.stackTraceToString()) }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The report saved by the last crash, or null; reading it clears it. */
    fun takeReport(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE)
        if (!file.exists()) return null
        return file.readText().also { file.delete() }.ifBlank { null }
    }
}

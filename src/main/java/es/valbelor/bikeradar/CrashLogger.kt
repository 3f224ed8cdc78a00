/*
 * Writes a report of each uncaught exception into the "crashes" folder of the app's external
 * files, masked before it reaches disk, and then hands the exception on to the handler that was
 * installed before (which ends the process as usual). maskReport keeps the stack frames as they
 * are, since their line numbers carry no personal data, and passes every other line through
 * LogRedaction.shareable; maskStoredReports applies it to the reports older versions left.
 */
package es.valbelor.bikeradar

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogger {

    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // A failed write must not keep the previous handler from running.
            runCatching {
                val dir = File(app.getExternalFilesDir(null) ?: return@runCatching, "crashes")
                dir.mkdirs()
                val now = Date()
                val name = "crash-" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(now) + ".txt"
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now)
                File(dir, name).writeText(maskReport("$time thread=${thread.name}\n${error.stackTraceToString()}"))
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Masks the reports in [dir]; true when all are masked or there are none. */
    fun maskStoredReports(dir: File): Boolean =
        LogRedaction.maskFilesIn(dir, { it.isFile && it.name.endsWith(".txt") }, ::maskReport)

    fun maskReport(report: String): String =
        report.lines().joinToString("\n") { line ->
            if (line.trimStart().startsWith("at ")) line else LogRedaction.shareable(line)
        }
}

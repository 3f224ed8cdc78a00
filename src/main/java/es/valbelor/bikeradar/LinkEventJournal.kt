/*
 * Appends time-stamped radar link events, one line each, to link-journal.txt in the app's
 * external files, for the diagnostic bundle. Lines are masked as they are written; maskStoredLines
 * masks the lines older versions stored unmasked.
 */
package es.valbelor.bikeradar

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LinkEventJournal(private val context: Context) {

    @Synchronized
    fun log(message: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
        runCatching { File(context.getExternalFilesDir(null) ?: return, FILE).appendText("$time ${LogRedaction.shareable(message)}\n") }
    }

    companion object {
        private const val FILE = "link-journal.txt"

        /** Masks the stored journal in [filesDir]; true when done or there is none. */
        fun maskStoredLines(filesDir: File): Boolean =
            LogRedaction.maskFilesIn(filesDir, { it.name == FILE }, LogRedaction::shareable)
    }
}

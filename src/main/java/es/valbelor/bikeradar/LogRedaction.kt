/*
 * Masks text before it can be shared, and rewrites already stored crash reports and link event
 * lines once. shareable first passes text through Prefs.redactAddresses, then masks words that
 * carry many digits. maskFilesIn and maskFile rewrite files through a temporary copy that is then
 * swapped in. The storedFilesMasked flag in Prefs is the shared state that stops the stored-file
 * pass from running again.
 */
package es.valbelor.bikeradar

import android.util.Log
import es.valbelor.bikeradar.data.Prefs
import java.io.File

/**
 * Redaction of addresses and long numbers in text that may leave the device, and a
 * one-time masking of files that were stored before.
 */
object LogRedaction {
    private const val TAG = "BikeRadar.Redaction"

    /**
     * Null gives "-". Otherwise the address is shown whole only when showFull is set, and is
     * replaced by a fixed placeholder in every other case.
     */
    fun mac(value: String?, showFull: Boolean = false): String = when {
        value == null -> "-"
        showFull -> value
        else -> "(mac)"
    }

    /**
     * Tokens kept as they are: key=number counters, durations, dates and hex values. Any
     * other word is captured in group 1 and may get its digits masked.
     */
    private val KEPT_NUMBER_OR_WORD = Regex("[a-z]+=[0-9]+|[0-9]+ms\\b|[0-9]+ s\\b|[0-9]{4}-[0-9]{2}-[0-9]{2}\\b|0x[0-9A-Fa-f]+\\b|([A-Za-z0-9]+)")

    /**
     * The rule for text the user can choose to send: addresses are redacted, and in any
     * word with four or more digits everything from its first digit on becomes '#'.
     */
    fun shareable(text: String): String {
        if (text.isBlank()) return text
        val scrubbed = Prefs.redactAddresses(text)
        // A kept token such as "0x1F2A3B" is matched whole before the word alternative can capture
        // it. Only group-1 matches are candidates for masking; for example "ab12345c" has 5 digits
        // starting at index 2, so it becomes "ab######", while "123" is kept.
        return KEPT_NUMBER_OR_WORD.replace(scrubbed) { match ->
            val word = match.groups[1]?.value
            if (word != null && word.count { it in '0'..'9' } >= 4) {
                val firstDigit = word.indexOfFirst { it in '0'..'9' }
                word.take(firstDigit) + "#".repeat(word.length - firstDigit)
            } else {
                match.value
            }
        }
    }

    /**
     * Masks the stored crash reports and link event lines once. The flag is only set when
     * both succeed, so a failed pass is tried again next time.
     */
    fun maskStoredFilesOnce(prefs: Prefs, filesDir: File?) {
        // A missing filesDir leaves the flag unset, so the pass is attempted again on a later
        // call.
        if (prefs.storedFilesMasked || filesDir == null) return
        val reportsMasked = CrashLogger.maskStoredReports(File(filesDir, "crashes"))
        // Both calls run before the check, so each store gets its attempt even when the other
        // fails.
        val linesMasked = LinkEventJournal.maskStoredLines(filesDir)
        if (reportsMasked && linesMasked) prefs.storedFilesMasked = true
    }

    /**
     * Masks every file in [dir] accepted by [include], after deleting leftover temporary
     * copies. True when all of them were masked, or when [dir] doesn't exist.
     */
    fun maskFilesIn(dir: File, include: (File) -> Boolean, transform: (String) -> String): Boolean {
        // Copies left by an interrupted earlier pass are deleted first, so include never sees
        // them.
        dir.listFiles { f -> f.name.startsWith(".masking-") }?.forEach { it.delete() }
        // listFiles gives null when the directory is missing or unreadable. A missing directory
        // counts as success, and an existing unreadable one counts as failure.
        val files = dir.listFiles { f -> include(f) } ?: return !dir.exists()
        // map is used rather than all, so every file is attempted even after one fails.
        return files.sorted().map { file -> maskFile(file, transform = transform) }.all { it }
    }

    /**
     * keepDate and swap default to the File methods and can be replaced by the caller.
     */
    fun maskFile(
        file: File,
        keepDate: (File, Long) -> Boolean = File::setLastModified,
        swap: (File, File) -> Boolean = File::renameTo,
        transform: (String) -> String,
    ): Boolean = try {
        // The masked text is written to a temporary copy first, so a failed write leaves
        // the original untouched.
        val before = file.readText()
        val after = transform(before)
        // Unchanged text writes nothing, so an already masked file counts as success.
        if (after == before) {
            true
        } else {
            val temp = File(file.parentFile, ".masking-" + file.name)
            temp.writeText(after)
            // The masked copy keeps the original's modification time.
            if (!keepDate(temp, file.lastModified())) Log.w(TAG, "could not keep a masked file's date")
            // The result is the rename's result. If the rename fails, false is returned and the
            // temporary copy stays until the next maskFilesIn call.
            swap(temp, file)
        }
    } catch (t: Throwable) {
        // Any read, transform or write error is logged by file name only and reported as false.
        Log.w(TAG, "could not mask ${file.name}: $t")
        false
    }

}

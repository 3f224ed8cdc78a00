/*
 * Assembles the developer diagnostic report as one plain-text string from values the caller has
 * already gathered, with no file or network access here. Sections always come in a fixed order:
 * header and device info, prefs, Home Assistant status per family, a fixed adb command to run on a
 * PC, capped capture-log and link-journal listings, crash listings and finally the optional newest
 * crash report.
 */
package es.valbelor.bikeradar.ui

import es.valbelor.bikeradar.CrashLogger
import es.valbelor.bikeradar.HaFamily
import es.valbelor.bikeradar.HaHealth
import es.valbelor.bikeradar.LogRedaction

/**
 * Builds the developer diagnostic report: prefs, Home Assistant publish
 * health, the on-disk capture log and crash report listings and the link
 * journal.
 */
object DiagnosticBundle {

    /**
     * sizeKb is printed exactly as given, for example "a.log  12KB".
     */
    data class FileLine(val name: String, val sizeKb: Long)

    fun build(
        generatedAt: String,
        deviceInfo: String,
        prefs: String,
        haHealth: Map<HaFamily, HaHealth>,
        captureLogs: List<FileLine>,
        linkJournal: List<String>,
        crashReports: List<FileLine>,
        newestCrash: String?
    ): String = buildString {
        appendLine("=== Bike Radar Diagnostic Bundle ===")
        appendLine("Generated: $generatedAt")
        appendLine(deviceInfo)
        appendLine()
        appendLine("--- Prefs ---")
        appendLine(prefs)
        appendLine("--- Home Assistant publishes ---")
        /**
         * An empty map prints one summary line. Otherwise every HaFamily entry is listed, and
         * families absent from the map are reported as not published.
         */
        if (haHealth.isEmpty()) {
            appendLine("nothing published this session")
        } else {
            HaFamily.entries.forEach { family ->
                val status = when (val h = haHealth[family]) {
                    null -> "not published this session"
                    is HaHealth.Ok -> "ok"
                    is HaHealth.Error -> "FAILED (${h.cause})"
                    else -> "unknown"
                }
                appendLine("${family.name.lowercase()}: $status")
            }
        }
        appendLine()
        appendLine("--- LESC bond verification (run on PC) ---")
        appendLine("adb shell dumpsys bluetooth_manager | grep -E 'PairingAlgorithm|le_encrypted'")
        appendLine()
        appendLine("--- Capture logs (${captureLogs.size} on disk) ---")
        /**
         * The header counts every file, but only the first three are listed, so 7 logs print "(7
         * on disk)" followed by three lines.
         */
        captureLogs.take(3).forEach { appendLine("${it.name}  ${it.sizeKb}KB") }
        /**
         * The header shows the count actually printed: 55 entries give "newest 40" and 12 give
         * "newest 12". take keeps the first entries in the order the caller supplied.
         */
        appendLine("--- Link journal (newest ${linkJournal.size.coerceAtMost(40)}) ---")
        linkJournal.take(40)
            .forEach { appendLine(LogRedaction.shareable(it)) }
        appendLine()
        appendLine("--- Crash reports (${crashReports.size} on disk) ---")
        crashReports.take(3).forEach { appendLine(it.name) }
        if (newestCrash != null) {
            appendLine()
            appendLine("--- Newest crash report ---")
            // append, not appendLine, is used here, so the report ends with the masked crash text
            // exactly as returned.
            append(CrashLogger.maskReport(newestCrash))
        }
    }
}

/*
 * Keeps a location rounded to tenths of a degree in memory and in an AtomicFile in the no-backup
 * directory. refreshIfStale() first checks permission and preferences through wanted(), and clears
 * everything when the location is not wanted. Otherwise it returns at once while the held fix is
 * fresh. If not, it reads the newest last-known fix across providers, or falls back to the saved
 * area, and saves only when the rounded area changed or the file is gone. The @Synchronized
 * methods, forget() among them, share the object's monitor, and fix is volatile for current(),
 * which runs without that monitor.
 */
package es.valbelor.bikeradar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.AtomicFile
import android.util.Log
import androidx.core.content.ContextCompat
import es.valbelor.bikeradar.data.Prefs
import java.io.File
import kotlin.math.roundToInt
import java.io.FileNotFoundException

/**
 * A cached coarse location. It is deliberately approximate: rounded to one
 * decimal place (about 11km), and persisted only when the rounded
 * coordinates actually change.
 *
 * Raw coordinates never reach disk. The one at-rest write is the
 * one-decimal area below.
 *
 * Refreshed by reading the OS's last known location, a purely passive read
 * with no provider activated.
 */
object LocationCache {

    /**
     * @param liveAtMs the wall-clock moment the OS confirmed this place;
     *   zero for a fix restored from disk.
     */
    data class Fix(val latTenths: Int, val lonTenths: Int, val liveAtMs: Long)

    /**
     * Volatile so that current() sees a fix set under the monitor without taking the lock itself.
     */
    @Volatile private var fix: Fix? = null

    /** The cached approximate location, or null if none has been seen. */
    fun current(): Pair<Double, Double>? =
        fix?.let { it.latTenths / 10.0 to it.lonTenths / 10.0 }

    /**
     * Re-read the OS last-known location and adopt it as the approximate
     * position when the held fix is older than [maxAgeMs]. Purely a read:
     * no provider is activated. Returns true when a fix is (now) held.
     */
    @Synchronized
    fun refreshIfStale(context: Context, maxAgeMs: Long = 3_600_000): Boolean {
        // Self-gate so callers need not check the settings; dropping here
        // also clears a previously held fix and the saved area.
        if (!wanted(context)) {
            forget(context)
            return false
        }
        val now = System.currentTimeMillis()
        val held = fix
        // With the default one hour, a fix confirmed ten minutes ago is returned as held without
        // asking the OS; a restored fix, with liveAtMs zero, never passes.
        if (held != null && now - held.liveAtMs < maxAgeMs) return true

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val best = lm?.let(::bestLastKnown)
        if (best == null) {
            // Fall back to the persisted area only when nothing is held.
            if (held == null) fix = load(context)
            Log.d("BikeRadar.LocCache",
                if (fix != null) "no live fix; using the saved area" else "no live fix and no saved area")
            return fix != null
        }
        // For example, 40.4168 becomes 404 and -3.7038 becomes -37, stamped with now as the live
        // moment.
        val candidate = Fix(tenths(best.latitude), tenths(best.longitude), now)
        // Having no held fix counts as a change, so the first live fix is always saved.
        val changed = held?.let { it.latTenths != candidate.latTenths || it.lonTenths != candidate.lonTenths } ?: true
        fix = candidate
        // Saved again even when unchanged if the file is gone, so the disk copy follows the held
        // fix.
        if (changed || !slot(context).baseFile.exists())
            save(context, candidate)
        Log.i("BikeRadar.LocCache",
            "refreshed provider=${best.provider} ageMs=${now - best.time}")
        return true
    }

    /** Drop the cached location when the current settings no longer want it. */
    @Synchronized
    fun syncWithSettings(context: Context) {
        if (!wanted(context)) forget(context)
    }

    /**
     * The location is wanted only with coarse location permission, an
     * automatic light mode enabled, and no valid manual location set.
     */
    private fun wanted(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return false
        val prefs = Prefs(context)
        // Either automatic mode counts, but the light mode needs an active dashcam address as
        // well.
        if ((prefs.autoLightModeEnabled && prefs.activeDashcamMac != null) ||
            prefs.radarLightAutoModeEnabled) {
            // A valid manual location makes the phone's own place unnecessary.
            return RideLocationResolver.validManualLocation(
                prefs.manualLocationLat,
                prefs.manualLocationLon) == null
        }
        return false
    }

    /**
     * Drop the cached location: in-process state and the persisted slot both
     * go. An absent slot is not an error.
     */
    @Synchronized
    fun forget(context: Context) {
        fix = null
        // The saved area is removed as well, whether or not a fix was held.
        slot(context).delete()
    }

    /**
     * Math-style rounding: 514.7 gives 515 and -37.038 gives -37.
     */
    private fun tenths(value: Double): Int = (value * 10.0).roundToInt()

    private fun slot(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "approx-location"))

    private fun save(context: Context, fix: Fix) {
        val file = slot(context)
        // If the write cannot start, nothing is touched and the previous file stays.
        val out = try {
            file.startWrite()
        } catch (e: Throwable) {
            // One line, never the trace. Loss of the cached location is harmless.
            Log.w("BikeRadar.LocCache", "could not save the area: $e")
            return
        }
        try {
            // Stored as the two tenths values separated by one space, the form load() splits on.
            out.write("${fix.latTenths} ${fix.lonTenths}".toByteArray())
            file.finishWrite(out)
        } catch (e: Throwable) {
            // failWrite discards the partial write, leaving the earlier saved area in place.
            file.failWrite(out)
            Log.w("BikeRadar.LocCache", "could not save the area: $e")
        }
    }

    private fun load(context: Context): Fix? {
        val file = slot(context)
        val words = try {
            file.readFully().decodeToString().trim().split(' ')
        } catch (_: FileNotFoundException) {
            // An absent file simply means no saved area and is not logged.
            return null
        } catch (e: Throwable) {
            Log.w("BikeRadar.LocCache", "could not read the saved area: $e")
            return null
        }
        val lat = words.getOrNull(0)?.toIntOrNull()
        val lon = words.getOrNull(1)?.toIntOrNull()
        // The bounds are ±90 and ±180 degrees in tenths: "404 -37" restores 40.4, -3.7, while
        // "404" or "404 -37 1" deletes the file.
        if (words.size != 2 || lat == null || lon == null ||
            lat !in -900..900 || lon !in -1800..1800) {
            // A malformed slot is dropped, not parsed.
            file.delete()
            return null
        }
        // A restored fix has no live moment, so it counts as stale at once.
        return Fix(lat, lon, liveAtMs = 0)
    }

    /**
     * The most recent valid last-known fix across the providers, or null.
     * getLastKnownLocation returns immediately from the OS cache, with no
     * provider activation.
     */
    private fun bestLastKnown(lm: LocationManager): Location? =
        listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER).mapNotNull {
                // A provider that is missing or not permitted is skipped,
                // never the whole refresh.
                try {
                    lm.getLastKnownLocation(it)
                } catch (_: RuntimeException) {
                    null
                }
            }.filter {
                // Fixes with coordinates out of range are dropped. maxByOrNull takes the newest
                // time, and on a tie the earlier provider in the list wins, fused first.
                RideLocationResolver.isValidLat(it.latitude) && RideLocationResolver.isValidLon(it.longitude)
            }.maxByOrNull { it.time }
}

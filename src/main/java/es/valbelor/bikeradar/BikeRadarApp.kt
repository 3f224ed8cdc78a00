/*
 * Runs the app's startup housekeeping when the process is created. It installs crash logging, then
 * masks stored files, trims saved screenshots, migrates walk-away alarm settings and syncs the
 * location cache. Each step is wrapped so that a failure is only logged and the later steps still
 * run. It ends by registering the location settings listener.
 */
package es.valbelor.bikeradar

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import es.valbelor.bikeradar.data.Prefs

class BikeRadarApp : Application() {

    // Refreshes the location cache if it is stale whenever the location settings change.
    // Held as a field so the listener is not garbage-collected.
    lateinit var locationSettingsListener:
        SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate() {
        super.onCreate()
        // Called before the housekeeping steps, outside any runCatching, so a failure here stops
        // onCreate.
        CrashLogger.install(this)

        // Mask personal data left in the files stored on disk (done once).
        runCatching {
            LogRedaction.maskStoredFilesOnce(
                Prefs(this),
                getExternalFilesDir(null),
            )
        }.onFailure { Log.w("BikeRadar.App", "masking stored files failed: $it") }

        // Trim the oldest saved screenshots.
        runCatching {
            ScreenshotCaptureService.pruneSaved(getExternalFilesDir(null))
        }.onFailure { Log.w("BikeRadar.App", "screenshot trim failed: $it") }

        // Migrate the walk-away alarm settings.
        runCatching { Prefs(this).migrateWalkAwayAlarms() }
            .onFailure { Log.w("BikeRadar.App", "walk-away alarm migration failed: $it") }

        // Keep the location cache in step with the location settings.
        runCatching { LocationCache.syncWithSettings(this) }
            .onFailure { Log.w("BikeRadar.App", "location sync failed: $it") }

        // Assigned last, after the initial sync. Because the field is lateinit, reading it before
        // onCreate reaches this line throws.
        locationSettingsListener = Prefs(this).onLocationSettingsChange {
            LocationCache.refreshIfStale(this)
        }
    }
}

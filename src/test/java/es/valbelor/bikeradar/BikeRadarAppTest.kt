/*
 * The app's start-up housekeeping: masking stored files once, pruning screenshots, the walk-away
 * migration, the location sync and the location settings listener.
 */
package es.valbelor.bikeradar

import android.Manifest
import android.location.Location
import android.location.LocationManager
import es.valbelor.bikeradar.data.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The test application is BikeRadarApp, and the tests call onCreate again by hand to act out a
 * fresh start over the files and settings they left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BikeRadarApp::class)
class BikeRadarAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as BikeRadarApp
    private val mac = "A4:C1:38:0B:5E:7F"

    // The settings as a version before this housekeeping left them: no flag set yet.
    @Before
    fun olderVersionSettings() {
        // commit writes synchronously, so the cleared "bikeradar" settings are in place before any
        // test body runs; the location cache is also forgotten so no earlier area carries over.
        app.getSharedPreferences("bikeradar", 0).edit().clear().commit()
        LocationCache.forget(app)
    }

    @Test
    fun startMasksOncePrunesMigratesAndSyncs() {
        val files = app.getExternalFilesDir(null)!!
        val report = File(files, "crashes/crash-1.txt").apply {
            parentFile!!.mkdirs()
            writeText("java.lang.IllegalStateException: gatt $mac\n\tat x.Y.z(Y.kt:1234)")
        }
        val journal = File(files, "link-journal.txt").apply { writeText("2024-05-01 10:00:00.000 linked $mac serial 98765432\n") }
        val shots = File(files, "screenshots").apply { mkdirs() }
        // The last-modified time rises with the index, so s0 is the oldest and s24 the newest; the
        // assertion below keeps s5 to s24, the 20 newest.
        repeat(25) { File(shots, "s$it.png").apply { writeText("png"); setLastModified(1_000_000L * (it + 1)) } }
        val area = File(app.noBackupFilesDir, "approx-location").apply { writeText("404 -37") }
        Prefs(app).walkAwayEnabled = true

        app.onCreate()

        // Only the MAC becomes "(mac)"; the exception name and the stack frame with its line
        // number stay as written.
        assertEquals("java.lang.IllegalStateException: gatt (mac)\n\tat x.Y.z(Y.kt:1234)", report.readText())
        // The eight-digit serial becomes eight '#' characters, one per digit.
        assertEquals("2024-05-01 10:00:00.000 linked (mac) serial ########\n", journal.readText())
        assertTrue(Prefs(app).storedFilesMasked)
        assertEquals((5 until 25).map { "s$it.png" }.toSet(), shots.list()!!.toSet())
        assertTrue(Prefs(app).radarLeftOnAlarmEnabled)
        // The location is not wanted (no permission), so the sync drops the saved area.
        assertFalse(area.exists())

        // storedFilesMasked is now set, so a MAC written after the first start stays unmasked on
        // the second start.
        journal.writeText("left $mac\n")
        app.onCreate()
        assertEquals("left $mac\n", journal.readText())
        assertTrue(Prefs(app).storedFilesMasked)
    }

    @Test
    fun walkAwayMigrationRunsOnce() {
        // The first start, with walk-away off, uses up the migration, so turning walk-away on
        // afterwards leaves radarLeftOnAlarmEnabled false.
        app.onCreate()
        Prefs(app).walkAwayEnabled = true
        app.onCreate()
        assertFalse(Prefs(app).radarLeftOnAlarmEnabled)
    }

    @Test
    fun changingALocationSettingRefreshesTheCache() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4168; longitude = -3.7038; time = System.currentTimeMillis() })
        // The permission and a last fix are present, but no setting wants the location yet, so
        // start-up leaves the cache empty.
        app.onCreate()
        assertNull(LocationCache.current())

        Prefs(app).radarLightAutoModeEnabled = true
        // Changing a setting refreshes the cache through the listener; 40.4168 and -3.7038 are
        // stored to one decimal, as 40.4 and -3.7.
        assertEquals(40.4 to -3.7, LocationCache.current())
        Prefs(app).apply { manualLocationLat = 52.5; manualLocationLon = 13.4 }
        // Once a manual location is set, the cached device area is cleared.
        assertNull(LocationCache.current())
    }
}

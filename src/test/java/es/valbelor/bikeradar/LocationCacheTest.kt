/*
 * LocationCache's rules: when the location is wanted, which fix wins, what reaches disk.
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

/**
 * Each test starts from a forgotten cache with the location wanted, and then changes one condition
 * at a time.
 */
@RunWith(RobolectricTestRunner::class)
class LocationCacheTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    /**
     * This is the saved coarse area that refreshIfStale writes, reads back and deletes.
     */
    private val area get() = File(app.noBackupFilesDir, "approx-location")

    /**
     * Coarse permission plus the radar light's auto mode makes the location wanted by default.
     */
    @Before
    fun wanted() {
        LocationCache.forget(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        prefs.radarLightAutoModeEnabled = true
    }

    /**
     * The fix's time is set ageMs before now; the newest valid fix is chosen by this time.
     */
    @Suppress("DEPRECATION")
    private fun lastKnown(provider: String, lat: Double, lon: Double, ageMs: Long) =
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(provider,
            Location(provider).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() - ageMs })

    /**
     * The dashcam light's auto mode counts only with an active dashcam. A manual longitude of 200
     * is out of range and does not count as valid, while -3.0 is valid and makes the location
     * unwanted, so nothing is cached and no area file is written. Denying the permission makes it
     * unwanted as well.
     */
    @Test
    fun wantedOnlyWithPermissionAnAutoModeAndNoValidManualLocation() {
        lastKnown(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 0)
        prefs.radarLightAutoModeEnabled = false
        prefs.autoLightModeEnabled = true
        // The dashcam light's auto mode counts only with an active dashcam.
        assertFalse(LocationCache.refreshIfStale(app))
        prefs.activeDashcamMac = "A4:C1:38:0B:5E:7F"
        assertTrue(LocationCache.refreshIfStale(app))
        prefs.manualLocationLat = 40.0
        prefs.manualLocationLon = 200.0
        assertTrue(LocationCache.refreshIfStale(app))
        prefs.manualLocationLon = -3.0
        assertFalse(LocationCache.refreshIfStale(app))
        assertNull(LocationCache.current())
        assertFalse(area.exists())
        prefs.manualLocationLon = null
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertFalse(LocationCache.refreshIfStale(app))
    }

    /**
     * The GPS fix, 1 s old, beats the network fix, 5 s old. The passive fix is newer but has
     * latitude 95, so it is skipped. The kept values are rounded to one decimal, and the file
     * stores them as tenths: 40.4 becomes 404.
     */
    @Test
    fun refreshTakesTheNewestValidFixAndSavesOnlyTheArea() {
        lastKnown(LocationManager.GPS_PROVIDER, 40.4168, -3.7038, 1000)
        lastKnown(LocationManager.NETWORK_PROVIDER, 41.38, 2.17, 5000)
        lastKnown(LocationManager.PASSIVE_PROVIDER, 95.0, 0.0, 0)
        assertTrue(LocationCache.refreshIfStale(app))
        assertEquals(40.4 to -3.7, LocationCache.current())
        assertEquals("404 -37", area.readText())

        // A fresh fix is kept without asking the OS; a stale one is replaced.
        lastKnown(LocationManager.GPS_PROVIDER, 41.0, 2.0, 0)
        LocationCache.refreshIfStale(app)
        assertEquals(40.4 to -3.7, LocationCache.current())
        LocationCache.refreshIfStale(app, maxAgeMs = 0)
        assertEquals(41.0 to 2.0, LocationCache.current())
        assertEquals("410 20", area.readText())
    }

    /**
     * "404" has only one field, so it is dropped: nothing is restored and the file is deleted.
     */
    @Test
    fun withoutALiveFixTheSavedAreaIsRestoredAndAMalformedOneDropped() {
        area.writeText("404 -37")
        assertTrue(LocationCache.refreshIfStale(app))
        assertEquals(40.4 to -3.7, LocationCache.current())
        LocationCache.forget(app)
        area.writeText("404")
        assertFalse(LocationCache.refreshIfStale(app))
        assertFalse(area.exists())
    }
}

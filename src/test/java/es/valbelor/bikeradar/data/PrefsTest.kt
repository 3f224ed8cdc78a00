/*
 * Prefs: values written come back in a new Prefs and on flow; the location listener's keys.
 */
package es.valbelor.bikeradar.data

import es.valbelor.bikeradar.RadarSelection
import es.valbelor.bikeradar.RadarSelection.BondedRadar
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun valuesComeBackInANewPrefs() {
        // Every value is written through one Prefs and read back through a different instance, so
        // the values come from storage, not from the first object.
        Prefs(app).apply {
            alertVolume = 35; overlayScale = 1.5f; speedAlerts = false; closingSpeedCeilingMs = 45
            manualLocationLat = 40.416775; haIntent = HaIntent.YES
            setServiceEnabled(true); setPausedUntilEpochMs(1234L)
        }
        // Pinning through yet another Prefs shows RadarSelection.pin writes to the same storage
        // the later reads use.
        RadarSelection.pin(Prefs(app), BondedRadar("AA:BB:CC:DD:EE:01", "Radar A"))
        val p = Prefs(app)
        assertEquals(35, p.alertVolume)
        assertEquals(1.5f, p.overlayScale)
        assertEquals(false, p.speedAlerts)
        assertEquals(45, p.closingSpeedCeilingMs)
        assertEquals(40.416775, p.manualLocationLat)
        assertEquals(HaIntent.YES, p.haIntent)
        // Keys never written read as null, not as a default.
        assertNull(p.overlayFadeDistant)
        assertNull(p.manualLocationLon)
        val s = p.snapshot()
        assertEquals(listOf("AA:BB:CC:DD:EE:01", true, 1234L), listOf(s.radarMac, s.serviceEnabled, s.pausedUntilEpochMs))

        // The same radar pinned again in another casing keeps the stored MAC.
        RadarSelection.pin(p, BondedRadar("aa:bb:cc:dd:ee:01", "Radar B"))
        assertEquals("AA:BB:CC:DD:EE:01" to "Radar B", p.radarMac to p.radarName)
        // Assigning null clears the stored value, so a new Prefs reads null again.
        p.closingSpeedCeilingMs = null
        assertNull(Prefs(app).closingSpeedCeilingMs)
    }

    @Test
    fun flowEmitsTheCurrentSnapshotThenEachChange() = runBlocking {
        val prefs = Prefs(app)
        val first = prefs.snapshot()
        // The first emission is the current snapshot; writing alertVolume on seeing it triggers
        // the second, and the 5000 ms timeout stops a flow that never emits again from hanging the
        // test.
        val seen = withTimeout(5000) {
            prefs.flow.take(2).onEach { if (it == first) prefs.alertVolume = 5 }.toList()
        }
        assertEquals(listOf(first, first.copy(alertVolume = 5)), seen)
    }

    @Test
    fun locationListenerFiresOnlyForLocationSettings() {
        var calls = 0
        // The listener is registered on one Prefs yet fires for writes through others; alertVolume
        // leaves it silent, while manualLocationLon fires it once.
        val listener = Prefs(app).onLocationSettingsChange { calls++ }
        Prefs(app).alertVolume = 10
        assertEquals(0, calls)
        Prefs(app).manualLocationLon = 2.0
        assertEquals(1, calls)
        // The returned listener is non-null and is held in a local for the length of the test.
        assertNotNull(listener)
    }
}

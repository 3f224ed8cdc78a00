/*
 * The ui package's public rules: device link state and its row styling, the experimental-feature
 * count, and the diagnostic bundle's sections, caps and masking.
 */
package es.valbelor.bikeradar.ui

import es.valbelor.bikeradar.HaFailure
import es.valbelor.bikeradar.HaFamily
import es.valbelor.bikeradar.HaHealth
import es.valbelor.bikeradar.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    @Test
    fun linkStatePrecedenceAndDelivery() {
        // A first argument of false gives NOT_PAIRED whatever else is set, connecting included.
        assertEquals(DeviceLinkState.NOT_PAIRED, deviceLinkState(false, true, connecting = true))
        // With both flags true, limited wins over connecting; without limited the result is LIVE.
        assertEquals(DeviceLinkState.LIMITED, deviceLinkState(true, true, limited = true, connecting = true))
        assertEquals(DeviceLinkState.LIVE, deviceLinkState(true, true))
        // With the second flag false, limited is ignored: connecting gives CONNECTING, otherwise
        // NO_SIGNAL.
        assertEquals(DeviceLinkState.CONNECTING, deviceLinkState(true, false, limited = true, connecting = true))
        assertEquals(DeviceLinkState.NO_SIGNAL, deviceLinkState(true, false, limited = true))
        // Only LIVE and LIMITED deliver data, and NOT_PAIRED alone is drawn both muted and hollow.
        assertEquals(setOf(DeviceLinkState.LIVE, DeviceLinkState.LIMITED), DeviceLinkState.entries.filter { it.isDelivering }.toSet())
        assertEquals(listOf(DeviceLinkState.NOT_PAIRED), DeviceLinkState.entries.filter { it.muted && it.hollow })
        assertEquals("settings/ha", systemRowRoute(SystemRowTarget.HA))
        // The battery chip shows the state of charge only when the first flag is true; null hides
        // it.
        assertEquals(42, ebikeBatteryChipSoc(true, 42))
        assertNull(ebikeBatteryChipSoc(false, 42))
    }

    @Test
    fun experimentalCountFollowsTheSnapshot() {
        // A fresh Prefs snapshot has no experimental feature on.
        val snapshot = Prefs(RuntimeEnvironment.getApplication()).snapshot()
        val features = ExperimentalFeatures.INSTANCE
        assertEquals(0, features.onCount(snapshot))
        // Turning on two flags counts two, and total stays 3.
        val two = snapshot.copy(precogEnabled = true, radarDropTrackFallbackEnabled = true)
        assertEquals(2 to 3, features.onCount(two) to features.total)
    }

    @Test
    fun bundleListsEveryFamilyCapsListingsAndMasksShared() {
        val families = HaFamily.entries
        // Only the first HA family gets a health entry. There are seven 12 KB capture logs and 55
        // journal lines, and both the journal lines and the crash text carry a MAC address, so
        // masking is checked in both places.
        val text = DiagnosticBundle.build(
            "now", "device", "p=1",
            mapOf(families[0] to HaHealth.Error("x", 0, HaFailure.AUTH)),
            (1..7).map { DiagnosticBundle.FileLine("c$it.log", 12) },
            (1..55).map { "line $it AA:BB:CC:DD:EE:FF" },
            listOf(DiagnosticBundle.FileLine("crash1.txt", 1)),
            "boom at AA:BB:CC:DD:EE:FF",
        )
        assertTrue("${families[0].name.lowercase()}: FAILED (AUTH)" in text)
        // Families without an entry in the map are still listed, as not published.
        families.drop(1).forEach { assertTrue("${it.name.lowercase()}: not published this session" in text) }
        // The header counts all seven logs on disk, but only the first three are listed, each as
        // its name, two spaces and its size in KB.
        assertTrue("--- Capture logs (7 on disk) ---\nc1.log  12KB\nc2.log  12KB\nc3.log  12KB\n--- Link journal (newest 40)" in text)
        assertTrue("line 40 " in text && "line 41 " !in text)
        assertTrue("--- Newest crash report ---\nboom at " in text)
        assertFalse("AA:BB:CC:DD:EE:FF" in text)
        // With nothing published the health section says so, and a null crash text leaves out the
        // crash section.
        val empty = DiagnosticBundle.build("now", "device", "p=1", emptyMap(), emptyList(), emptyList(), emptyList(), null)
        assertTrue("nothing published this session" in empty && "Newest crash" !in empty)
    }
}

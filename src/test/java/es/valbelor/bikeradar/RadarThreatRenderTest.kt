/*
 * The rules the overlay draws by: threat bands and levels, box span, width and alphas, the drawn
 * strip height, and which radar states count as the same drawing.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.RadarThreatRender.FIXED_SPEED_BANDS
import es.valbelor.bikeradar.RadarThreatRender.adaptiveSpeedBands
import es.valbelor.bikeradar.RadarThreatRender.boxAlphas
import es.valbelor.bikeradar.RadarThreatRender.boxSpanM
import es.valbelor.bikeradar.RadarThreatRender.boxWidthM
import es.valbelor.bikeradar.RadarThreatRender.drawnStripHeightPx
import es.valbelor.bikeradar.RadarThreatRender.fadesWithDistance
import es.valbelor.bikeradar.RadarThreatRender.threatLevelFor
import es.valbelor.bikeradar.ThreatLevel.DANGER
import es.valbelor.bikeradar.ThreatLevel.SAFE
import es.valbelor.bikeradar.ThreatLevel.WARNING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RadarThreatRenderTest {
    @Test
    fun threatComesFromClosingSpeedWhenReportedElseFromRangeThirds() {
        // With no value the fixed bands apply; 40 gives 35 and 70, and -20 gives 10 and 20, so a
        // negative input still yields positive bounds.
        assertEquals(FIXED_SPEED_BANDS, adaptiveSpeedBands(null))
        assertEquals(SpeedBands(35, 70), adaptiveSpeedBands(40))
        assertEquals(SpeedBands(10, 20), adaptiveSpeedBands(-20))
        // Closing 24.9, 25.2 and 50.4 km/h against 25/50: the band bounds are inclusive.
        val closing = listOf(-6.92f, -7f, -14f).map { threatLevelFor(Vehicle(1, 5, it), DataSource.V2, FIXED_SPEED_BANDS, 90) }
        assertEquals(listOf(SAFE, WARNING, DANGER), closing)
        // V1 ignores the -30 closing speed and splits the range of 90 into thirds: 30 and closer
        // is danger, 31 to 60 warning, beyond 60 safe.
        val byRange = listOf(61, 60, 31, 30).map { threatLevelFor(Vehicle(1, it, -30f), DataSource.V1, FIXED_SPEED_BANDS, 90) }
        assertEquals(listOf(SAFE, WARNING, WARNING, DANGER), byRange)
        // A range of 0 yields SAFE even for a vehicle at 1.
        assertEquals(SAFE, threatLevelFor(Vehicle(1, 1, 0f), DataSource.V1, FIXED_SPEED_BANDS, 0))
    }

    @Test
    fun boxesSpanTheirLengthFadeWithDistanceAndKeepSaneWidths() {
        // A box at 10 with a zero second argument spans 10 to 14; one at 1 with 5 starts at 0, not
        // below it.
        assertEquals(10f to 14f, boxSpanM(10f, 0f))
        assertEquals(0f to 3.5f, boxSpanM(1f, 5f))
        // A NaN width falls back to 1.75, and 9 is held down to 6.
        assertEquals(1.75f, boxWidthM(Float.NaN))
        assertEquals(6f, boxWidthM(9f))
        // For the same inputs, the true flag cuts each of the three alphas to roughly 30 percent
        // of the false values: 220 to 66, 255 to 76, 210 to 63.
        assertEquals(BoxAlphas(66, 76, 63), boxAlphas(80f, 60, true))
        assertEquals(BoxAlphas(220, 255, 210), boxAlphas(80f, 60, false))
        // A null preference defers to the source, so V2 fades and V1 does not; an explicit true
        // makes V1 fade as well.
        assertTrue(fadesWithDistance(null, DataSource.V2))
        assertFalse(fadesWithDistance(null, DataSource.V1))
        assertTrue(fadesWithDistance(true, DataSource.V1))
        // In both cases the result equals the smaller of the first and third arguments: 80 out of
        // 1000 and 80, and 100 out of 100 and 200.
        assertEquals(80f, drawnStripHeightPx(1000f, 5, 80f))
        assertEquals(100f, drawnStripHeightPx(100f, 100, 200f))
    }

    @Test
    fun statesDrawTheSameWhenOnlyHeardTimesDiffer() {
        // Only heardAtMs is ignored; a one-metre distance change or a new bike speed makes the
        // states draw differently.
        val a = RadarState(listOf(Vehicle(1, 20, -3f, heardAtMs = 1L)), 500L, DataSource.V1)
        assertTrue(overlayRenderEquivalent(a, a.copy(vehicles = listOf(a.vehicles[0].copy(heardAtMs = 9L)))))
        assertFalse(overlayRenderEquivalent(a, a.copy(vehicles = listOf(a.vehicles[0].copy(distanceM = 19)))))
        assertFalse(overlayRenderEquivalent(a, a.copy(bikeSpeedMs = 5f)))
    }
}

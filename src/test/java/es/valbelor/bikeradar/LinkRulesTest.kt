/*
 * The pure rules of the radar link: drop and reconnect cues, reconnect delays, battery probe
 * backoff, link status, the stored link probe record, CloseOnce and the hex codec. Robolectric
 * hosts it because kotlin.random.Random probes android.os.Build, which outside the sandbox fails
 * and leaves that class unusable for the Robolectric tests after it.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.RadarDropDecider.Decision
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    /**
     * Only heard, last, reconnect and count vary between calls. Decision's fields are read below
     * as whether to fire, the stamp kept and the cue count.
     */
    private fun decide(heard: Long? = 100, last: Long? = null, reconnect: Boolean = false, count: Int = 0) =
        RadarDropDecider.decide(true, heard, true, 10_000, 50, 5_000, last, reconnect, count)

    /**
     * With the fixed 10_000 and 5_000: a last cue at 6_000 is 4_000 back and stays quiet; one at
     * 5_000 is exactly 5_000 back and fires again, raising the count to 2. With count 3 and a
     * reconnect, no cue fires at all.
     */
    @Test
    fun dropCueFiresThenCoolsDownAndStopsAfterThreeReconnectCues() {
        assertEquals(Decision(true, 10_000, 1), decide())
        assertEquals(Decision(false, 6_000, 1), decide(last = 6_000, count = 1))
        assertEquals(Decision(true, 10_000, 2), decide(last = 5_000, count = 1))
        assertEquals(Decision(false, 1_000, 3), decide(last = 1_000, reconnect = true, count = 3))
        // Heard before the minimum: no cue, state kept.
        assertEquals(Decision(false, 1_000, 2), decide(heard = 10, last = 1_000, count = 2))
    }

    /**
     * With nothing heard, the stamp and count reset to null and 0. fireReconnect is set only when
     * an earlier drop cue had fired (count 2); with count 0 it stays false.
     */
    @Test
    fun nothingHeardResetsTheStreakAndCuesReconnectOnlyAfterADropCue() {
        assertEquals(Decision(false, null, 0, fireReconnect = true), decide(heard = null, last = 1_000, count = 2))
        assertEquals(Decision(false, null, 0, fireReconnect = false), decide(heard = null))
    }

    /**
     * forced lifts the null first argument but not true, and vetoed blocks a case that would
     * otherwise pass. isRidingActivity needs strictly more than the threshold. Track activity
     * counts only for V1 with the flag set.
     */
    @Test
    fun ridingAndActivityRules() = with(RadarDropDecider) {
        assertTrue(ridingConfirmed(false, 100, 1_000, true))
        assertFalse(ridingConfirmed(false, 1_000, 1_000, true))
        assertFalse(ridingConfirmed(null, 0, 1_000, true))
        assertTrue(ridingConfirmed(null, 0, 1_000, false, forced = true))
        assertFalse(ridingConfirmed(true, 0, 1_000, true, forced = true))
        assertFalse(ridingConfirmed(false, 0, 1_000, true, vetoed = true))
        assertFalse(isRidingActivity(null, 1f))
        assertFalse(isRidingActivity(1f, 1f))
        assertTrue(isRidingActivity(1.1f, 1f))
        assertTrue(isTrackActivity(DataSource.V1, true))
        assertFalse(isTrackActivity(DataSource.V1, false))
        assertFalse(isTrackActivity(DataSource.V2, true))
        assertFalse(isTrackActivity(DataSource.NONE, true))
        assertTrue(trackActivityFreshAtDrop(1_000, 500, 501, false))
        assertFalse(trackActivityFreshAtDrop(1_000, 500, 500, false))
        assertFalse(trackActivityFreshAtDrop(1_000, 900, 500, true))
        assertFalse(activityFreshAtDrop(1_000, null, 500))
    }

    /**
     * A streamed link takes the fixed 1_500 ms. Otherwise the delay is jittered, and the same
     * Random(1) seed on both sides makes them draw the same numbers. grow raises 1_000 to 2_000,
     * and a delay already at the cap stays there.
     */
    @Test
    fun reconnectDelays() {
        assertEquals(1_500, ReconnectLoopPlanner.nextDelayMs(9_000, true, Random(1)))
        assertEquals(jittered(9_000, Random(1)), ReconnectLoopPlanner.nextDelayMs(9_000, false, Random(1)))
        val cap = reconnectBackoffCap(2_000, 8, 0, 0)
        assertEquals(2_000, ReconnectLoopPlanner.grow(1_000, 2_000, 8, 0, 0))
        assertEquals(cap, ReconnectLoopPlanner.grow(cap, 2_000, 8, 0, 0))
    }

    /**
     * The interval is the minimum doubled per failure, then capped. 1_000 after 2 failures is
     * 4_000; 3_000 after 5 failures would be 96_000 and caps to 7_000; a 9_000 minimum above the
     * 3_000 cap gives 3_000. With 2 failures and a last probe at 1_000, 4_999 is 3_999 later and
     * too soon, while 5_000 is exactly 4_000 and probes.
     */
    @Test
    fun batteryProbeIntervalDoublesPerFailureUpToTheCap() {
        val b = BatteryProbeBackoff.INSTANCE
        assertEquals(1_000, b.minIntervalMs(0, 1_000, 8_000))
        assertEquals(4_000, b.minIntervalMs(2, 1_000, 8_000))
        assertEquals(7_000, b.minIntervalMs(5, 3_000, 7_000))
        assertEquals(3_000, b.minIntervalMs(1, 9_000, 3_000))
        assertTrue(b.shouldProbe(false, 0, 0L, 9, 1_000, 8_000))
        assertTrue(b.shouldProbe(true, 0, null, 9, 1_000, 8_000))
        assertFalse(b.shouldProbe(true, 4_999, 1_000L, 2, 1_000, 8_000))
        assertTrue(b.shouldProbe(true, 5_000, 1_000L, 2, 1_000, 8_000))
    }

    /**
     * After a close at 10_000, the link counts as connecting through 14_999 but not at 15_000. A
     * ride may end once 60_000 ms have passed since going off, here at 61_000 and not at 60_999,
     * and only with some connected time, no bike lock and an off stamp set.
     */
    @Test
    fun linkStatus() {
        val s = RadarLinkStatus.INSTANCE
        assertTrue(s.isConnecting(RadarLinkState(radarGattActive = true), 0))
        assertTrue(s.isConnecting(RadarLinkState(radarLinkClosedAtMs = 10_000), 14_999))
        assertFalse(s.isConnecting(RadarLinkState(radarLinkClosedAtMs = 10_000), 15_000))
        assertFalse(s.isConnecting(RadarLinkState(), 0))
        val off = RadarLinkState(radarOffSinceMs = 1_000, sessionRadarConnectedMs = 1)
        assertTrue(s.canEndRide(off, 61_000, 60_000))
        assertFalse(s.canEndRide(off, 60_999, 60_000))
        assertFalse(s.canEndRide(off.copy(sessionRadarConnectedMs = 0), 61_000, 60_000))
        assertFalse(s.canEndRide(off.copy(bikeLocked = true), 61_000, 60_000))
        assertFalse(s.canEndRide(off.copy(radarOffSinceMs = null), 61_000, 60_000))
    }

    /**
     * A body that returns keeps its first-seen stamp: A goes back to 1_000 at clock 9_000 rather
     * than taking 9_000. Re-recording the current body writes nothing, so the B write and the A
     * write make exactly 2 writes.
     */
    @Test
    fun probeRecordSurvivesARestartAndStoresOnlyChanges() {
        var stored: String? = LinkProbe.render(1_000, "A")
        var clock = 5_000L
        var writes = 0
        val r = LinkProbeRecorder({ stored }, { stored = it; writes++ }, { clock })
        r.record("A")
        assertEquals(0, writes)
        r.record("B")
        assertEquals(LinkProbe(5_000, "B"), LinkProbe.parse(stored))
        clock = 9_000
        r.record("A")
        assertEquals(LinkProbe(1_000, "A"), LinkProbe.parse(stored))
        r.record("A")
        assertEquals(2, writes)
    }

    /**
     * The unreadable record is loaded once even across record and seed, and it is replaced with
     * stamp 7. In the bounded recorder the counter stamps b0 to b16 with 0 to 16, so b2 keeps 2
     * while the evicted b0 is stamped afresh with 17.
     */
    @Test
    fun unreadableRecordIsReadOnceAndStampsAreBounded() {
        var loads = 0
        var stored: String? = null
        val r = LinkProbeRecorder({ loads++; "not a record" }, { stored = it }, { 7L })
        r.record("A")
        r.seed()
        assertEquals(1, loads)
        assertEquals(LinkProbe(7, "A"), LinkProbe.parse(stored))
        var t = 0L
        val bounded = LinkProbeRecorder({ null }, {}, { t++ })
        for (i in 0..16) bounded.firstSeenMs("b$i")
        // The 17th body evicted the oldest, which comes back with a new stamp.
        assertEquals(2, bounded.firstSeenMs("b2"))
        assertEquals(17, bounded.firstSeenMs("b0"))
    }

    /**
     * On early, attaching b displaces a, which is never closed, and a second close does nothing.
     * On late, close comes first, so the later attach of c closes c at once.
     */
    @Test
    fun closeOnceClosesTheHeldTargetOnceInEitherOrder() {
        val closed = mutableListOf<Any?>()
        val early = CloseOnce { t: Any? -> closed.add(t) }
        early.attach("a")
        early.attach("b")
        early.close()
        early.close()
        val late = CloseOnce { t: Any? -> closed.add(t) }
        late.close()
        late.attach("c")
        assertEquals(listOf<Any?>("b", "c"), closed)
    }

    @Test
    fun hexRoundTripsAndRejectsOddLength() {
        // Upper-case input is accepted and toHex writes lower case. An odd count of digits throws.
        assertArrayEquals(byteArrayOf(0x0f, 0xa5.toByte()), hexToBytes("0FA5"))
        assertEquals("0fa5", hexToBytes("0FA5").toHex())
        assertThrows(IllegalArgumentException::class.java) { hexToBytes("abc") }
    }
}

/*
 * Turns raw V1 radar notification frames into a map of tracked vehicles keyed by a 7-bit id, and
 * emits a sorted RadarState whenever that map changes. feed is the single entry point: it
 * classifies each frame, counts it in the session tallies, and either ingests threat records or
 * only prunes stale tracks. Every path prunes using one clock read per frame, so tracks expire
 * even when only heartbeats arrive. reset clears both the tracks and the tallies for a new
 * session.
 */
package es.valbelor.bikeradar

/**
 * Accumulates V1 radar notification frames into tracked vehicles. A track
 * is dropped once it hasn't been refreshed for [staleMs].
 */
class RadarV1Decoder(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val staleMs: Long = 2_000
) {
    companion object {
        // Low nibble of the first byte marking a threat packet.
        private const val FRAME_BIT_THREAT = 0x2
        // Record ids that carry no vehicle.
        private const val THREAT_ID_SENTINEL = 0x00
        private const val THREAT_ID_RESERVED = 0xFD
    }

    // Per-session packet tallies, reported by sessionTally.
    private var heartbeats = 0
    private var threatPackets = 0
    private var recordsAccepted = 0
    private var unparsedPackets = 0

    // The counters cover everything since construction or the last reset; the frame count comes
    // from the caller because feed does not count frames.
    fun sessionTally(frames: Int): String =
        "frames=$frames hb=$heartbeats threat=$threatPackets rec=$recordsAccepted unparsed=$unparsedPackets"

    private data class Track(val vehicle: Vehicle, val lastSeen: Long)

    // Keys are byte0 masked to 7 bits, so there are at most 128 tracks, and a record with the same
    // id replaces the earlier one.
    private val tracks = HashMap<Int, Track>()

    /**
     * Feed a raw V1 notification frame. Returns a fresh snapshot when tracks
     * were added, refreshed or pruned as stale, null otherwise.
     */
    fun feed(packet: ByteArray): RadarState? {
        /**
         * This one timestamp drives pruning, each record's lastSeen and the snapshot time, so all
         * of them agree within a frame.
         */
        val now = nowMs()
        val changed = when {
            packet.size == 1 -> {
                heartbeats++
                pruneStale(now)
            }
            // This 6-byte frame only prunes and is not counted in any tally.
            packet.size == 6 && (packet[0].toInt() and 0xff) == 0x06 -> pruneStale(now)
            isThreatPacket(packet) -> {
                threatPackets++
                ingestThreat(packet, now)
            }
            else -> {
                unparsedPackets++
                pruneStale(now)
            }
        }
        /**
         * A frame that merely refreshes an existing track still counts as a change, so a steady
         * stream of threat frames yields a snapshot every time.
         */
        return if (changed) snapshot(now) else null
    }

    /**
     * A threat packet leads with low nibble 0x2 and has length 1 + 3n for n >= 1.
     */
    private fun isThreatPacket(packet: ByteArray): Boolean {
        val primary = (packet.getOrElse(0) { 0 }.toInt() and 0xff) and 0x0f
        // Example: a 7-byte frame starting 0x12 has low nibble 2 and (7-1)%3 == 0, so it is a
        // threat frame with two 3-byte slots.
        return packet.size >= 4 && (packet.size - 1) % 3 == 0 && primary == FRAME_BIT_THREAT
    }

    // Does not prune, so until the next feed it can still include tracks older than staleMs.
    fun currentState(): RadarState = snapshot(nowMs())

    // Returns whether the tracks changed: stale ones pruned or any record accepted.
    private fun ingestThreat(packet: ByteArray, now: Long): Boolean {
        // Pruning happens first so stale tracks disappear even when every slot in this frame is
        // rejected.
        var changed = pruneStale(now)
        // Drops the header byte and splits the rest into 3-byte slots; the size check guards
        // against a short trailing chunk.
        packet.drop(1).chunked(3).forEach { slot ->
            if (slot.size < 3) return@forEach
            val byte0 = slot[0].toInt() and 0xff
            val byte1 = slot[1].toInt() and 0xff
            if (byte0 == THREAT_ID_SENTINEL || byte0 == THREAT_ID_RESERVED) return@forEach
            // The id byte must have its high bit set.
            if (byte0 < 0x80) return@forEach
            // A second byte of 0xFF drops the slot even when the id is valid.
            if (byte1 == 0xFF) return@forEach
            // Example: byte0 0x85 passes the high-bit check and gives id 5.
            val rawId = byte0 and 0x7f
            // A refreshed track keeps the size it already had; a new id starts as CAR.
            val size = tracks[rawId]?.vehicle?.size ?: VehicleSize.CAR
            tracks[rawId] = Track(
                vehicle = Vehicle(rawId, byte1, 0.0f, size, lateralUnknown = true, heardAtMs = now),
                lastSeen = now,
            )
            recordsAccepted++
            changed = true
        }
        return changed
    }

    // Drops tracks not refreshed within staleMs; returns whether any were removed.
    private fun pruneStale(now: Long): Boolean {
        val before = tracks.size
        // Expiry is strict: with staleMs 2000, a track last seen at 1000 survives at 3000 and is
        // dropped at 3001.
        tracks.values.removeAll { now - it.lastSeen > staleMs }
        return tracks.size != before
    }

    fun snapshot(nowMs: Long): RadarState {
        // Vehicles are ordered by ascending distanceM, and the caller's nowMs becomes the state's
        // timestamp.
        val vehicles = tracks.values.map { it.vehicle }.sortedBy { it.distanceM }
        return RadarState(vehicles, nowMs, DataSource.V1)
    }

    fun reset() {
        tracks.clear()
        heartbeats = 0
        recordsAccepted = 0
        unparsedPackets = 0
        threatPackets = 0
    }
}

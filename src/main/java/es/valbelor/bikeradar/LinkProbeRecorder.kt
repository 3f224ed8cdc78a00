/*
 * Records link probe bodies and persists each new one together with the moment it was first seen.
 * record() first calls seed(), which reads the stored record once to fill the first-seen map and
 * lastBody. It then skips a body equal to lastBody, and otherwise renders and stores the body with
 * its stamp from firstSeenMs(). seed() and firstSeenMs() share one lock, while lastBody is
 * volatile and read outside that lock.
 */
package es.valbelor.bikeradar

/**
 * Persists the latest link probe body, stamped with the moment it was first
 * seen, so the record survives a process restart.
 *
 * The stored copy is read back once per process and re-seeds both the
 * first-seen stamp and the last body, so an unchanged body after a restart
 * is neither stored again nor re-stamped.
 */
class LinkProbeRecorder(
    private val load: () -> String?,
    private val store: (String) -> Unit,
    private val wallClock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()

    /** All access under [lock]; holds at most [stableBodyCap] bodies. */
    private val firstSeen = LinkedHashMap<String, Long>()
    /**
     * Set before the stored record is parsed, so a missing or unparsable record is not looked up
     * again in this process.
     */
    private var seeded = false

    /** The body most recently recorded or restored from storage. */
    @Volatile
    private var lastBody: String? = null

    /** Record the latest body; persist only on change. */
    fun record(body: String) {
        // Seeding must come first so that a body restored from storage is what the new body is
        // compared against before anything is stored.
        seed()
        if (body == lastBody) return
        lastBody = body
        store(LinkProbe.render(firstSeenMs(body), body))
    }

    /** Load the persisted record once per process. */
    fun seed() {
        synchronized(lock) {
            if (seeded) return
            seeded = true
            LinkProbe.parse(load())?.let { warm ->
                firstSeen[warm.body] = warm.sinceMs
                lastBody = warm.body
            }
        }
    }

    /**
     * The wall-clock moment [body] was first observed, or restored from
     * storage. Bounded, so a flow that churns bodies cannot grow the map
     * without limit: the oldest entry is dropped first.
     */
    fun firstSeenMs(body: String): Long = synchronized(lock) {
        // The synchronized block is inline, so this return leaves firstSeenMs with the kept stamp.
        firstSeen[body]?.let { return it }
        // LinkedHashMap keeps insertion order, so the first key is the oldest stamp: with 16
        // bodies held, a 17th evicts the earliest one.
        if (firstSeen.size >= stableBodyCap) firstSeen.remove(firstSeen.keys.first())
        wallClock().also { firstSeen[body] = it }
    }

    internal companion object {
        /** Most bodies whose first-seen stamp is kept at once. */
        private const val stableBodyCap = 16
    }
}

/*
 * Pure functions that decide whether to cue a radar drop. decide returns the next lastCueMs and
 * cueCount inside Decision, and the caller must pass them back on its next call. The helpers turn
 * speed, track state and timestamps into riding and activity booleans.
 */
package es.valbelor.bikeradar

/**
 * Pure decisions about whether a radar drop should be cued.
 */
object RadarDropDecider {

    data class Decision(val fire: Boolean, val lastCueMs: Long?, val cueCount: Int = 0, val fireReconnect: Boolean = false)

    fun decide(
        connected: Boolean,
        heardAtMs: Long?,
        ridingActive: Boolean,
        nowMs: Long,
        minHeardMs: Long,
        cooldownMs: Long,
        lastCueMs: Long?,
        reconnect: Boolean,
        cueCount: Int,
    ): Decision {
        /**
         * While reconnect is set, a streak fires at most three cues; after that, control falls
         * through to the branch below.
         */
        if (connected && heardAtMs != null && heardAtMs >= minHeardMs && ridingActive &&
            !(reconnect && cueCount >= 3)
        ) {
            // Within the cooldown nothing fires and the state carries over. For example, a last
            // cue at 10000, now 14000 and a cooldown of 5000 give no cue.
            if (lastCueMs != null && nowMs - lastCueMs < cooldownMs) return Decision(false, lastCueMs, cueCount)
            return Decision(true, nowMs, cueCount + 1)
        }
        // Nothing heard: the streak is reset, and a reconnect is cued if a drop had been cued.
        val fresh = heardAtMs == null
        /**
         * When something was heard but another condition failed, lastCueMs and cueCount are kept
         * unchanged.
         */
        return Decision(false, if (fresh) null else lastCueMs, if (fresh) 0 else cueCount, fireReconnect = fresh && lastCueMs != null)
    }

    /**
     * True when [forced], or when [verdict] is false, [sinceMs] is under [windowMs] and
     * [recent] holds; never when [verdict] is true or [vetoed].
     */
    fun ridingConfirmed(
        verdict: Boolean?,
        sinceMs: Long,
        windowMs: Long,
        recent: Boolean,
        forced: Boolean = false,
        vetoed: Boolean = false,
    ): Boolean = !vetoed && verdict != true && (verdict == false && sinceMs < windowMs && recent || forced)

    /**
     * Whether the given speed is above the riding threshold.
     */
    fun isRidingActivity(speedMs: Float?, minSpeedMs: Float): Boolean = speedMs != null && speedMs > minSpeedMs

    /**
     * Whether an active track counts as activity: only from a source that doesn't report
     * rider speed itself.
     */
    fun isTrackActivity(source: DataSource, trackActive: Boolean): Boolean = trackActive && source != DataSource.NONE && !source.hasRiderSpeed

    /**
     * Like [activityFreshAtDrop], but never for a source with rider speed.
     */
    fun trackActivityFreshAtDrop(nowMs: Long, lastTrackMs: Long?, graceMs: Long, hasRiderSpeed: Boolean): Boolean = !hasRiderSpeed && activityFreshAtDrop(nowMs, lastTrackMs, graceMs)

    /**
     * Whether activity was seen within [graceMs] before [nowMs].
     */
    fun activityFreshAtDrop(nowMs: Long, lastTrackMs: Long?, graceMs: Long): Boolean = lastTrackMs != null && nowMs - lastTrackMs < graceMs
}

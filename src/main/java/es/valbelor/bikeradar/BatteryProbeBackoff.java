/*
 * Throttles repeated attempts with exponential backoff. shouldProbe lets every call through when
 * backoff is off. Otherwise shouldAttempt allows an attempt only once the time since the last one
 * reaches minIntervalMs for the current failure count.
 */
package es.valbelor.bikeradar;

import kotlin.ranges.RangesKt;

public final class BatteryProbeBackoff {
    public static final BatteryProbeBackoff INSTANCE = new BatteryProbeBackoff();

    // Doubles the base interval once per failure, capped at the maximum
    public final long minIntervalMs(int failures, long baseMs, long maxMs) {
        // A base above the maximum is clamped first. With base 1000, max 8000 and 5 failures, the
        // loop doubles to 2000, 4000 and 8000, then stops at the cap; zero or negative failures
        // return the base.
        long intervalMs = RangesKt.coerceAtMost(baseMs, maxMs);
        while (failures > 0 && intervalMs < maxMs) {
            intervalMs = RangesKt.coerceAtMost(intervalMs << 1, maxMs);
            failures--;
        }
        return intervalMs;
    }

    public final boolean shouldProbe(boolean backoffEnabled, long nowMs, Long lastAttemptMs, int failures, long baseMs, long maxMs) {
        if (!backoffEnabled) {
            return true;
        }
        return shouldAttempt(nowMs, lastAttemptMs, failures, baseMs, maxMs);
    }

    public final boolean shouldAttempt(long nowMs, Long lastAttemptMs, int failures, long baseMs, long maxMs) {
        // With no previous attempt, one is always allowed.
        return lastAttemptMs == null || nowMs - lastAttemptMs.longValue() >= minIntervalMs(failures, baseMs, maxMs);
    }
}

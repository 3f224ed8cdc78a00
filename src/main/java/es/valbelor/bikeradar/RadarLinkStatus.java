/*
 * Derives link status from a RadarLinkState snapshot and a clock value supplied by the caller.
 */
package es.valbelor.bikeradar;

import java.util.Objects;

public final class RadarLinkStatus {
    public static final RadarLinkStatus INSTANCE = new RadarLinkStatus();

    public final boolean isConnecting(RadarLinkState radarLinkState, long nowMs) {
        Objects.requireNonNull(radarLinkState);
        Long radarLinkClosedAtMs = radarLinkState.getRadarLinkClosedAtMs();
        // Reports connecting while GATT is active or for 5000 ms after the link closed: closed at
        // 10000, now 14999 is connecting, but 15000 is not.
        return radarLinkState.getRadarGattActive() || (radarLinkClosedAtMs != null && nowMs - radarLinkClosedAtMs.longValue() < 5000);
    }

    public final boolean canEndRide(RadarLinkState radarLinkState, long nowMs, long offThresholdMs) {
        Objects.requireNonNull(radarLinkState);
        Long radarOffSinceMs = radarLinkState.getRadarOffSinceMs();
        if (radarOffSinceMs != null) {
            long offSinceMs = radarOffSinceMs.longValue();
            // A null off-since time never ends the ride. Otherwise the session needs some radar
            // connection time, the radar must have been off for at least the threshold, and the
            // ride must not be parked.
            if (radarLinkState.getSessionRadarConnectedMs() > 0 && nowMs - offSinceMs >= offThresholdMs && !radarLinkState.getParked()) {
                return true;
            }
        }
        return false;
    }
}

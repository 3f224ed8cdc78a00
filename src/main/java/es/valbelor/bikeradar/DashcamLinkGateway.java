/*
 * Receives dashcam link events; the heard and switched-off events carry a string.
 */
package es.valbelor.bikeradar;

public interface DashcamLinkGateway {
    void markDashcamHeard(String mac);

    void markDashcamLinkDown();

    void markDashcamLinkGone();

    void markDashcamSwitchedOff(String mac);
}

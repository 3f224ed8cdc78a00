/*
 * Two radar states match when their vehicles are equal in order, once b's vehicle is copied with
 * a's heardAtMs, and their scenario time, bike speed and source are also equal.
 */
package es.valbelor.bikeradar

/**
 * Whether two states draw the same overlay: equal apart from when each vehicle was last heard.
 */
fun overlayRenderEquivalent(a: RadarState, b: RadarState): Boolean {
    if (a.vehicles.size != b.vehicles.size) return false
    for (i in a.vehicles.indices) {
        if (a.vehicles[i] != b.vehicles[i].copy(heardAtMs = a.vehicles[i].heardAtMs)) return false
    }
    return (a.scenarioTimeMs == b.scenarioTimeMs && a.bikeSpeedMs == b.bikeSpeedMs && a.source == b.source)
}

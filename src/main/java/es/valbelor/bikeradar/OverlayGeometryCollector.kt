/*
 * Reapplies overlay placement on every preference snapshot. The strip layout depends on both the
 * side flag and the narrow flag, while the reconnect banner follows only the side.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot
import kotlinx.coroutines.flow.FlowCollector

// FlowCollector<PrefsSnapshot> for overlay geometry updates
class OverlayGeometryCollector(private val service: BikeRadarService) : FlowCollector<PrefsSnapshot> {
    override suspend fun emit(p: PrefsSnapshot) {
        service.overlayHost.setLayout(OverlayGeometry.stripLayout(p.overlayOnLeft, p.overlayNarrow))
        // Banner geometry ignores overlayNarrow, so toggling only the width reshapes the strip and
        // leaves the banner where it is.
        service.reconnectHost.setGeometry(OverlayGeometry.banner(p.overlayOnLeft))
    }
}

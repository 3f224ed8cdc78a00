/*
 * Exposes only the alert volume from a flow of preference snapshots. Nothing runs until collect is
 * called.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Private class extending Flow<Int> - wraps upstream with .map { it.alertVolume }
class AlertVolumeFlow(private val upstream: Flow<PrefsSnapshot>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect starts its own collection of the upstream, and each snapshot is routed
        // through the volume-extracting collector.
        upstream.collect(AlertVolumeMapCollector(collector))
    }
}

/*
 * Turns each value from the eBike-data switch into a start or stop of the service's eBike reader.
 * On a stop, all teardown waits until the old reader job has finished.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to the eBike-data switch: starts the eBike status reader when
 * it turns on, and stops it when it turns off. Once the reader has fully
 * stopped, resets [EBikeStateBus], forgets the snapshot coordinator's
 * state, and writes an "ebike data switched off" marker into both the
 * link journal and the runtime log.
 */
internal class EbikeSwitchCollector(
    private val service: BikeRadarService,
) : FlowCollector<Boolean> {
    override suspend fun emit(on: Boolean) {
        if (on) {
            service.maybeStartEBikeReader()
        } else {
            // Wait for the previous reader job to finish before checking
            // whether a reader is still attached.
            val past = service.stopEBikeReader()
            past?.join()
            // If a new reader attached while the join was suspended, the reset and forget steps
            // are skipped so the live reader keeps its state.
            if (service.ebikeStatusReader == null) {
                // The marker is written only if a reader was actually stopped or a snapshot was
                // ever seen, so off values with no prior eBike activity log nothing.
                if (past != null || service.ebikeSnapshotCoordinator.hasEverSeenSnapshot()) {
                    service.linkJournal.log("ebike data switched off")
                    service.clog("# ebike data switched off")
                }
                EBikeStateBus.reset()
                service.ebikeSnapshotCoordinator.forget()
            }
        }
    }
}

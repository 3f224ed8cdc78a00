/*
 * A suspending block that runs kickstartFromCache on the service and ignores the CoroutineScope it
 * receives, so the call runs in whichever coroutine invokes it.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.CoroutineScope

// Coroutine block that calls [BikeRadarService.kickstartFromCache].
class KickstartFromCacheBlock(private val service: BikeRadarService) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNUSED_PARAMETER") override suspend fun invoke(scope: CoroutineScope) {
        service.kickstartFromCache()
    }
}

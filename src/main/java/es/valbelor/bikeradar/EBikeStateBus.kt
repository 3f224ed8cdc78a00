/*
 * The latest eBike status snapshot, published as the eBike reader hears it; null before any and
 * after a reset (when the eBike data switch turns off).
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EBikeStateBus {
    private val current = MutableStateFlow<LiveDataSnapshot?>(null)
    val state: StateFlow<LiveDataSnapshot?> = current.asStateFlow()

    fun publish(snapshot: LiveDataSnapshot) {
        current.value = snapshot
    }

    fun reset() {
        current.value = null
    }
}

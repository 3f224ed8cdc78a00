/*
 * The radar picture at one moment: the tracked vehicles, the time they stand for, where they came
 * from and the rider's speed when the source reports it. RadarStateBus carries the latest one;
 * radarStreamIsLive tells whether it is recent enough to mean a radar is streaming.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class RadarState(
    val vehicles: List<Vehicle> = emptyList(),
    val scenarioTimeMs: Long = 0L,
    val source: DataSource = DataSource.NONE,
    val bikeSpeedMs: Float? = null,
)

/** The latest radar state, published by the radar link; starts empty with no source. */
object RadarStateBus {
    private val current = MutableStateFlow(RadarState())
    val state: StateFlow<RadarState> = current.asStateFlow()

    fun publish(s: RadarState) {
        current.value = s
    }
}

/** A state older than this no longer counts as a live stream. */
private const val LIVE_WINDOW_MS = 5_000L

/** Whether [state] comes from a radar source and is at most [LIVE_WINDOW_MS] old at [nowMs]. */
fun radarStreamIsLive(state: RadarState, nowMs: Long): Boolean =
    state.source != DataSource.NONE && nowMs - state.scenarioTimeMs <= LIVE_WINDOW_MS

/*
 * Sets rideStored to true once and then returns, ending the coroutine. A state that is already
 * true on entry skips the disk read entirely.
 */
package es.valbelor.bikeradar.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls the ride history every 5 s until a stored ride is found, then stops.
 * The check runs on the IO dispatcher.
 */
internal suspend fun watchRideStored(ctx: Context, rideStored: MutableState<Boolean>) {
    while (!rideStored.value) {
        rideStored.value = withContext(Dispatchers.IO) { isRideStored(ctx) }
        if (!rideStored.value) {
            delay(5000L)
        }
    }
}

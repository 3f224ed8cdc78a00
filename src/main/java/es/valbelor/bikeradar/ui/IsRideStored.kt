package es.valbelor.bikeradar.ui

import android.content.Context
import es.valbelor.bikeradar.RideHistoryStore

/** True once the ride history holds at least one ride. Reads from disk. */
internal fun isRideStored(ctx: Context): Boolean =
    RideHistoryStore { ctx.getExternalFilesDir(null) }.readAll().isNotEmpty()

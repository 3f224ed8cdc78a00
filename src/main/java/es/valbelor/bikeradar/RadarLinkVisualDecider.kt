/*
 * Decides what the reconnect banner shows for the radar link: nothing while it is live, the
 * reconnecting variant while a drop is fresh, the long-offline variant once the radar has been
 * away for longer than the rider's long-offline threshold.
 */
package es.valbelor.bikeradar

object RadarLinkVisualDecider {

    enum class LinkVisual { LIVE, RECONNECTING, RECONNECTING_LONG }

    fun decide(linkUp: Boolean, offSinceMs: Long?, nowMs: Long, longOfflineMs: Long): LinkVisual = when {
        linkUp || offSinceMs == null -> LinkVisual.LIVE
        nowMs - offSinceMs >= longOfflineMs -> LinkVisual.RECONNECTING_LONG
        else -> LinkVisual.RECONNECTING
    }
}

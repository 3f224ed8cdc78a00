/*
 * Hands light requests from other apps to the live radar link. The link's setup installs the
 * handler while a radar is linked; request answers null when none is installed (no radar link),
 * otherwise whether the handler's write landed.
 */
package es.valbelor.bikeradar.ipc

import es.valbelor.bikeradar.RadarLightMode

object RadarControlBridge {
    @Volatile
    private var handler: ((RadarLightMode) -> Boolean)? = null

    fun install(handler: (RadarLightMode) -> Boolean) {
        this.handler = handler
    }

    fun uninstall() {
        handler = null
    }

    fun request(mode: RadarLightMode): Boolean? = handler?.invoke(mode)
}

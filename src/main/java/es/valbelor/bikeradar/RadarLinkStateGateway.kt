package es.valbelor.bikeradar

/**
 * Access to the coordinator's radar link state: the link-fact setters and the
 * [RadarLinkState] snapshot.
 */
interface RadarLinkStateGateway {
    /** Snapshot of the current link state. */
    fun snapshot(): RadarLinkState

    /** Radar link closed. */
    fun markDisconnected(loss: LinkLoss? = null)

    /** Radar link opened. */
    fun markConnected(): Boolean

    /** Records a link open for the given device address. */
    fun markLinkOpen(mac: String)
}

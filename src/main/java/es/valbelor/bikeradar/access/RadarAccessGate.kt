/*
 * The runtime check behind the radar access service: whether a calling uid may read the radar or
 * set its light. StoredRadarAccessGate is the implementation over the grant store.
 */
package es.valbelor.bikeradar.access

interface RadarAccessGate {
    fun canRead(uid: Int): Boolean
    fun canControl(uid: Int): Boolean
}

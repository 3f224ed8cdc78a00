/*
 * One status notification from the rider's eBike: which device and characteristic sent it, its
 * raw bytes and when it arrived (wall clock).
 */
package es.valbelor.bikeradar

import java.util.UUID

class LiveDataSnapshot(val mac: String, val characteristic: UUID, val value: ByteArray, val atMs: Long)

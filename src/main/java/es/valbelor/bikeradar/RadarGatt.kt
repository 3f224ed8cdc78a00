/*
 * The radar's GATT layout as this app knows it, in one place: the radar service, its V1 threat
 * stream, its V2 stream and the 0x12 probe stream (notify), and its light (write). The standard
 * client configuration descriptor turns notifications on.
 */
package es.valbelor.bikeradar

import java.util.UUID

object RadarGatt {
    private fun uuid(short: Int): UUID = UUID.fromString("%08x-5b1e-4d0e-9a2c-8e1f0b7a5d10".format(0xb1ce0000.toInt() or short))

    val SERVICE: UUID = uuid(0x00)
    val V1: UUID = uuid(0x01)
    val V2: UUID = uuid(0x11)
    val PROBE12: UUID = uuid(0x12)
    val LIGHT: UUID = uuid(0x20)
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

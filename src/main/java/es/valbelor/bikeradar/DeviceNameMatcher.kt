/*
 * Sorts bonded Bluetooth devices by the name they advertise. Names are compared in lower case with
 * everything but letters and digits dropped, so "e-Bike 7" and "EBIKE7" read alike. A null name
 * matches nothing.
 */
package es.valbelor.bikeradar

object DeviceNameMatcher {

    private fun key(name: String?): String =
        name.orEmpty().lowercase().filter { it.isLetterOrDigit() }

    /** A radar, with or without a camera: the name holds "radar". */
    fun isRadarName(name: String?): Boolean = "radar" in key(name)

    /** A camera that is no radar, such as a forward dashcam: "cam" without "radar". */
    fun isFrontCamera(name: String?): Boolean = key(name).let { "cam" in it && "radar" !in it }

    /** An e-bike drive unit: the name holds "ebike". */
    fun isEBikeName(name: String?): Boolean = "ebike" in key(name)

    /** A radar name that names nothing else, so no camera. */
    fun isUnambiguousRadar(name: String?): Boolean = key(name).let { "radar" in it && "cam" !in it }
}

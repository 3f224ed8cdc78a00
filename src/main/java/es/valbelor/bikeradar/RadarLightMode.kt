/*
 * The radar tail light's modes. code is the byte written to the radar's light characteristic.
 */
package es.valbelor.bikeradar

enum class RadarLightMode(val code: Int) {
    OFF(0),
    SOLID(1),
    NIGHT_FLASH(2),
    DAY_FLASH(3),
}

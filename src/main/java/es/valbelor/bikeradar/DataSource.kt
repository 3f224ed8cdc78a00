/*
 * Where the current radar state comes from: nothing yet, the V1 stream (distance only) or the V2
 * stream, which also reports rider and closing speed.
 */
package es.valbelor.bikeradar

enum class DataSource(val hasRiderSpeed: Boolean, val hasClosingSpeed: Boolean) {
    NONE(false, false),
    V1(false, false),
    V2(true, true),
}

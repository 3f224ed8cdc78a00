/*
 * The screen edge the overlay strip is docked to.
 */
package es.valbelor.bikeradar

enum class OverlayEdge { LEFT, RIGHT }

/*
 * Size class of a tracked vehicle. Every new track starts as CAR.
 */
package es.valbelor.bikeradar

enum class VehicleSize { CAR }

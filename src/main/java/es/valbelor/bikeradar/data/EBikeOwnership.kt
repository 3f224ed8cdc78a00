/*
 * Whether the rider has an eBike: UNKNOWN until known otherwise; the eBike rows of the settings
 * show unless it is NO.
 */
package es.valbelor.bikeradar.data

enum class EBikeOwnership { UNKNOWN, NO }

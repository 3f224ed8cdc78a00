/*
 * Which alarm owns a walk-away alert: walking away from the bike with its devices on, or leaving
 * the radar switched on.
 */
package es.valbelor.bikeradar

enum class WalkAwayAlarmKind { WALK_AWAY, RADAR_LEFT_ON }

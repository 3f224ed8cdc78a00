/*
 * The rider's wish to use Home Assistant: YES once a connection test has passed (Prefs.haIntent
 * stays null before).
 */
package es.valbelor.bikeradar.data

enum class HaIntent { YES }

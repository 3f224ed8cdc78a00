/*
 * The permission group the service is missing, as Permissions.missingForService reports it.
 */
package es.valbelor.bikeradar

enum class MissingPermission { NEARBY_DEVICES, NOTIFICATIONS }

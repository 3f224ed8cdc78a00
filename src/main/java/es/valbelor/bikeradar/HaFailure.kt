/*
 * The ways a Home Assistant request can fail, as the settings screen tells them apart: a refused or
 * malformed URL, the ping (host, TLS, token, not Home Assistant, server error) and the MQTT step.
 */
package es.valbelor.bikeradar

enum class HaFailure {
    URL_INVALID,
    INSECURE_REFUSED,
    HOST_UNREACHABLE,
    TLS,
    AUTH,
    NOT_HOME_ASSISTANT,
    SERVER_ERROR,
    MQTT_MISSING,
    MQTT_AUTH,
    MQTT_FAILED,
    UNKNOWN,
}

package es.valbelor.bikeradar

/**
 * Outcome of a connection test: the HTTP ping and the MQTT probe, each as a Result so the UI can
 * show them independently. [mqtt] may be null.
 */
data class HaConnectionTest(val ping: Result<Unit>, val mqtt: Result<String?>?)

package es.valbelor.bikeradar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The latest publish outcome per origin (a [HaFamily] name) and, in [health], their
 * [aggregateHaHealth]. [reset] forgets every outcome, as after a passing MQTT test.
 */
object HaHealthBus {
    private val byOrigin = mutableMapOf<String, HaHealth>()
    private val current = MutableStateFlow<HaHealth>(HaHealth.Unknown)
    val health: StateFlow<HaHealth> = current.asStateFlow()

    @Synchronized
    fun record(family: HaFamily, outcome: HaHealth) {
        byOrigin[family.name] = outcome
        current.value = aggregateHaHealth(byOrigin)
    }

    @Synchronized
    fun reset() {
        byOrigin.clear()
        current.value = HaHealth.Unknown
    }
}

/** Classifies a failed request by its HTTP status [code] and/or exception [message]. */
fun classifyHaFailure(code: Int? = null, message: String? = null): HaFailure {
    when {
        code == 401 || code == 403 -> return HaFailure.AUTH
        code == 400 -> return HaFailure.MQTT_MISSING
        code == 404 -> return HaFailure.MQTT_MISSING
        code != null && code in 500..599 -> return HaFailure.SERVER_ERROR
    }
    if (message != null) {
        when {
            message.startsWith("SSL") -> return HaFailure.TLS
            message.contains("MalformedURL") -> return HaFailure.URL_INVALID
            message.contains("UnknownHost", ignoreCase = true) ||
                message.contains("Timeout", ignoreCase = true) ||
                message.contains("Connect", ignoreCase = true) ||
                message.contains("NoRoute", ignoreCase = true) ||
                message.contains("SocketException", ignoreCase = true) -> return HaFailure.HOST_UNREACHABLE
        }
    }
    return HaFailure.UNKNOWN
}

/**
 * Ping diagnosis: a 3xx/4xx answer other than 401/403 means the host is not Home Assistant;
 * everything else is classified like any other request.
 */
fun classifyPingFailure(code: Int? = null, message: String? = null): HaFailure {
    if (code != null && code in 300..499 && code != 401 && code != 403) {
        return HaFailure.NOT_HOME_ASSISTANT
    }
    return classifyHaFailure(code, message)
}

/** Classifies a failed MQTT probe by its HTTP status [code]. */
fun classifyMqttProbeFailure(code: Int?): HaFailure = when (code) {
    400, 404 -> HaFailure.MQTT_MISSING
    401, 403 -> HaFailure.MQTT_AUTH
    else -> HaFailure.MQTT_FAILED
}

/**
 * Combines per-origin health: the most recent error wins; otherwise any [HaHealth.Ok] makes the
 * whole Ok; otherwise [HaHealth.Unknown].
 */
fun aggregateHaHealth(healthByOrigin: Map<String, HaHealth>): HaHealth {
    val errors = healthByOrigin.values.filterIsInstance<HaHealth.Error>()
    if (errors.isNotEmpty()) {
        return errors.maxBy { it.atMs }
    }
    if (healthByOrigin.values.any { it is HaHealth.Ok }) {
        return HaHealth.Ok
    }
    return HaHealth.Unknown
}

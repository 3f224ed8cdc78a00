/*
 * Talks to a Home Assistant server over its REST API with a long-lived access token. The
 * connection test refuses a URL that HaUrlPolicy rejects before any request is made, then pings
 * GET {base}/api/ (only 200 passes) and, after a passing ping, probes MQTT by calling the
 * mqtt.publish service. An HTTP error or a thrown exception becomes a HaFailureException
 * classified by classifyPingFailure or classifyMqttProbeFailure; other publishes use
 * classifyHaFailure. Redirects are not followed, so the token is only ever sent to the given host.
 */
package es.valbelor.bikeradar

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class HaClient(private val baseUrl: String, private val token: String) {

    /** Blocking; call it off the main thread. [HaConnectionTest.mqtt] is null unless the ping passed. */
    fun testConnection(): HaConnectionTest {
        haUrlRefusal(baseUrl)?.let { return HaConnectionTest(Result.failure(it), null) }
        val ping = runCatching { call("GET", "/api/", null, ::classifyPingFailure) }.map { }
        val mqtt = if (ping.isSuccess) {
            runCatching { publish(PROBE_TOPIC, "") { code, _ -> classifyMqttProbeFailure(code) } }
        } else {
            null
        }
        return HaConnectionTest(ping, mqtt)
    }

    /**
     * Publishes [payload] to the MQTT [topic] through Home Assistant's mqtt.publish service and
     * returns its answer body (null when empty). Blocking.
     */
    fun publish(
        topic: String,
        payload: String,
        retain: Boolean = false,
        classify: (Int?, String?) -> HaFailure = ::classifyHaFailure,
    ): String? {
        val body = JSONObject().put("topic", topic).put("payload", payload).put("retain", retain)
        return call("POST", "/api/services/mqtt/publish", body.toString(), classify).ifBlank { null }
    }

    private fun call(method: String, path: String, body: String?, classify: (Int?, String?) -> HaFailure): String {
        val (code, answer) = try {
            val conn = URL(baseUrl.trim().trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.instanceFollowRedirects = false
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                code to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // classifyHaFailure reads the exception's class name (SSL..., ConnectException, ...).
            val name = e.javaClass.simpleName
            throw HaFailureException(classify(null, name), name, "$method $path failed: ${e.message ?: name}", e)
        }
        if (code != 200) {
            throw HaFailureException(classify(code, null), "HTTP $code", "$method $path answered HTTP $code")
        }
        return answer
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
        const val PROBE_TOPIC = "bikeradar/probe"
    }
}

/**
 * Checks a Home Assistant base URL against [HaUrlPolicy]. Returns the exception to report when the
 * URL is refused or malformed, or null when it is acceptable (or empty).
 */
fun haUrlRefusal(url: String): HaFailureException? = when (val result = HaUrlPolicy.validate(url)) {
    is HaUrlPolicy.Result.CleartextWanRefused ->
        HaFailureException(HaFailure.INSECURE_REFUSED, result.host, HaUrlPolicy.refusalMessage(result.host))
    HaUrlPolicy.Result.Malformed ->
        HaFailureException(HaFailure.URL_INVALID, url.trim(), HaUrlPolicy.malformedMessage())
    HaUrlPolicy.Result.Empty, HaUrlPolicy.Result.Ok -> null
}

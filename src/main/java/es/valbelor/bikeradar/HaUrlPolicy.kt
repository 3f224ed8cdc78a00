/*
 * Decides whether a Home Assistant base URL may be used. It must be an http or https URL with a
 * host. Plain http is allowed only to a host on the local network (loopback, a private or
 * link-local address, or a .local name), because the bearer token would otherwise cross the
 * internet in clear text. Host names are judged by their text; nothing is resolved.
 */
package es.valbelor.bikeradar

import java.net.URI

object HaUrlPolicy {
    sealed class Result {
        object Empty : Result()
        object Malformed : Result()
        object Ok : Result()
        data class CleartextWanRefused(val host: String) : Result()
    }

    fun validate(url: String): Result {
        val text = url.trim()
        if (text.isEmpty()) return Result.Empty
        val uri = runCatching { URI(text) }.getOrNull() ?: return Result.Malformed
        val scheme = uri.scheme?.lowercase()
        val host = uri.host
        if ((scheme != "http" && scheme != "https") || host.isNullOrEmpty()) return Result.Malformed
        if (scheme == "http" && !isLocal(host)) return Result.CleartextWanRefused(host)
        return Result.Ok
    }

    fun refusalMessage(host: String): String =
        "Plain http to $host is refused: a Home Assistant outside the local network needs https."

    fun malformedMessage(): String = "Not a valid http:// or https:// Home Assistant URL."

    private fun isLocal(host: String): Boolean {
        val h = host.lowercase().removePrefix("[").removeSuffix("]")
        if (h == "localhost" || h.endsWith(".local")) return true
        if (':' in h) {
            return h == "::1" || h.startsWith("fc") || h.startsWith("fd") ||
                h.startsWith("fe8") || h.startsWith("fe9") || h.startsWith("fea") || h.startsWith("feb")
        }
        val parts = h.split('.')
        if (parts.size != 4) return false
        val (a, b) = parts.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return false }
        return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }
}

package es.valbelor.bikeradar

/** Decodes an even-length hex string into bytes. */
internal fun hexToBytes(s: String): ByteArray {
    require(s.length % 2 == 0) { "hex string must have even length: $s" }
    return ByteArray(s.length / 2) { i ->
        val hi = Character.digit(s[i * 2], 16)
        val lo = Character.digit(s[i * 2 + 1], 16)
        ((hi shl 4) or lo).toByte()
    }
}

/** Encodes bytes as a lowercase hex string. */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

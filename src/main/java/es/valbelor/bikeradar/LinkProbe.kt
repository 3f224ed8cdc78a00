/*
 * The stored link probe record: the moment a probe body was first seen and the body itself,
 * written as "<sinceMs>\n<body>". parse gives null for a missing record or one whose first line is
 * not a number.
 */
package es.valbelor.bikeradar

data class LinkProbe(val sinceMs: Long, val body: String) {
    companion object {
        fun render(sinceMs: Long, body: String): String = "$sinceMs\n$body"

        fun parse(text: String?): LinkProbe? {
            val cut = text?.indexOf('\n') ?: return null
            if (cut < 0) return null
            val since = text.substring(0, cut).toLongOrNull() ?: return null
            return LinkProbe(since, text.substring(cut + 1))
        }
    }
}

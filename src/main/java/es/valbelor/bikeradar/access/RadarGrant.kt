package es.valbelor.bikeradar.access

/**
 * One stored consent: "this package, at this key, may read (and/or control) the radar".
 *
 * @property certDigest Digest of the signing certificate the grant was given under.
 * @property lastUsedAtMs Last time this package used the grant.
 * @property read May receive the feed.
 * @property control May send writes.
 * @property refused Whether the grant is currently held as refused.
 */
data class RadarGrant(
    val packageName: String,
    val certDigest: String,
    val label: String,
    val grantedAtMs: Long,
    val lastUsedAtMs: Long,
    val read: Boolean,
    val control: Boolean,
    val refused: Boolean = false,
)

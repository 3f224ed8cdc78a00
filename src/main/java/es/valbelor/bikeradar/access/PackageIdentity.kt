/*
 * Who a caller is, as the consent decider and the access gate see it: a package's uid, the one
 * package (with its label) behind a uid, and the digests of a package's signing certificates.
 * SystemPackageIdentity answers these from the PackageManager.
 */
package es.valbelor.bikeradar.access

interface PackageIdentity {
    /** The uid of [packageName], or null when it is not installed. */
    fun uidOf(packageName: String): Int?

    /** The package behind [uid], or null when none or several share it. */
    fun resolve(uid: Int): CallerIdentity?

    /** SHA-256 hex digests of [packageName]'s current signing certificates; empty when unknown. */
    fun digests(packageName: String): Set<String>
}

data class CallerIdentity(val packageName: String, val label: String)

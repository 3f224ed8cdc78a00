/*
 * PackageIdentity over the PackageManager. Every question is asked afresh, so a reinstall or a
 * certificate change shows on the next check; an unknown package answers null or an empty set.
 */
package es.valbelor.bikeradar.access

import android.content.pm.PackageManager
import es.valbelor.bikeradar.toHex
import java.security.MessageDigest

class SystemPackageIdentity(private val pm: PackageManager) : PackageIdentity {

    override fun uidOf(packageName: String): Int? = try {
        pm.getPackageUid(packageName, 0)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    // A uid shared by several packages cannot be attributed to one of them.
    override fun resolve(uid: Int): CallerIdentity? {
        val packageName = pm.getPackagesForUid(uid)?.singleOrNull() ?: return null
        return try {
            CallerIdentity(packageName, pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString())
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    // The current signers only, not the rotation history, so a rotated key no longer owns a grant.
    override fun digests(packageName: String): Set<String> = try {
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            ?.apkContentsSigners.orEmpty()
            .mapTo(HashSet()) { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }
    } catch (_: PackageManager.NameNotFoundException) {
        emptySet()
    }
}

/*
 * Checks run in a fixed order: attribute the caller, require signing digests, then require that no
 * ride is in progress, and only after that read a stored grant. So an unattributable caller gets 2
 * even during a ride. After those checks, open makes the stored refused flag agree with whether
 * the current digests still own the grant. decide then writes or revokes through the store.
 */
package es.valbelor.bikeradar.access

import android.app.Activity

/**
 * Decides what the consent screen may show a caller ([open]) and records the user's
 * answer ([decide]).
 *
 * [open] never hands out a stored grant as-is: it returns something to *show*, with the
 * grant only included when the caller can still prove the key it was granted under.
 */
class RadarConsentDecider(
    private val store: RadarGrantStore,
    private val identity: PackageIdentity,
    /** Whether a ride is in progress; consent is refused while one is. */
    private val rideInProgress: () -> Boolean,
    private val now: () -> Long,
) {

    fun open(callingPackage: String?): ConsentRequest {
        // Result code 2: the caller cannot be attributed.
        if (callingPackage == null) return ConsentRequest.Refuse(2)
        val uid = identity.uidOf(callingPackage) ?: return ConsentRequest.Refuse(2)
        // The uid must resolve back to a package with the same name, otherwise the caller counts
        // as unattributable.
        val caller = identity.resolve(uid)?.takeIf { it.packageName == callingPackage }
            ?: return ConsentRequest.Refuse(2)

        // A cert digest is the only thing that can establish who granted, and the only
        // thing that can later establish whether it is still the same app.
        val digests = identity.digests(callingPackage)
        if (digests.isEmpty()) return ConsentRequest.Refuse(2)

        // Result code 1: a ride is in progress.
        if (rideInProgress()) return ConsentRequest.Refuse(1)

        val grant = store.grantFor(callingPackage)
        val provable = grant != null && RadarGrantOwnership.isOwnedBy(grant, digests)

        // Record the key check only when the stored `refused` flag disagrees with what
        // was just measured.
        if (grant != null && grant.refused != !provable) {
            store.recordKeyCheck(callingPackage, grant.certDigest, provable)
        }

        return ConsentRequest.Ask(
            packageName = callingPackage,
            label = caller.label,
            // Only a grant the caller can still prove is offered, and shown as not refused.
            current = grant?.takeIf { provable }?.copy(refused = false),
        )
    }

    fun decide(packageName: String, label: String, read: Boolean, control: Boolean): Int {
        // Result code 3: the store could not be written.
        if (!read && !control) {
            // Unchecking both flags means revoking, and the store's boolean maps to RESULT_OK or
            // 3.
            return if (store.revoke(packageName)) Activity.RESULT_OK else 3
        }

        val digests = identity.digests(packageName)
        // minOrNull picks the lexicographically smallest digest, so a package with several
        // certificates always stores the same one. An empty set returns 2, the same code open
        // uses.
        val digest = digests.minOrNull() ?: return 2

        // Keep the last-use time of a grant this caller can still prove.
        val previous = grantProvableBy(packageName, digests)
        // put is insert-only, so a change first removes the caller's own grant.
        if (previous != null) store.revoke(packageName)
        return if (store.put(
                RadarGrant(
                    packageName = packageName,
                    certDigest = digest,
                    label = label,
                    grantedAtMs = now(),
                    lastUsedAtMs = previous?.lastUsedAtMs ?: 0L,
                    read = read,
                    control = control,
                ),
            )
        ) {
            Activity.RESULT_OK
        } else {
            3
        }
    }

    /** The stored grant for [packageName], if it is owned by one of [digests]. */
    fun grantProvableBy(packageName: String, digests: Set<String>): RadarGrant? =
        store.grantFor(packageName)?.takeIf { RadarGrantOwnership.isOwnedBy(it, digests) }
}

/*
 * Answers read and control checks for a calling uid by chaining identity resolution, the grant
 * store and the live cert digests, denying at the first missing piece. canRead and canControl
 * differ only in which grant flag the shared allows path tests once ownership holds. Each check
 * may write back to the store: a key-check record when the match result flips, and a last-used
 * stamp on success.
 */
package es.valbelor.bikeradar.access;

import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Runtime access gate: fail-closed.
 *
 * Every [canRead]/[canControl] call re-resolves the caller identity from its uid and re-checks the pinned digest against
 * the LIVE signing-cert digests, so revocation and cert rotation take effect on the next call. Anything unresolvable denies.
 *
 * @param now clock in ms.
 */
public final class StoredRadarAccessGate implements RadarAccessGate {
    public final RadarGrantStore store;
    public final PackageIdentity identity;
    public final Function0<Long> now;

    public StoredRadarAccessGate(@NotNull RadarGrantStore store, @NotNull PackageIdentity identity, @NotNull Function0<Long> now) {
        this.store = store;
        this.identity = identity;
        this.now = now;
    }

    @Override
    public boolean canRead(int uid) {
        return allows(uid, (RadarGrant grant) -> grant.getRead());
    }

    @Override
    public boolean canControl(int uid) {
        return allows(uid, (RadarGrant grant) -> grant.getControl());
    }

    /**
     * The key check is recorded before the read or control flag is consulted, so the refused
     * signal tracks ownership even when the flag later denies.
     */
    public final boolean allows(int uid, Function1<RadarGrant, Boolean> allowed) {
        CallerIdentity caller = identity.resolve(uid);
        if (caller == null) return false;                 // unresolvable caller: fail-closed
        RadarGrant grant = store.grantFor(caller.getPackageName());
        if (grant == null) return false;                  // no grant on record
        Set<String> certs = identity.digests(caller.getPackageName());
        if (certs.isEmpty()) return false;                // cannot prove same signer → fail-closed
        boolean keyMatches = RadarGrantOwnership.isOwnedBy(grant, certs);
        // Record only on a transition: the stored refused flag equals the match result exactly when the signal changed
        // (a refused grant now matching, or a non-refused grant now mismatching).
        if (grant.getRefused() == keyMatches) {
            store.recordKeyCheck(caller.getPackageName(), grant.getCertDigest(), keyMatches);
        }
        // Ownership gates the flag: a grant with read set still denies when its pinned digest is
        // absent from the live set.
        boolean granted = keyMatches && allowed.invoke(grant);
        if (granted) {
            // Only a granted check stamps the time, read from the injected clock at this moment,
            // so denied calls leave last-used unchanged.
            store.markUsed(caller.getPackageName(), now.invoke());
        }
        return granted;
    }
}

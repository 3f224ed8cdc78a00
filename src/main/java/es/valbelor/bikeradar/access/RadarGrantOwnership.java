/*
 * Checks grant ownership by set membership: a grant is owned only when its stored cert digest is
 * among the given digests, so an empty set never owns.
 */
package es.valbelor.bikeradar.access;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Pure ownership rule used by [StoredRadarAccessGate.allows]: a grant is OWNED iff its pinned [RadarGrant.certDigest] is
 * in the caller's live cert digests.
 */
public abstract class RadarGrantOwnership {
    public static final boolean isOwnedBy(@NotNull RadarGrant grant, @NotNull Set<String> liveCertDigests) {
        return liveCertDigests.contains(grant.getCertDigest());
    }
}

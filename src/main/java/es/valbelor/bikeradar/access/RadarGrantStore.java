package es.valbelor.bikeradar.access;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Durable storage for the grant list. Implementations must serialize concurrent writes internally.
 *
 * <p>{@link StoredRadarAccessGate} reads through {@link #grantFor(String)} on every check, so a revocation takes effect on
 * the next call.
 */
public interface RadarGrantStore {

    /** The grant for [packageName], or null if none/revoked. */
    @Nullable
    RadarGrant grantFor(@NotNull String packageName);

    /** All current grants. */
    @NotNull
    List<RadarGrant> all();

    /**
     * Insert-only: stores [grant] and returns true iff [RadarGrant.packageName] had NO existing grant.
     * A package that already has a grant gets false and its stored state untouched.
     */
    boolean put(@NotNull RadarGrant grant);

    /** Removes the grant for [packageName]; returns true if one was removed. */
    boolean revoke(@NotNull String packageName);

    /** Refresh the matched / refused signal after an ownership check. */
    void recordKeyCheck(@NotNull String packageName, @NotNull String certDigest, boolean matched);

    /** Stamp the last-used time after a successful access. */
    void markUsed(@NotNull String packageName, long epochMillis);
}

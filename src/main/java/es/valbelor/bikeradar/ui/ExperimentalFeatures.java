/*
 * Counts how many experimental options are switched on in a prefs snapshot, with the fixed
 * predicate list also giving the total.
 */
package es.valbelor.bikeradar.ui;

import es.valbelor.bikeradar.data.PrefsSnapshot;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ExperimentalFeatures {
    @NotNull
    public static final List<Function1<PrefsSnapshot, Boolean>> FLAGS;

    @NotNull
    public static final ExperimentalFeatures INSTANCE = new ExperimentalFeatures();

    static {
        // Adding a predicate here raises getTotal and the possible onCount together; order affects
        // neither.
        FLAGS = CollectionsKt.listOf(
                snapshot -> snapshot.getUrgentUnconfidentWaitEnabled(),
                snapshot -> snapshot.getPrecogEnabled(),
                snapshot -> snapshot.getRadarDropTrackFallbackEnabled());
    }

    private ExperimentalFeatures() {
    }

    public final int getTotal() {
        return FLAGS.size();
    }

    /**
     * Example: a snapshot with only precog enabled gives 1, against a total of 3.
     */
    public final int onCount(@NotNull PrefsSnapshot p) {
        int count = 0;
        for (Function1<PrefsSnapshot, Boolean> flag : FLAGS) {
            if (flag.invoke(p)) {
                count++;
            }
        }
        return count;
    }
}

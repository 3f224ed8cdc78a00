/*
 * Orders elements by the Comparable key that the selector extracts from each, using compareValues,
 * which places a null key before any non-null key.
 */
package es.valbelor.bikeradar;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class KeySelectorComparator implements Comparator {
    public final Function1 selector;

    public KeySelectorComparator(Function1 selector) {
        this.selector = selector;
    }

    @Override
    public final int compare(Object first, Object second) {
        // The selector runs twice per comparison, so a sort recomputes keys many times.
        return ComparisonsKt.compareValues((Comparable) selector.invoke(first), (Comparable) selector.invoke(second));
    }
}

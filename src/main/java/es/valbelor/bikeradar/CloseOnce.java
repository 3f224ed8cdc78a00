/*
 * Hands the target to closeFn exactly once, whether attach or close runs first. The flag and the
 * target change under the instance lock, while closeFn runs outside it.
 */
package es.valbelor.bikeradar;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class CloseOnce {
    public final Function1 closeFn;
    public boolean closed;
    /**
     * Holds the latest attached target; attaching again before close replaces it, and only the
     * held target is closed.
     */
    public Object target;

    public CloseOnce(Function1 closeFn) {
        Objects.requireNonNull(closeFn);
        this.closeFn = closeFn;
    }

    // Closes a target attached after close() right away
    public final void attach(Object target) {
        Objects.requireNonNull(target);
        boolean alreadyClosed;
        synchronized (this) {
            this.target = target;
            alreadyClosed = this.closed;
        }
        if (alreadyClosed) {
            this.closeFn.invoke(target);
        }
    }

    public final void close() {
        Object current;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            current = this.target;
        }
        if (current == null) {
            return;
        }
        this.closeFn.invoke(current);
    }
}

/*
 * Value pairing a gap in milliseconds with an integer status; equality, hashing and toString use
 * both fields.
 */
package es.valbelor.bikeradar;

public final class LinkLoss {
    public final long gapMs;
    /**
     * Stored as given, with no range check.
     */
    public final int status;

    public LinkLoss(long gapMs, int status) {
        this.gapMs = gapMs;
        this.status = status;
    }

    public final long getGapMs() {
        return this.gapMs;
    }

    public final int getStatus() {
        return this.status;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkLoss)) {
            return false;
        }
        LinkLoss linkLoss = (LinkLoss) obj;
        return this.gapMs == linkLoss.gapMs && this.status == linkLoss.status;
    }

    public int hashCode() {
        // Combines the two field hashes with the usual multiplier 31, so equal values hash alike.
        return (Long.hashCode(this.gapMs) * 31) + Integer.hashCode(this.status);
    }

    public String toString() {
        return "LinkLoss(gapMs=" + this.gapMs + ", status=" + this.status + ")";
    }
}

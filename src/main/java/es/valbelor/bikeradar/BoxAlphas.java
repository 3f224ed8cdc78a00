/*
 * Alpha values for the fill, stroke and tail of a drawn box, as produced by boxAlphas; a value
 * type compared on all three fields.
 */
package es.valbelor.bikeradar;

public final class BoxAlphas {
    /**
     * Alpha channel values: boxAlphas gives 220, 255 and 210 at full strength and scales them down
     * when fading, and nothing here clamps them.
     */
    public final int fill;
    public final int stroke;
    public final int tail;

    public BoxAlphas(int fill, int stroke, int tail) {
        this.fill = fill;
        this.stroke = stroke;
        this.tail = tail;
    }

    public final int getFill() {
        return this.fill;
    }

    public final int getStroke() {
        return this.stroke;
    }

    public final int getTail() {
        return this.tail;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BoxAlphas)) {
            return false;
        }
        BoxAlphas boxAlphas = (BoxAlphas) obj;
        return this.fill == boxAlphas.fill && this.stroke == boxAlphas.stroke && this.tail == boxAlphas.tail;
    }

    public int hashCode() {
        return (((Integer.hashCode(this.fill) * 31) + Integer.hashCode(this.stroke)) * 31) + Integer.hashCode(this.tail);
    }

    public String toString() {
        return "BoxAlphas(fill=" + this.fill + ", stroke=" + this.stroke + ", tail=" + this.tail + ")";
    }
}

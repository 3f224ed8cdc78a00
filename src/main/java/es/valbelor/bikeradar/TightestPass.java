/*
 * Holds one immutable pass record (time, side, vehicle size, clearance, closing speed and rangeYM)
 * in public final fields that the getters also return. Equality, hashing and the text form all
 * cover the same six fields in the same order.
 */
package es.valbelor.bikeradar;

public final class TightestPass {
   public final long tsMs;
   public final ClosePassDetector.Side side;
   public final VehicleSize vehicleSize;
   public final float clearanceM;
   public final int closingKmh;
   public final float rangeYM;

   /**
    * No argument is checked here, but hashCode needs side and vehicleSize to be non-null because
    * it calls their hashCode directly.
    */
   public TightestPass(long tsMs, ClosePassDetector.Side side, VehicleSize vehicleSize, float clearanceM, int closingKmh, float rangeYM) {
      super();
      this.tsMs = tsMs;
      this.side = side;
      this.vehicleSize = vehicleSize;
      this.clearanceM = clearanceM;
      this.closingKmh = closingKmh;
      this.rangeYM = rangeYM;
   }

   public final long getTsMs() {
      return this.tsMs;
   }

   public final ClosePassDetector.Side getSide() {
      return this.side;
   }

   public final VehicleSize getVehicleSize() {
      return this.vehicleSize;
   }

   public final float getClearanceM() {
      return this.clearanceM;
   }

   public final int getClosingKmh() {
      return this.closingKmh;
   }

   public final float getRangeYM() {
      return this.rangeYM;
   }

   @Override
   public boolean equals(final Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TightestPass)) {
         return false;
      } else {
         TightestPass pass = (TightestPass) other;
         if (this.tsMs != pass.tsMs) {
            return false;
         } else if (this.side != pass.side) {
            return false;
         } else if (this.vehicleSize != pass.vehicleSize) {
            return false;
         } else if (Float.compare(this.clearanceM, pass.clearanceM) != 0) {
            return false;
         } else if (this.closingKmh != pass.closingKmh) {
            return false;
         } else {
            return Float.compare(this.rangeYM, pass.rangeYM) == 0;
         }
      }
   }

   @Override
   public int hashCode() {
      // Folds the six field hashes left to right, multiplying the running value by 31 before each
      // add. For example, if every field hash is 1, the result is 31^5 + 31^4 + 31^3 + 31^2 + 31 +
      // 1 = 29,583,456.
      return (
            ((((Long.hashCode(this.tsMs) * 31 + this.side.hashCode()) * 31 + this.vehicleSize.hashCode()) * 31
                  + Float.hashCode(this.clearanceM))
                  * 31
               + Integer.hashCode(this.closingKmh))
               * 31
            + Float.hashCode(this.rangeYM)
         );
   }

   @Override
   public String toString() {
      // Builds "TightestPass(tsMs=..., side=..., ...)" with each value in its default string form.
      long tsMs = this.tsMs;
      ClosePassDetector.Side side = this.side;
      VehicleSize vehicleSize = this.vehicleSize;
      float clearanceM = this.clearanceM;
      int closingKmh = this.closingKmh;
      float rangeYM = this.rangeYM;
      return "TightestPass(tsMs="
         + tsMs
         + ", side="
         + side
         + ", vehicleSize="
         + vehicleSize
         + ", clearanceM="
         + clearanceM
         + ", closingKmh="
         + closingKmh
         + ", rangeYM="
         + rangeYM
         + ")";
   }
}

/*
 * Close-pass records: the side a vehicle passed the rider on (TightestPass).
 */
package es.valbelor.bikeradar

class ClosePassDetector {
    enum class Side { LEFT, RIGHT }
}

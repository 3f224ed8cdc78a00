/*
 * Holds the loop's current step word, volatile so other threads see each write.
 */
package es.valbelor.bikeradar

/**
 * The step the loop is at, as one word. Written by the loop and read from other threads.
 */
class LoopStep {

    @Volatile
    var word: String = "waiting"

    companion object
}

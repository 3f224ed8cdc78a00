/*
 * Wraps a LinkEventJournal as a function, and each call hands its message to log.
 */
package es.valbelor.bikeradar

// Function reference to [LinkEventJournal.log].
class LinkJournalLogReferenceA(private val receiver: LinkEventJournal) :
    (String) -> Unit {
    override fun invoke(message: String) {
        receiver.log(message)
    }
}

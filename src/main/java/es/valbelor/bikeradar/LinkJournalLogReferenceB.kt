/*
 * Behaves like the other journal adapter: each call forwards one message to the journal's log.
 */
package es.valbelor.bikeradar

// Function reference to [LinkEventJournal.log].
class LinkJournalLogReferenceB(private val receiver: LinkEventJournal) :
    (String) -> Unit {
    override fun invoke(message: String) {
        receiver.log(message)
    }
}

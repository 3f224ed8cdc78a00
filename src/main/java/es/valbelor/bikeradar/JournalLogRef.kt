/*
 * Lets a link event journal stand in wherever a logging function that takes a String is expected.
 */
package es.valbelor.bikeradar

// Private class function reference: LinkEventJournal::log
private class JournalLogRef(private val journal: LinkEventJournal) : (String) -> Unit {
    override fun invoke(s: String) = journal.log(s)
}

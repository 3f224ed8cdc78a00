/*
 * What RadarConsentDecider.open hands the consent screen: either a refusal with the result code the
 * activity returns at once, or a question to ask about one attributed caller, carrying the grant
 * that caller can still prove, if any.
 */
package es.valbelor.bikeradar.access

sealed class ConsentRequest {
    /** No screen: the activity finishes with [resultCode] (2 unattributable, 1 ride in progress). */
    data class Refuse(val resultCode: Int) : ConsentRequest()

    /** Ask the user about [packageName]; [current] is the caller's provable grant, or null. */
    data class Ask(
        val packageName: String,
        val label: String,
        val current: RadarGrant?,
    ) : ConsentRequest()
}

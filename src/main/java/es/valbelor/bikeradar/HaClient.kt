package es.valbelor.bikeradar

/**
 * Checks a Home Assistant base URL against [HaUrlPolicy]. Returns the exception to report when the
 * URL is refused or malformed, or null when it is acceptable (or empty).
 */
fun haUrlRefusal(url: String): HaFailureException? = when (val result = HaUrlPolicy.validate(url)) {
    is HaUrlPolicy.Result.CleartextWanRefused ->
        HaFailureException(HaFailure.INSECURE_REFUSED, null, HaUrlPolicy.refusalMessage(result.host))
    HaUrlPolicy.Result.Malformed ->
        HaFailureException(HaFailure.URL_INVALID, null, HaUrlPolicy.malformedMessage())
    HaUrlPolicy.Result.Empty, HaUrlPolicy.Result.Ok -> null
}

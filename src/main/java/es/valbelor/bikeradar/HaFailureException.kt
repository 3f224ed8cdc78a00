package es.valbelor.bikeradar

/** An exception carrying a specific [HaFailure] classification and an optional [detail]. */
class HaFailureException(val failure: HaFailure, val detail: String?, message: String, cause: Throwable? = null) :
    Exception(message, cause)

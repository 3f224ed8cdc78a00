package es.valbelor.bikeradar

/** Suspend predicate that passes its flag through unchanged. */
internal val reportFailedSetCheck: suspend (Boolean) -> Boolean = { it }

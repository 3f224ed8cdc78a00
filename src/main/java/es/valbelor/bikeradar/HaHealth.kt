package es.valbelor.bikeradar

/** Health state of the Home Assistant connection. */
sealed class HaHealth {
    /** No outcome recorded yet. */
    object Unknown : HaHealth()

    /** Last run succeeded. */
    object Ok : HaHealth()

    data class Error(
        val message: String,
        val atMs: Long = System.currentTimeMillis(),
        /** Classification of the failure. */
        val cause: HaFailure = HaFailure.UNKNOWN,
    ) : HaHealth()
}

/*
 * Turns raw link flags into a DeviceLinkState, and derives row styling and a delivery flag from
 * that state. It also maps row targets to navigation routes and gates the battery chip on
 * delivery. Consumers share these helpers, so the precedence of the flags is decided in one place.
 */
package es.valbelor.bikeradar.ui

/**
 * Shared visibility rules for device link state, so every consumer goes
 * through the same boolean and enum.
 */

/**
 * Resolve a device's link into one of five states.
 */
fun deviceLinkState(
    paired: Boolean,
    receiving: Boolean,
    limited: Boolean = false,
    connecting: Boolean = false,
): DeviceLinkState = when {
    // Pairing is checked first, so an unpaired device is NOT_PAIRED even if receiving or
    // connecting is true.
    !paired -> DeviceLinkState.NOT_PAIRED
    // limited only matters while receiving. For example, paired = true, receiving = false, limited
    // = true and connecting = false gives NO_SIGNAL.
    receiving -> if (limited) DeviceLinkState.LIMITED else DeviceLinkState.LIVE
    // Not receiving but a session is actively trying to (re)link — surface the
    // attempt instead of "no signal".
    connecting -> DeviceLinkState.CONNECTING
    else -> DeviceLinkState.NO_SIGNAL
}

/**
 * Row styling for a state: only a not-paired device renders muted and hollow.
 */
val DeviceLinkState.muted: Boolean get() = this == DeviceLinkState.NOT_PAIRED
/**
 * Both flags test the same single state, so they always agree.
 */
val DeviceLinkState.hollow: Boolean get() = this == DeviceLinkState.NOT_PAIRED
// LIVE and LIMITED both have frames reaching the host, so both count as
// delivering; any other state means no delivery.
val DeviceLinkState.isDelivering: Boolean
    get() = this == DeviceLinkState.LIVE || this == DeviceLinkState.LIMITED

// A SystemRowTarget resolves to a navigation destination route in the
// `settings/...` namespace.
fun systemRowRoute(target: SystemRowTarget): String =
    when (target) {
        // The when has no else branch, so a new SystemRowTarget value must get a route here before
        // the code compiles.
        SystemRowTarget.RADAR -> "settings/radar-device"
        SystemRowTarget.DASHCAM -> "settings/dashcam"
        SystemRowTarget.EBIKE -> "settings/ebike"
        SystemRowTarget.HA -> "settings/ha"
    }

/**
 * Battery chip value that should back a paired-link surface. Gated by the link
 * being delivering so a held link can't show a frozen percent after the
 * sensor goes dark. A null percent also suppresses the chip.
 */
fun ebikeBatteryChipSoc(delivering: Boolean, socPercent: Int?): Int? =
    if (delivering) socPercent else null

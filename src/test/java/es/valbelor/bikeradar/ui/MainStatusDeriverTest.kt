/*
 * The rule order of MainStatusDeriver: starting from a plain card, each step adds a condition of a
 * higher rule on top of the earlier ones, so the card must switch at every step.
 */
package es.valbelor.bikeradar.ui

import es.valbelor.bikeradar.MissingPermission
import es.valbelor.bikeradar.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainStatusDeriverTest {
    /**
     * Baseline of a healthy ride: bonded, fresh radar data, service and Bluetooth on, no
     * permission missing and no alarm. pausedUntilEpochMs equals NOW, which the first ladder step
     * shows counts as no pause. Both tests start from it or from a copy of it.
     */
    private val live = MainStatusInputs(
        pausedUntilEpochMs = NOW, hasBond = true, radarFresh = true, radarLimited = false,
        haErrorRecent = false, dashcamOwned = false, dashcamWarnWhenOff = false, dashcamFresh = false,
        dashcamDisplayName = null, serviceEnabled = true, bluetoothEnabled = true, rideEndOfferable = false,
        missingPermission = null, walkAwayAlarmOn = false, radarLeftOnAlarmOn = false, radarConnecting = false,
        connectingAdviceDue = false, radarPickOffered = false, pinnedOffRadarName = null,
    )

    /** Applies each step on top of the previous inputs and checks title, subtitle and their arguments. */
    private fun ladder(start: MainStatusInputs, vararg steps: Pair<(MainStatusInputs) -> MainStatusInputs, MainStatusModel>) {
        // Inputs accumulate: each change is applied to the result of the previous one, so every
        // earlier condition stays set and the expected card is that of the highest rule among all
        // of them.
        var inputs = start
        for ((change, expected) in steps) {
            inputs = change(inputs)
            // The clock is fixed at NOW and the time formatter is a lambda giving "at <ms>", so a
            // pause ending at NOW + 1 yields the title argument "at 1000001" with no locale
            // involved.
            val card = MainStatusDeriver.INSTANCE.derive(inputs, NOW) { "at $it" }
            // Icon and tone are copied from the expected card into the derived one, so only
            // titles, subtitles and their argument lists are compared. That is why card() can fix
            // them at Sensors and Neutral.
            assertEquals(expected, card.copy(icon = expected.icon, tone = expected.tone))
        }
    }

    /**
     * Arguments default to null, and data-class equality then requires the derived card to carry
     * null as well, not an empty list.
     */
    private fun card(title: Int, sub: Int?, titleArgs: List<String>? = null, subArgs: List<String>? = null) =
        MainStatusModel(MainStatusIcon.Sensors, MainStatusTone.Neutral, title, titleArgs, sub, subArgs)

    /**
     * From a live card with no subtitle, each step must win over all before it: dashcam on, HA
     * down, the notifications permission, dashcam off named by dashcamDisplayName, limited, not
     * paired, the pick offer, Bluetooth off, the pause, nearby devices, and finally the service
     * being off.
     */
    @Test
    fun freshRadarRulesGiveWayToEveryHigherOne() = ladder(
        live,
        // A pause that ends now has already ended.
        { i: MainStatusInputs -> i } to card(R.string.main_status_live_title, null),
        { i: MainStatusInputs -> i.copy(dashcamOwned = true, dashcamFresh = true) } to
            card(R.string.main_status_live_title, R.string.main_status_live_dashcam_on_sub),
        { i: MainStatusInputs -> i.copy(haErrorRecent = true) } to card(R.string.main_status_live_title, R.string.main_status_live_ha_down_sub),
        { i: MainStatusInputs -> i.copy(missingPermission = MissingPermission.NOTIFICATIONS) } to
            card(R.string.main_status_permissions_title, R.string.main_status_permissions_notifications_sub),
        { i: MainStatusInputs -> i.copy(dashcamWarnWhenOff = true, dashcamFresh = false, dashcamDisplayName = "Cam") } to
            card(R.string.main_status_dashcam_off_title, R.string.main_status_dashcam_off_sub, subArgs = listOf("Cam")),
        { i: MainStatusInputs -> i.copy(radarLimited = true) } to card(R.string.main_status_limited_title, R.string.main_status_limited_sub),
        { i: MainStatusInputs -> i.copy(hasBond = false) } to card(R.string.main_status_not_paired_title, R.string.main_status_not_paired_sub),
        { i: MainStatusInputs -> i.copy(radarPickOffered = true) } to
            card(R.string.main_status_not_paired_title, R.string.main_status_not_paired_pick_sub),
        { i: MainStatusInputs -> i.copy(bluetoothEnabled = false) } to card(R.string.main_status_bt_off_title, R.string.main_status_bt_off_sub),
        { i: MainStatusInputs -> i.copy(pausedUntilEpochMs = NOW + 1) } to
            card(R.string.main_status_paused_title, R.string.main_status_paused_sub, titleArgs = listOf("at ${NOW + 1}")),
        { i: MainStatusInputs -> i.copy(missingPermission = MissingPermission.NEARBY_DEVICES) } to
            card(R.string.main_status_permissions_title, R.string.main_status_permissions_nearby_sub),
        { i: MainStatusInputs -> i.copy(serviceEnabled = false) } to card(R.string.main_status_service_off_title, R.string.main_status_service_off_sub),
    )

    /**
     * With stale radar data, the notifications warning outranks only the waiting card. Connecting,
     * a radar pinned off to another name and an offerable ride end each win over it. The wrong-pin
     * subtitle depends on whether advice is due and whether connecting is under way.
     */
    @Test
    fun withoutFreshRadarTheNotificationsWarningRanksBelowTheLinkStates() = ladder(
        live.copy(radarFresh = false),
        { i: MainStatusInputs -> i } to card(R.string.main_status_waiting_title, R.string.main_status_waiting_sub),
        { i: MainStatusInputs -> i.copy(missingPermission = MissingPermission.NOTIFICATIONS) } to
            card(R.string.main_status_permissions_title, R.string.main_status_permissions_notifications_sub),
        // The radar-left-on alarm would be lost without notifications, whatever the dashcam.
        { i: MainStatusInputs -> i.copy(radarLeftOnAlarmOn = true) } to
            card(R.string.main_status_permissions_title, R.string.main_status_permissions_notifications_alarm_sub),
        { i: MainStatusInputs -> i.copy(radarConnecting = true) } to card(R.string.main_status_connecting_title, null),
        { i: MainStatusInputs -> i.copy(connectingAdviceDue = true) } to
            card(R.string.main_status_connecting_title, R.string.main_status_connecting_sub),
        { i: MainStatusInputs -> i.copy(pinnedOffRadarName = "Other") } to
            card(R.string.main_status_wrong_pin_title, R.string.main_status_wrong_pin_advice_sub, subArgs = listOf("Other")),
        { i: MainStatusInputs -> i.copy(connectingAdviceDue = false) } to
            card(R.string.main_status_wrong_pin_title, R.string.main_status_wrong_pin_connecting_sub, subArgs = listOf("Other")),
        { i: MainStatusInputs -> i.copy(radarConnecting = false) } to
            card(R.string.main_status_wrong_pin_title, R.string.main_status_wrong_pin_sub, subArgs = listOf("Other")),
        { i: MainStatusInputs -> i.copy(rideEndOfferable = true) } to card(R.string.main_status_ride_over_title, R.string.main_status_ride_over_sub),
    )

    private companion object {
        // Used both as the current time given to derive and as the baseline pause end.
        const val NOW = 1_000_000L
    }
}

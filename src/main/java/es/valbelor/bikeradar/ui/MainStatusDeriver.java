/*
 * Maps a snapshot of service, permission, Bluetooth, radar and dashcam state to one status card:
 * icon, tone, title and subtitle resource ids, plus optional format arguments. derive tests
 * conditions top to bottom and returns at the first hit, so each later rule assumes every earlier
 * one failed. notificationsCard supplies the notifications warning at two different priorities,
 * depending on whether radar data is fresh.
 */
package es.valbelor.bikeradar.ui;

import es.valbelor.bikeradar.MissingPermission;
import es.valbelor.bikeradar.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Pure derivation of the main status card; the rules are checked in order and the first one that applies wins.
 */
public final class MainStatusDeriver {

    @NotNull
    public static final MainStatusDeriver INSTANCE = new MainStatusDeriver();

    private MainStatusDeriver() {
    }

    @NotNull
    public final MainStatusModel derive(@NotNull MainStatusInputs i, long nowMs, @NotNull Function1<? super Long, String> formatTime) {
        // A stopped service outranks everything, including a missing nearby-devices permission.
        if (!i.getServiceEnabled()) {
            return new MainStatusModel(MainStatusIcon.PlayCircle, MainStatusTone.Neutral, R.string.main_status_service_off_title, null, Integer.valueOf(R.string.main_status_service_off_sub), null);
        }
        MissingPermission missingPermission = i.getMissingPermission();
        // Only the nearby-devices gap blocks here; a missing notifications permission is handled
        // later through notificationsCard.
        if (missingPermission == MissingPermission.NEARBY_DEVICES) {
            return new MainStatusModel(MainStatusIcon.Warning, MainStatusTone.Error, R.string.main_status_permissions_title, null, Integer.valueOf(R.string.main_status_permissions_nearby_sub), null);
        }
        // Pause wins while the current time is before the pause end; at equality it has already
        // expired. The formatted end time is the title argument.
        if (nowMs < i.getPausedUntilEpochMs()) {
            return new MainStatusModel(MainStatusIcon.PauseCircle, MainStatusTone.Info, R.string.main_status_paused_title, CollectionsKt.listOf(formatTime.invoke(Long.valueOf(i.getPausedUntilEpochMs()))), Integer.valueOf(R.string.main_status_paused_sub), null);
        }
        if (!i.getBluetoothEnabled()) {
            return new MainStatusModel(MainStatusIcon.BluetoothDisabled, MainStatusTone.Warn, R.string.main_status_bt_off_title, null, Integer.valueOf(R.string.main_status_bt_off_sub), null);
        }
        // Without a bond the subtitle depends on whether picking a radar is offered.
        if (!i.getHasBond()) {
            return new MainStatusModel(MainStatusIcon.BluetoothDisabled, MainStatusTone.Error, R.string.main_status_not_paired_title, null, Integer.valueOf(i.getRadarPickOffered() ? R.string.main_status_not_paired_pick_sub : R.string.main_status_not_paired_sub), null);
        }
        // Limited mode only shows while radar data is fresh; stale limited data falls through to
        // the rules below.
        if (i.getRadarFresh() && i.getRadarLimited()) {
            return new MainStatusModel(MainStatusIcon.Warning, MainStatusTone.Warn, R.string.main_status_limited_title, null, Integer.valueOf(R.string.main_status_limited_sub), null);
        }
        if (i.getRadarFresh()) {
            // With fresh radar, an owned dashcam that should warn when off and is not fresh
            // outranks the notifications warning; its name, when known, is the subtitle argument,
            // otherwise the generic subtitle is used with no arguments.
            if ((i.getDashcamOwned() && i.getDashcamWarnWhenOff()) && !i.getDashcamFresh()) {
                return new MainStatusModel(MainStatusIcon.Warning, MainStatusTone.Warn, R.string.main_status_dashcam_off_title, null, Integer.valueOf(i.getDashcamDisplayName() != null ? R.string.main_status_dashcam_off_sub : R.string.main_status_dashcam_off_sub_generic), CollectionsKt.listOfNotNull(i.getDashcamDisplayName()));
            }
            MainStatusModel card = notificationsCard(i);
            if (card != null) {
                return card;
            }
            // A recent HA error keeps the live title and good tone and only swaps the subtitle.
            if (i.getHaErrorRecent()) {
                return new MainStatusModel(MainStatusIcon.CheckCircle, MainStatusTone.Good, R.string.main_status_live_title, null, Integer.valueOf(R.string.main_status_live_ha_down_sub), null);
            }
            // Plain live card: the dashcam subtitle appears only when an owned dashcam is fresh,
            // otherwise there is no subtitle.
            Integer liveSub = i.getDashcamOwned() && i.getDashcamFresh() ? Integer.valueOf(R.string.main_status_live_dashcam_on_sub) : null;
            return new MainStatusModel(MainStatusIcon.CheckCircle, MainStatusTone.Good, R.string.main_status_live_title, null, liveSub, null);
        }
        // From here on radar data is not fresh.
        if (i.getRideEndOfferable()) {
            return new MainStatusModel(MainStatusIcon.Sensors, MainStatusTone.Neutral, R.string.main_status_ride_over_title, null, Integer.valueOf(R.string.main_status_ride_over_sub), null);
        }
        String pinnedName = i.getPinnedOffRadarName();
        if (pinnedName != null) {
            // Subtitle choice: not connecting gives the plain wrong-pin text; connecting gives the
            // advice text once advice is due, otherwise the connecting text. The pinned name is
            // the title argument.
            return new MainStatusModel(MainStatusIcon.Sensors, MainStatusTone.Neutral, R.string.main_status_wrong_pin_title, null, Integer.valueOf(i.getRadarConnecting() ? i.getConnectingAdviceDue() ? R.string.main_status_wrong_pin_advice_sub : R.string.main_status_wrong_pin_connecting_sub : R.string.main_status_wrong_pin_sub), CollectionsKt.listOf(pinnedName));
        }
        if (i.getRadarConnecting()) {
            return new MainStatusModel(MainStatusIcon.Sensors, MainStatusTone.Warn, R.string.main_status_connecting_title, null, i.getConnectingAdviceDue() ? Integer.valueOf(R.string.main_status_connecting_sub) : null, null);
        }
        // With radar idle, the notifications warning outranks the generic waiting card but ranks
        // below the ride-over, wrong-pin and connecting states.
        MainStatusModel card = notificationsCard(i);
        if (card != null) {
            return card;
        }
        return new MainStatusModel(MainStatusIcon.Sensors, MainStatusTone.Neutral, R.string.main_status_waiting_title, null, Integer.valueOf(R.string.main_status_waiting_sub), null);
    }

    /**
     * Returns null unless notifications is the missing permission, letting derive fall through to
     * its next rule.
     */
    public final MainStatusModel notificationsCard(MainStatusInputs i) {
        if (i.getMissingPermission() != MissingPermission.NOTIFICATIONS) {
            return null;
        }
        // The alarm subtitle applies when the walk-away alarm is on with an owned dashcam, or when
        // the radar-left-on alarm is on whatever the dashcam state.
        boolean alarmWouldBeLost = (i.getDashcamOwned() && i.getWalkAwayAlarmOn()) || i.getRadarLeftOnAlarmOn();
        return new MainStatusModel(MainStatusIcon.Warning, MainStatusTone.Warn, R.string.main_status_permissions_title, null, Integer.valueOf(alarmWouldBeLost ? R.string.main_status_permissions_notifications_alarm_sub : R.string.main_status_permissions_notifications_sub), null);
    }
}

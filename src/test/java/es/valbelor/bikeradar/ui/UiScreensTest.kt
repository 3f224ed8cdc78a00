/*
 * Drives the launcher's screens under Robolectric through their Compose semantics: the first-run
 * permission list and the status card that follows it, choosing the radar, stopping and starting
 * the service, the radar settings writing Prefs, and the alert-sound rows playing their tones.
 */
package es.valbelor.bikeradar.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.media.ToneGenerator
import android.text.format.DateFormat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import es.valbelor.bikeradar.BikeRadarService
import es.valbelor.bikeradar.DataSource
import es.valbelor.bikeradar.MainActivity
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarState
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.click
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.end
import es.valbelor.bikeradar.idle
import es.valbelor.bikeradar.nodes
import es.valbelor.bikeradar.shows
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class UiScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so after recreate() it returns the new activity
     * instance.
     */
    private val activity: Activity get() = screen.get()

    @After
    fun tearDown() {
        // RadarStateBus is used as a single shared object, so the state a test published is reset
        // to an empty RadarState before the next test runs.
        RadarStateBus.publish(RadarState())
        // Every test launches the screen first; otherwise end() would fail on the unset lateinit.
        screen.end()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume; the idle lets the first
        // composition and its pending work run before any lookup.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(200)
    }

    /**
     * Compares against the resource formatted with args, as the screen shows it, e.g. the paused
     * title with its formatted end time.
     */
    private fun shows(res: Int, vararg args: Any) = activity.shows(app.getString(res, *args))

    private fun click(res: Int) {
        activity.click(app.getString(res))
        // A click can navigate or start the service, so more time is run off than after a plain
        // launch.
        idle(1_000)
    }

    private fun slide(range: ClosedFloatingPointRange<Float>, to: Float) {
        // Sliders are found by their value range, so each range must belong to one slider on the
        // screen; 0f..4f is the closing-ceiling index.
        val slider = activity.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(to)
        idle(300)
    }

    /**
     * The system adapter, which Robolectric shadows so bonds, names and the enabled state can be
     * set.
     */
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * A name's position in this list is the last digit of its address, so a device keeps the same
     * address across bond() calls.
     */
    private val deviceNames = listOf("Radar RTL515", "Radar Varia", "Tail light")

    /** Bonds the named devices alone, each under its own address. */
    private fun bond(vararg names: String) = names.map { name ->
        adapter.getRemoteDevice("AA:BB:CC:DD:EE:0${deviceNames.indexOf(name)}").also { shadowOf(it).setName(name) }
    }.also { shadowOf(adapter).setBondedDevices(it.toSet()) }

    /**
     * Grants scan, connect and the notifications permission, so neither the nearby-devices nor the
     * notifications warning appears.
     */
    private fun grantNearby() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )

    private fun openRadarSettings() {
        // Skips the first-run permission list, so launch lands on the main screen and the radar
        // settings header can be clicked.
        prefs.firstRunComplete = true
        launch()
        click(R.string.settings_radar_header)
    }

    @Test
    fun firstRunListsPermissionsThenTheCardFollowsTheLiveInputs() {
        launch()
        // Bluetooth is off, yet while setup is unfinished the permission list is shown instead of
        // the Bluetooth-off card.
        shadowOf(adapter).setEnabled(false)
        assertTrue(shows(R.string.permission_nearby_title))
        assertFalse(shows(R.string.main_status_bt_off_title))

        grantNearby()
        // Finishing setup marks the first run complete, enables the service and starts
        // BikeRadarService; the card then shows Bluetooth off.
        click(R.string.main_finish_setup)
        assertTrue(prefs.firstRunComplete && prefs.serviceEnabled)
        assertEquals(BikeRadarService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(shows(R.string.permission_nearby_title))
        assertTrue(shows(R.string.main_status_bt_off_title))

        // The poll reads Bluetooth every 5 s of wall time; a new screen reads it at once.
        shadowOf(adapter).setEnabled(true)
        screen.recreate()
        idle(300)
        // Bluetooth is on but nothing is bonded.
        assertTrue(shows(R.string.main_status_not_paired_title))

        bond("Radar RTL515")
        screen.recreate()
        idle(300)
        // A bonded radar without any published state gives the waiting card.
        assertTrue(shows(R.string.main_status_waiting_title))

        // A state stamped with the current wall time counts as fresh radar data, so the card turns
        // live.
        RadarStateBus.publish(RadarState(emptyList(), System.currentTimeMillis(), DataSource.V2))
        idle(300)
        assertTrue(shows(R.string.main_status_live_title))

        val until = System.currentTimeMillis() + 3_600_000
        prefs.setPausedUntilEpochMs(until)
        idle(300)
        // The paused title takes the end time in the device's time format.
        assertTrue(shows(R.string.main_status_paused_title, DateFormat.getTimeFormat(app).format(Date(until))))

        prefs.setServiceEnabled(false)
        idle(300)
        // The service being off outranks the pause, as in the deriver's rule order.
        assertTrue(shows(R.string.main_status_service_off_title))
    }

    @Test
    fun setupPinsTheOnlyRadarAndTheListPinsTheChosenDevice() {
        // With a single bonded radar, finishing setup pins it as radarMac without asking.
        val (radar) = bond("Radar RTL515")
        grantNearby()
        launch()
        click(R.string.main_finish_setup)
        assertEquals(radar.address, prefs.radarMac)
        // Builds the service from the very intent the activity started; creating it opens one GATT
        // connection to the pinned radar.
        val service = Robolectric.buildService(BikeRadarService::class.java, shadowOf(app).nextStartedService).create()
        idle(300)
        assertEquals(1, shadowOf(radar).bluetoothGatts.size)
        service.destroy()
        // A single radar brings up no chooser.
        assertFalse(shows(R.string.main_radar_pick_title))

        // Two radars: the chooser lists both, and a tap pins the other.
        val two = bond("Radar RTL515", "Radar Varia")
        // Recreating reads the new bond list, which now holds two radars.
        screen.recreate()
        idle(300)
        activity.click("Radar Varia")
        assertEquals(two[1].address, prefs.radarMac)

        // A device that no radar name marks is offered beside the radar.
        val marked = bond("Radar RTL515", "Tail light")
        screen.recreate()
        idle(300)
        // The radar stays listed next to the unmarked device.
        assertTrue(activity.shows("Radar RTL515"))
        activity.click("Tail light")
        assertEquals(marked[1].address, prefs.radarMac)
    }

    @Test
    fun stopScanningStopsTheServiceAndTheOffCardStartsItAgain() {
        grantNearby()
        prefs.setServiceEnabled(true)
        // A pause is set first so the test can see stop scanning clear it to 0.
        prefs.setPausedUntilEpochMs(System.currentTimeMillis() + 600_000)
        openRadarSettings()
        click(R.string.settings_radar_stop_scanning)
        assertEquals(BikeRadarService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.serviceEnabled)
        assertEquals(0L, prefs.snapshot().pausedUntilEpochMs)
        assertTrue(shows(R.string.settings_radar_scanning_stopped_title))

        // Back returns to the main screen, where tapping the service-off card enables and starts
        // the service again.
        screen.get().onBackPressedDispatcher.onBackPressed()
        idle(300)
        click(R.string.main_status_service_off_title)
        assertTrue(prefs.serviceEnabled)
        assertEquals(BikeRadarService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(shows(R.string.main_status_service_off_title))
    }

    @Test
    fun radarSettingsWriteSlidersOnReleaseSwitchesAtOnceAndTheSide() {
        openRadarSettings()
        assertTrue(shows(R.string.settings_radar_alert_distance_title))

        // The alert-distance slider (10 to 40 m) stores alertRangeRear; the closing ceiling stores
        // the stop of its index, the last stop meaning no ceiling.
        slide(10f..40f, 25f)
        assertEquals(25, prefs.alertRangeRear)
        // Index 1 of the five closing-ceiling stops stores 40 into alertRangeFront.
        slide(0f..4f, 1f)
        assertEquals(40, prefs.alertRangeFront)
        slide(0f..4f, 4f)
        // Index 4, the last stop, stores null.
        assertNull(prefs.alertRangeFront)

        // The overlay rows store what the strip reads: its range, its window's opacity, its height.
        slide(10f..80f, 70f)
        slide(0.5f..1f, 0.5f)
        slide(70f..100f, 85f)
        assertEquals(Triple(70, 0.5f, 85), Triple(prefs.visualMaxDistanceM, prefs.overlayOpacity, prefs.overlayHeightPercent))
        // The strip range is shown formatted in meters.
        assertTrue(shows(R.string.settings_radar_meters_value, 70))

        // The sound switch shows and stores walkAwayEnabled.
        val before = prefs.walkAwayEnabled
        click(R.string.settings_radar_sound_title)
        assertEquals(!before, prefs.walkAwayEnabled)

        // The adaptive-overlay row opens the side picker.
        assertFalse(prefs.overlayOnLeft)
        click(R.string.settings_radar_adaptive_overlay_distance_title)
        click(R.string.settings_radar_overlay_side_left)
        assertTrue(prefs.overlayOnLeft)
        // Picking a side closes the picker.
        assertFalse(shows(R.string.settings_radar_overlay_side_left))
    }

    @Test
    fun eachAlertSoundRowPlaysItsCue() {
        openRadarSettings()
        // Opens the list of alert sounds.
        click(R.string.settings_radar_sound_test_title)
        // Each row and the tones it must play, in order: the beeps repeat one, two or three times,
        // the urgent cue plays three high tones, and each of the other cues plays a single tone.
        val expected = listOf(
            R.string.alert_sound_beep1 to List(1) { ToneGenerator.TONE_PROP_BEEP },
            R.string.alert_sound_beep2 to List(2) { ToneGenerator.TONE_PROP_BEEP },
            R.string.alert_sound_beep3 to List(3) { ToneGenerator.TONE_PROP_BEEP },
            R.string.alert_sound_urgent to List(3) { ToneGenerator.TONE_CDMA_HIGH_L },
            R.string.alert_sound_clear to listOf(ToneGenerator.TONE_PROP_ACK),
            R.string.alert_sound_reconnected to listOf(ToneGenerator.TONE_PROP_PROMPT),
            R.string.alert_sound_dropped to listOf(ToneGenerator.TONE_CDMA_CALLDROP_LITE),
        )
        for ((row, tones) in expected) {
            // Played tones are recorded across rows, so the record is cleared before each row.
            ShadowToneGenerator.reset()
            click(row)
            // Multi-tone cues play over time; the idle lets the whole sequence finish before the
            // record is read.
            idle(2_000)
            // The row's label is the failure message, naming the row that played the wrong tones.
            assertEquals(app.getString(row), tones, ShadowToneGenerator.getPlayedTones().map { it.type() })
        }
    }
}

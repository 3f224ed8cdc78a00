/*
 * The foreground service under Robolectric: the boot start and its conditions, each preference it
 * follows while it runs, what stopping it ends, a radar bonded while it runs, and the overlay strip
 * with and without the overlay permission (the strip's boxes are read from the fills it draws).
 */
package es.valbelor.bikeradar

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.bluetooth.BluetoothManager
import es.valbelor.bikeradar.data.Prefs
import java.io.File
import java.util.UUID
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * Each test drives the service through Robolectric's ServiceController and checks its results
 * through shadows, the shared buses and the link journal file.
 */
@RunWith(RobolectricTestRunner::class)
class BikeRadarServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val nearby = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @After
    fun clearBuses() {
        // The radar and e-bike buses outlive a single test, so they are emptied afterwards to keep
        // one test's vehicles or e-bike state out of the next.
        RadarStateBus.publish(RadarState())
        EBikeStateBus.reset()
    }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * A missing journal file reads as an empty list, so a count of zero means nothing was logged.
     */
    private fun journal(): List<String> =
        File(app.getExternalFilesDir(null), "link-journal.txt").takeIf { it.exists() }?.readLines().orEmpty()

    private fun start(): ServiceController<BikeRadarService> {
        // Both flags are set before create so the service starts as it would after setup has
        // finished; idle(0) then runs the work it posted during start.
        prefs.firstRunComplete = true
        prefs.setServiceEnabled(true)
        return Robolectric.buildService(BikeRadarService::class.java).create().startCommand(0, 1).also { idle(0) }
    }

    private fun boot(): Intent? {
        // The receiver is called directly and not through a broadcast; nextStartedService takes
        // the start from the queue, so each call sees only the start made by its own attempt.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsTheServiceInTheForegroundOnlyWhenEverythingAllows() {
        prefs.setServiceEnabled(true)
        shadowOf(app).grantPermissions(*nearby)
        assertNull(boot()) // first run not complete
        prefs.firstRunComplete = true
        prefs.setServiceEnabled(false)
        assertNull(boot())
        prefs.setServiceEnabled(true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertNull(boot())
        shadowOf(app).grantPermissions(*nearby)
        val intent = boot()!!
        assertEquals(BikeRadarService::class.java.name, intent.component!!.className)
        val lines = ShadowLog.getLogsForTag("BikeRadar.Boot").map { it.msg }
        // There are four boot attempts and four log lines; only the last attempt, with setup done,
        // the service enabled and both nearby permissions granted, logs started=true.
        assertEquals(listOf(false, false, false, true), lines.map { "started=true" in it })

        val service = Robolectric.buildService(BikeRadarService::class.java, intent).create().startCommand(0, 1).get()
        // Starting with the boot intent must put the service in the foreground with the service
        // channel and its title.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("bike_radar_service", notification.channelId)
        assertEquals(app.getString(R.string.notif_service_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun followsEachPreferenceWhileRunningAndStopsEverythingWithTheService() {
        val radarA = "AA:00:00:00:00:01"
        val radarB = "AA:00:00:00:00:02"
        val ebike = "EB:00:00:00:00:01"
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(
            listOf(radarA, radarB, ebike).map { mac ->
                adapter.getRemoteDevice(mac).also { shadowOf(it).setName(if (mac == ebike) "eBike drive" else "Radar") }
            }.toSet()
        )
        prefs.setRadarPin(radarA, "Radar", false)
        // The radar is pinned but the service is paused for ten minutes, so no link is made at
        // start.
        prefs.setPausedUntilEpochMs(System.currentTimeMillis() + 600_000)
        val controller = start()
        val service = controller.get()
        assertNull(service.radarLink)
        // Clearing the pause links the pinned radar without a restart, and pinning another radar
        // moves the link to it.
        prefs.setPausedUntilEpochMs(0)
        idle(0)
        assertEquals(radarA, service.radarLink?.mac)
        prefs.setRadarPin(radarB, "Radar", false)
        idle(0)
        assertEquals(radarB, service.radarLink?.mac)

        prefs.alertVolume = 35
        idle(0)
        // volumePct is read by reflection from the beeper; the test expects the new volume there
        // after one idle.
        assertEquals(35, ReflectionHelpers.getField<Int>(service.alertBeeper, "volumePct"))

        prefs.eBikeDataEnabled = true
        idle(0)
        val reader = service.ebikeStatusReader!!
        // One frame is fed first so that turning the feature off has a reader and e-bike state to
        // clear.
        service.onEBikeFrame(LiveDataSnapshot(ebike, UUID.randomUUID(), byteArrayOf(1), 0L))
        prefs.eBikeDataEnabled = false
        idle(0)
        assertTrue(reader.isCancelled)
        assertNull(service.ebikeStatusReader)
        assertNull(EBikeStateBus.state.value)
        // The journal must hold exactly one "switched off" line for this toggle.
        assertEquals(1, journal().count { it.endsWith("ebike data switched off") })

        prefs.eBikeDataEnabled = true
        idle(0)
        val second = service.ebikeStatusReader!!
        // Destroying the service must end the radar link, the e-bike reader and the beeper.
        controller.destroy()
        idle(0)
        assertNull(service.radarLink)
        assertTrue(second.isCancelled)
        assertNull(service.alertBeeper)
        // A pin change after destroy must not create a link, which shows the settings listener
        // stopped with the service.
        prefs.setRadarPin(radarA, "Radar", false)
        idle(0)
        assertNull(service.radarLink)
    }

    @Test
    fun aRadarBondedWhileRunningLinksWhenItIsTheOnlyRadar() {
        shadowOf(app).grantPermissions(*nearby)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The helper acts out a system bond: it updates the bonded set, marks the device bonded,
        // sends ACTION_BOND_STATE_CHANGED and runs the queued work.
        fun bonded(mac: String, vararg already: BluetoothDevice) = adapter.getRemoteDevice(mac).also {
            shadowOf(it).setName("Radar RTL515")
            shadowOf(adapter).setBondedDevices(setOf(it, *already))
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            app.sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, it)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
            )
            idle(0)
        }
        val controller = start()
        assertNull(controller.get().radarLink)
        val radar = bonded("AA:00:00:00:00:01")
        assertEquals(radar.address, controller.get().radarLink?.mac)
        // A single GATT connection must be opened for the new radar.
        assertEquals(1, shadowOf(radar).bluetoothGatts.size)
        controller.destroy()

        // Beside a second radar and with no pin there is no active radar.
        shadowOf(adapter).setBondedDevices(emptySet())
        // The bonded set was cleared so the second service starts with no radar; the new radar is
        // then bonded beside the first with no pin, so two candidates leave no link.
        val again = start()
        bonded("AA:00:00:00:00:02", radar)
        assertNull(again.get().radarLink)
    }

    @Test
    fun stripAttachesWhereChosenAndDrawsTheVehicles() {
        ShadowSettings.setCanDrawOverlays(true)
        prefs.overlayOpacity = 0.5f
        val controller = start()
        val strip = overlays().single() as RadarOverlayView
        val density = app.resources.displayMetrics.density
        fun params() = strip.layoutParams as WindowManager.LayoutParams
        // By default the strip sits top-right, takes the opacity setting as its window alpha, and
        // is 130 dp wide converted to pixels.
        assertEquals(Gravity.RIGHT or Gravity.TOP, params().gravity)
        assertEquals(0.5f, params().alpha)
        assertEquals((130 * density).toInt(), params().width)
        // Side and width changes reach the attached window's parameters while the service runs.
        prefs.overlayOnLeft = true
        prefs.overlayNarrow = true
        idle(0)
        assertEquals(Gravity.LEFT or Gravity.TOP, params().gravity)
        assertEquals((80 * density).toInt(), params().width)

        // Distance only (V1) over the default 60 m: danger within 20 m, warning to 40 m, then safe.
        val vehicles = listOf(Vehicle(1, 10, -8f), Vehicle(2, 30, -5f), Vehicle(3, 55, -2f))
        RadarStateBus.publish(RadarState(vehicles, 1_000L, DataSource.V1))
        idle(0)
        val w = params().width
        val h = 400
        strip.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // drawRect does not call super, so the subclass only records filled rectangles and their
        // colours, in draw order, and paints nothing.
        fun fills() = mutableListOf<Pair<RectF, Int>>().also { fills ->
            strip.draw(object : Canvas(bitmap) {
                override fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) {
                    if (p.style == Paint.Style.FILL) fills += RectF(l, t, r, b) to p.color
                }
            })
        }
        val boxes = fills().drop(1) // the first fill is the strip's background
        // Colours are masked to RGB so the strip's alpha cannot change the comparison; the order
        // is danger, warning, safe for 10, 30 and 55 m.
        assertEquals(listOf(0xDC2626, 0xFFB000, 0x2EA043), boxes.map { it.second and 0xFFFFFF })
        // A larger top means lower on the strip, so nearer vehicles are drawn further down.
        assertTrue(boxes[0].first.top > boxes[1].first.top && boxes[1].first.top > boxes[2].first.top)
        // Over 90 m the thirds move out; at 80 % the strip's background ends at 320 of 400 px.
        prefs.visualMaxDistanceM = 90
        prefs.overlayHeightPercent = 80
        val moved = fills()
        // The first fill is the background; at 80 % of 400 px it ends at 320.
        assertEquals(320f, moved[0].first.bottom)
        // With thirds at 30 and 60 m, 10 m and 30 m both read as danger, so the test counts a
        // distance equal to the boundary in the nearer band; 55 m reads as warning.
        assertEquals(listOf(0xDC2626, 0xDC2626, 0xFFB000), moved.drop(1).map { it.second and 0xFFFFFF })

        // Only the time each vehicle was heard differs: overlayRenderEquivalent, no redraw.
        shadowOf(strip).clearWasInvalidated()
        // Only heardAtMs changes here, so the strip must not be invalidated.
        RadarStateBus.publish(RadarState(vehicles.map { it.copy(heardAtMs = 5L) }, 1_000L, DataSource.V1))
        idle(0)
        assertFalse(shadowOf(strip).wasInvalidated())
        // Dropping a vehicle is a visible change, so the strip must redraw.
        RadarStateBus.publish(RadarState(vehicles.drop(1), 1_000L, DataSource.V1))
        idle(0)
        assertTrue(shadowOf(strip).wasInvalidated())

        controller.destroy()
        // Destroying the service removes the strip from the window manager.
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun withoutTheOverlayPermissionNothingAttachesAndTheJournalSaysSoOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        start()
        // The setting change causes another attempt to attach, but the journal must still hold a
        // single line for the missing permission.
        prefs.overlayNarrow = true
        idle(0)
        assertTrue(overlays().isEmpty())
        assertEquals(1, journal().count { it.endsWith("overlay not shown: overlay permission not granted") })
    }
}

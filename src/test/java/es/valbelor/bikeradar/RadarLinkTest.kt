/*
 * The radar link session against a bonded radar played through Robolectric's Bluetooth shadows
 * (the radar's service laid out with RadarGatt's UUIDs), on the main looper so that delays run on
 * its virtual clock; the main card following the running service's link; then the rules of the V1
 * decoder and the light's day/night planner.
 */
package es.valbelor.bikeradar

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import es.valbelor.bikeradar.LightAutoModeDecider.Phase
import es.valbelor.bikeradar.RadarLinkVisualDecider.LinkVisual
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ipc.RadarControlBridge
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RadarLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mac = "C0:FF:EE:00:00:01"
    private val journal = mutableListOf<String>()
    private val visuals = mutableListOf<LinkVisual>()
    private val scope = CoroutineScope(SupervisorJob() + Handler(Looper.getMainLooper()).asCoroutineDispatcher())
    private lateinit var device: BluetoothDevice
    private lateinit var controller: RadarLinkController

    // The stand-in radar: its service with the V1 and V2 streams and the light.
    private val service = BluetoothGattService(RadarGatt.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val v1 = notifying(RadarGatt.V1)
    private val v2 = notifying(RadarGatt.V2)
    private val light = BluetoothGattCharacteristic(
        RadarGatt.LIGHT, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).also { service.addCharacteristic(it) }

    private fun notifying(uuid: java.util.UUID) = BluetoothGattCharacteristic(
        uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).also {
        it.addDescriptor(BluetoothGattDescriptor(RadarGatt.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(it)
    }

    @Before
    fun bondRadar() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        device = adapter.getRemoteDevice(mac)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    @After
    fun end() {
        if (::controller.isInitialized) controller.stop()
        idle(0)
        scope.cancel()
    }

    /** Starts the session with its clock at [startUtc] on the looper's time. */
    private fun start(startUtc: String = "2024-03-20T12:00:00Z") {
        val offset = Instant.parse(startUtc).toEpochMilli() - SystemClock.uptimeMillis()
        controller = RadarLinkController(context, mac, { journal += it }, null, { visuals += it }, { offset + SystemClock.uptimeMillis() })
        controller.start(scope)
    }

    /** The radar answers the [index]th connect; [onLightWrite] sees each light write and gives its status. */
    private fun link(index: Int = 0, onLightWrite: (() -> Int)? = null): BluetoothGatt {
        idle(0)
        val gatt = shadowOf(device).bluetoothGatts[index]
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(v1)
        shadow.allowCharacteristicNotification(v2)
        if (onLightWrite != null) {
            val real = shadow.gattCallback
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = real.onConnectionStateChange(g, s, n)
                override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = real.onServicesDiscovered(g, s)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = real.onDescriptorWrite(g, d, s)
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) =
                    real.onCharacteristicWrite(g, c, onLightWrite())
                override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = real.onCharacteristicChanged(g, c)
            })
        }
        shadow.notifyConnection(mac)
        idle(0)
        return gatt
    }

    private fun notify(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, vararg bytes: Int) {
        c.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c)
        idle(0)
    }

    /** V2 frames once a second for [seconds]. */
    private fun stream(gatt: BluetoothGatt, seconds: Int) = repeat(seconds) {
        notify(gatt, v2, 0x01)
        idle(1_000)
    }

    private fun written(gatt: BluetoothGatt) = shadowOf(gatt).latestWrittenBytes.toList()

    @Test
    fun linksEnablesNotificationsAndPublishesV1Vehicles() {
        start()
        val gatt = link()
        val on = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        assertArrayEquals(on, v1.getDescriptor(RadarGatt.CCCD).value)
        assertArrayEquals(on, v2.getDescriptor(RadarGatt.CCCD).value)
        assertTrue(controller.linkState.snapshot().radarGattActive)
        assertTrue(journal.contains("radar link open"))

        notify(gatt, v2, 0x01)
        assertTrue(controller.linkState.snapshot().radarStreaming)
        // Threat frame: id 5 at 30 m and id 3 at 12 m.
        notify(gatt, v1, 0x12, 0x85, 30, 0, 0x83, 12, 0)
        val state = RadarStateBus.state.value
        assertEquals(listOf(3 to 12, 5 to 30), state.vehicles.map { it.id to it.distanceM })
        assertEquals(DataSource.V1, state.source)
        // On an empty road the radar sends only heartbeats, and each keeps the stream live.
        repeat(3) { stream(gatt, 3); notify(gatt, v1, 0x01) }
        assertTrue(radarStreamIsLive(RadarStateBus.state.value, controller.clock()))
    }

    @Test
    fun lightTakesThePhaseModeAndAFailedSetIsRetriedThenReported() {
        Prefs(context).apply {
            radarLightAutoModeEnabled = true
            manualLocationLat = 0.0
            manualLocationLon = 0.0
        }
        // Midnight on the equator: night.
        start("2024-03-20T00:00:00Z")
        val gatt = link()
        assertEquals(listOf(RadarLightMode.NIGHT_FLASH.code.toByte()), written(gatt))
        controller.stop()
        idle(0)

        start("2024-03-20T00:00:00Z")
        var writes = 0
        val failing = link(1) { writes++; BluetoothGatt.GATT_FAILURE }
        stream(failing, 3)
        assertEquals(3, writes)
        assertFalse(journal.any { it.startsWith("radar light set failed") })
        // The radar still streams after the last try, so the failure is the light's.
        stream(failing, 4)
        assertTrue(journal.contains("radar light set failed phase=NIGHT mode=NIGHT_FLASH"))
    }

    @Test
    fun controlRequestSetsTheLightWhileLinked() {
        start()
        val gatt = link()
        assertEquals(true, RadarControlBridge.request(RadarLightMode.SOLID))
        assertEquals(listOf(RadarLightMode.SOLID.code.toByte()), written(gatt))
        assertTrue(controller.radarLightUserOverride)
        assertTrue(journal.contains("radar light set for another app mode=SOLID applied=true"))
        controller.stop()
        idle(0)
        assertNull(RadarControlBridge.request(RadarLightMode.SOLID))
    }

    @Test
    fun v2SilenceTearsDownAndTheSessionReconnectsAfterThePlannedDelay() {
        start()
        val gatt = link()
        notify(gatt, v2, 0x01)
        assertEquals(LinkVisual.LIVE, visuals.last())

        idle(6_000)
        assertFalse(shadowOf(gatt).isConnected)
        assertTrue(journal.any { it.startsWith("radar V2 stream silent") })
        assertEquals(LinkVisual.RECONNECTING, visuals.last())
        assertEquals(null, controller.linkState.snapshot().radarConnectStartMs)
        // A link that streamed retries after the fast 1.5 s.
        idle(1_400)
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        idle(200)
        val again = link(1)
        notify(again, v2, 0x01)
        assertEquals(LinkVisual.LIVE, visuals.last())
        assertTrue(journal.contains("radar streaming again"))
    }

    // Instrumenting the app's classes puts the service's clock (System.currentTimeMillis) on the looper's time.
    @Test
    @Config(instrumentedPackages = ["es.valbelor.bikeradar"])
    fun mainCardShowsConnectingThenRideOverFromTheServicesLink() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val prefs = Prefs(context)
        prefs.firstRunComplete = true
        prefs.radarLongOfflineThresholdMinutes = 1
        prefs.setRadarPin(mac, "Radar", false)
        prefs.setServiceEnabled(true)
        val service = Robolectric.buildService(BikeRadarService::class.java).create()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The status clock ticks on wall time; a new screen reads the link at once.
        fun shows(res: Int): Boolean {
            screen.recreate()
            idle(300)
            return screen.get().shows(context.getString(res))
        }
        val gatt = link()
        assertTrue(shows(R.string.main_status_connecting_title))

        // It streams, goes silent and is torn down; a minute off, the ride may end.
        stream(gatt, 2)
        idle(6_000)
        assertFalse(shows(R.string.main_status_ride_over_title))
        idle(60_000)
        assertTrue(shows(R.string.main_status_ride_over_title))
        service.destroy()
        screen.end()
    }

    @Test
    fun decoderRules() {
        var now = 1_000L
        val d = RadarV1Decoder({ now })
        fun feed(vararg b: Int) = d.feed(ByteArray(b.size) { b[it].toByte() })
        // Sentinel, reserved, ids without the high bit and a 0xFF second byte carry no vehicle.
        assertNull(feed(0x02, 0x00, 10, 0, 0xFD, 10, 0, 0x05, 10, 0, 0x86, 0xFF, 0))
        assertEquals(listOf(2 to 40), feed(0x02, 0x82, 40, 0)!!.vehicles.map { it.id to it.distanceM })
        // The same id replaces its track.
        val v = feed(0x22, 0x82, 35, 0, 0x84, 20, 0)!!.vehicles
        assertEquals(listOf(4 to 20, 2 to 35), v.map { it.id to it.distanceM })
        assertTrue(v.all { it.lateralUnknown && it.heardAtMs == 1_000L })
        // Not a threat frame: wrong nibble or length; counted as unparsed and only prunes.
        assertNull(feed(0x03, 0x82, 40, 0))
        assertNull(feed(0x02, 0x82, 40))
        // Expiry is strict: 2000 ms later the tracks stand, 1 ms more and a heartbeat prunes them.
        now = 3_000
        assertNull(feed(0x00))
        now = 3_001
        assertEquals(emptyList<Vehicle>(), feed(0x00)!!.vehicles)
        assertEquals("frames=9 hb=2 threat=3 rec=3 unparsed=2", d.sessionTally(9))
        d.reset()
        assertEquals("frames=0 hb=0 threat=0 rec=0 unparsed=0", d.sessionTally(0))
    }

    @Test
    fun lightPlanFollowsSunriseAndSunset() {
        fun at(t: String) = Instant.parse(t).toEpochMilli()
        fun near(expected: String, actual: Long?) =
            assertTrue("$actual vs $expected", Math.abs(actual!! - at(expected)) < 5 * 60_000)

        val night = LightAutoModeDecider.plan(at("2024-03-20T00:00:00Z"), 0.0, 0.0, false)
        assertEquals(Phase.NIGHT, night.initial)
        assertEquals(Phase.DAY, night.flipTo)
        near("2024-03-20T06:04:00Z", night.flipAt)
        val day = LightAutoModeDecider.plan(at("2024-03-20T12:00:00Z"), 0.0, 0.0, false)
        assertEquals(Phase.DAY, day.initial)
        near("2024-03-20T18:11:00Z", day.flipAt)
        // Madrid's midsummer sunrise (06:44 local) flips to day; an override leaves the start alone.
        val madrid = LightAutoModeDecider.plan(at("2024-06-21T02:00:00Z"), 40.42, -3.70, true)
        assertNull(madrid.initial)
        near("2024-06-21T04:44:00Z", madrid.flipAt)
        // Polar day and polar night hold with no flip.
        val polarDay = LightAutoModeDecider.plan(at("2024-06-21T00:00:00Z"), 80.0, 0.0, false)
        assertEquals(Phase.DAY to null, polarDay.initial to polarDay.flipAt)
        val polarNight = LightAutoModeDecider.plan(at("2024-12-21T12:00:00Z"), 80.0, 0.0, false)
        assertEquals(Phase.NIGHT to null, polarNight.initial to polarNight.flipAt)
        assertEquals(RadarLightMode.DAY_FLASH, LightAutoModeDecider.modeFor(Phase.DAY))
    }
}

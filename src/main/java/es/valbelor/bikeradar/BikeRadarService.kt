/*
 * The foreground service that watches the road behind the rider. It goes to the foreground with
 * its notification, then follows the stored preferences: the pinned radar and the pause end start
 * or swap the radar link session, the alert volume reaches the beeper, the overlay placement
 * reaches the strip and the reconnect banner, and the eBike data switch starts or stops the eBike
 * status reader. With no pin it links the only bonded radar, and a device bonded while it runs is
 * taken at once. Radar states from RadarStateBus are drawn in the overlay strip. Everything it
 * starts runs in one scope that onDestroy cancels.
 */
package es.valbelor.bikeradar

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import es.valbelor.bikeradar.data.Prefs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class BikeRadarService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs by lazy { Prefs(this) }

    val linkJournal by lazy { LinkEventJournal(this) }
    val rideStats = RideStats()
    val ebikeSnapshotCoordinator = EBikeSnapshotCoordinator()
    var alertBeeper: AlertBeeper? = null
        private set

    /** The strip of vehicles, and the host of the reconnect banner. */
    val overlayHost by lazy { WindowOverlayHost(this) { prefs.overlayOpacity } }
    val reconnectHost by lazy { WindowOverlayHost(this) { 1f } }
    private val reconnectBanner by lazy {
        ReconnectBanner(
            reconnectHost,
            { radarStreamIsLive(RadarStateBus.state.value, System.currentTimeMillis()) },
            ::clog,
            linkJournal::log,
        )
    }
    private var strip: RadarOverlayView? = null
    private var stripDenialLogged = false

    /** The running radar link session, or null while none runs. */
    var radarLink: RadarLinkController? = null
        private set(value) {
            field = value
            runningLink = value
        }
    var ebikeStatusReader: Job? = null
        private set

    /** Hands each device that becomes bonded while the service runs to [onDeviceBonded]. */
    private val bondReceiver = object : BroadcastReceiver() {
        private val bonded = DeviceBondedReference(this@BikeRadarService)

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) != BluetoothDevice.BOND_BONDED) return
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            bonded(device.address, runCatching { device.name }.getOrNull())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, ServiceNotifications(this).foreground(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        clog("# service started")
        alertBeeper = AlertBeeper(this)
        scope.launch { RadarMacFlow(prefs.flow).collect(PinFollowingCollector(this@BikeRadarService)) }
        scope.launch { PausedUntilFlow(prefs.flow).collect(PinIdleCollector(this@BikeRadarService)) }
        scope.launch { AlertVolumeFlow(prefs.flow).collect(AlertVolumeCollector(this@BikeRadarService)) }
        scope.launch {
            val geometry = OverlayGeometryCollector(this@BikeRadarService)
            prefs.flow.collect {
                geometry.emit(it)
                showStrip()
            }
        }
        scope.launch { EbikeDataFlow(prefs.flow).collect(EbikeSwitchCollector(this@BikeRadarService)) }
        scope.launch { RadarStateBus.state.collect { strip?.render(it) } }
        // A radar that reports distance only gets the compact strip, when the strip is narrow.
        scope.launch {
            RadarStateBus.state.map { it.source }.distinctUntilChanged().collect { source ->
                val bonded = RadarSelection.bondedDevices(this@BikeRadarService)
                overlayHost.setRangeOnly(
                    RadarSelection.reportsDistanceOnly(source, prefs.rangeOnlyRadarMac, prefs.radarMac, bonded)
                )
            }
        }
        scope.launch(block = KickstartFromCacheBlock(this))
        ContextCompat.registerReceiver(
            this, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(bondReceiver)
        scope.cancel()
        radarLink?.stop()
        radarLink = null
        stopEBikeReader()
        strip?.let(overlayHost::detach)
        strip = null
        reconnectBanner.remove()
        alertBeeper?.release()
        alertBeeper = null
        clog("# service stopped")
        super.onDestroy()
    }

    /** The service's capture log. */
    fun clog(line: String) {
        Log.i(TAG, line)
    }

    /** Attaches the strip once the overlay permission allows it; a refusal is journaled once. */
    private fun showStrip() {
        if (strip != null) return
        if (!overlayHost.canDrawOverlays()) {
            if (!stripDenialLogged) {
                stripDenialLogged = true
                clog("# overlay: SYSTEM_ALERT_WINDOW not granted")
                linkJournal.log("overlay not shown: overlay permission not granted")
            }
            return
        }
        val view = overlayHost.createView()
        view.render(RadarStateBus.state.value)
        val error = overlayHost.attach(view)
        if (error == null) strip = view else clog("# overlay addView failed: $error")
    }

    fun setReconnectBanner(visual: RadarLinkVisualDecider.LinkVisual) {
        scope.launch { reconnectBanner.show(visual) }
    }

    /** Stops the running link when the pin no longer allows its radar. */
    fun followRadarPin() {
        val link = radarLink ?: return
        val pin = prefs.snapshot().radarMac.ifBlank { null }
        if (!RadarSelection.shouldLinkRadar(link.mac, pin == null, pin, RadarSelection.bondedMacs(this))) {
            clog("# radar pin moved off ${link.mac}")
            link.stop()
            radarLink = null
        }
    }

    /**
     * Starts the link session for the pinned radar, or with no pin for the active one (the only
     * bonded radar), unless one runs, the service is off or paused.
     */
    fun startPinIfIdle() {
        if (radarLink != null) return
        val p = prefs.snapshot()
        if (!p.serviceEnabled || p.pausedUntilEpochMs > System.currentTimeMillis()) return
        val bonded = RadarSelection.bondedDevices(this)
        val mac = p.radarMac.ifBlank { null } ?: RadarSelection.activeRadar(bonded, null)?.mac ?: return
        if (!RadarSelection.mayStartLink(mac, bonded.mapTo(HashSet()) { it.mac })) return
        clog("# radar link start $mac")
        radarLink = RadarLinkController(this, mac, linkJournal::log, alertBeeper, ::setReconnectBanner)
            .also { it.start(scope) }
    }

    /** Takes each device the adapter already holds bonded as if it had just bonded. */
    fun kickstartFromCache() {
        RadarSelection.bondedDevices(this).forEach { onDeviceBonded(it.mac, it.name) }
    }

    /** Records the device's slug, then starts what may have waited for it. */
    fun onDeviceBonded(mac: String, name: String?) {
        macToSlug[mac.uppercase()] = slugOf(name ?: mac)
        startPinIfIdle()
        maybeStartEBikeReader()
    }

    fun resolveDashcamSlug(): String =
        (prefs.activeDashcamMac ?: prefs.dashcamMac)?.let { macToSlug[it.uppercase()] } ?: "dashcam"

    fun onEBikeFrame(snapshot: LiveDataSnapshot) {
        ebikeSnapshotCoordinator.accept(snapshot)
    }

    /** Starts the eBike status reader when the switch is on, none runs and an eBike is bonded. */
    fun maybeStartEBikeReader() {
        if (ebikeStatusReader?.isActive == true || !prefs.snapshot().eBikeDataEnabled) return
        val mac = RadarSelection.eBikeMac(RadarSelection.bondedDevices(this)) ?: return
        clog("# ebike reader start $mac")
        ebikeStatusReader = scope.launch { readEBike(mac) }
    }

    /** Cancels the reader and hands back its job, so the caller can wait for it to end. */
    fun stopEBikeReader(): Job? = ebikeStatusReader?.also {
        ebikeStatusReader = null
        it.cancel()
    }

    /**
     * Links the eBike and enables notifications on each characteristic that offers them, through
     * the link's BleOpQueue; every notification becomes a [LiveDataSnapshot].
     */
    private suspend fun readEBike(mac: String) = coroutineScope {
        val device = getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(mac) ?: return@coroutineScope
        val queue = BleOpQueue()
        val gatt = connectGattLe(this@BikeRadarService, device, true, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val notifying = gatt.services.flatMap { s ->
                    s.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                }
                launch { notifying.forEach { queue.writeCccd(gatt, it) } }
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = queue.onDone(status)

            @Deprecated("Called on every API level; the value form only from 33")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
                @Suppress("DEPRECATION")
                onEBikeFrame(LiveDataSnapshot(mac, c.uuid, c.value ?: return, System.currentTimeMillis()))
            }
        }) ?: return@coroutineScope
        try {
            awaitCancellation()
        } finally {
            gatt.close()
        }
    }

    /** Alert cues heard during the ride, counted by cue. */
    class RideStats {
        val cueCounts = ConcurrentHashMap<String, Int>()

        suspend fun observeAlertCue(cue: String) {
            cueCounts.merge(cue, 1, Int::plus)
        }
    }

    /** Hands eBike frames to [EBikeStateBus] and remembers whether any came since the last forget. */
    class EBikeSnapshotCoordinator {
        @Volatile private var seen = false

        fun accept(snapshot: LiveDataSnapshot) {
            seen = true
            EBikeStateBus.publish(snapshot)
        }

        fun hasEverSeenSnapshot(): Boolean = seen

        fun forget() {
            seen = false
        }
    }

    companion object {
        private const val TAG = "BikeRadar.Service"
        private const val NOTIFICATION_ID = 1

        /** The running service's radar link, where the screens read its state; null while none runs. */
        @Volatile
        var runningLink: RadarLinkController? = null
            private set

        /** Upper-case MAC to the slug its battery and HA entries are published under. */
        val macToSlug: MutableMap<String, String> = ConcurrentHashMap()

        /** "Radar RTL 515" becomes "radar_rtl_515". */
        private fun slugOf(name: String): String =
            name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }
}

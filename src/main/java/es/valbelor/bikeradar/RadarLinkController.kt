/*
 * The radar link session for one bonded radar. start runs a loop until stop: connect over LE,
 * discover the radar service, enable its notifications and set the light (ConnectAndRunSetup),
 * then stream: V1 frames become vehicles on RadarStateBus, V2 frames mark the link as streaming
 * and feed the watchdog that tears a silent link down. The light follows the day/night plan with
 * one AutoLightFlipAction per boundary. After each drop the loop waits ReconnectLoopPlanner's
 * delay, shows the reconnecting banner and cues the drop and the return as RadarDropDecider says.
 * The companion holds the session's steps that its action classes call.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import es.valbelor.bikeradar.LightAutoModeDecider.Phase
import es.valbelor.bikeradar.RadarLinkVisualDecider.LinkVisual
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ipc.RadarControlBridge
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class RadarLinkController(
    private val context: Context,
    val mac: String,
    val journal: (String) -> Unit,
    private val cues: CuePlayer?,
    private val onVisual: (LinkVisual) -> Unit,
    val clock: () -> Long = System::currentTimeMillis,
) {
    val linkState = RadarLinkCoordinator(clock)

    /** Set once another app's light request landed: the automatic light then leaves it alone. */
    @Volatile
    var radarLightUserOverride = false

    @Volatile
    var liveRadarGatt: BluetoothGatt? = null

    @Volatile
    var liveRadarQueue: BleOpQueue? = null

    @Volatile
    var lastV2FrameMs = 0L

    private val step = LoopStep()
    private val decoder = RadarV1Decoder(clock)
    private var loop: Job? = null

    // RadarDropDecider's streak, and what it decides from: when the dropped link was last heard
    // (null while live) and when the last vehicle was tracked.
    @Volatile private var dropCueMs: Long? = null
    @Volatile private var dropCueCount = 0
    @Volatile private var lastHeardMs: Long? = null
    @Volatile private var lastTrackMs: Long? = null

    fun radarLightWriteLanded() {
        radarLightUserOverride = true
    }

    fun start(scope: CoroutineScope) {
        if (loop == null) loop = scope.launch { superviseLoop() }
    }

    fun stop() {
        loop?.cancel()
        loop = null
    }

    private suspend fun superviseLoop() {
        var backoff = BASE_DELAY_MS
        try {
            while (true) {
                val streamed = connectAndRun()
                val prefs = Prefs(context)
                val now = clock()
                val offSince = linkState.snapshot().radarOffSinceMs
                val longOfflineMs = prefs.radarLongOfflineThresholdMinutes * 60_000L
                onVisual(RadarLinkVisualDecider.decide(false, offSince, now, longOfflineMs))
                cueDrop(now)
                val wait = ReconnectLoopPlanner.nextDelayMs(backoff, fastRetry = streamed)
                val longOffline = offSince != null && now - offSince >= longOfflineMs
                val factor = if (longOffline) prefs.radarLongOfflineCapSec * 1000L / BASE_DELAY_MS else BACKOFF_FACTOR
                backoff = if (streamed) BASE_DELAY_MS else ReconnectLoopPlanner.grow(backoff, BASE_DELAY_MS, factor, 0, 0)
                step.word = "waiting ${wait}ms"
                delay(wait)
            }
        } finally {
            onVisual(LinkVisual.LIVE)
        }
    }

    /** Fires the drop cue while the radar stays away, at most once per cooldown. */
    private fun cueDrop(now: Long) {
        val heard = lastHeardMs ?: return
        val riding = RadarDropDecider.trackActivityFreshAtDrop(heard, lastTrackMs, TRACK_GRACE_MS, DataSource.V1.hasRiderSpeed)
        val d = RadarDropDecider.decide(
            true, heard, riding, now, now - DROP_CUE_WINDOW_MS, DROP_CUE_COOLDOWN_MS, dropCueMs, true, dropCueCount,
        )
        dropCueMs = d.lastCueMs
        dropCueCount = d.cueCount
        if (d.fire) cues?.playRadarDropped()
    }

    /** The radar streams again: the banner goes, and the return is cued when the drop was. */
    private fun onStreaming(now: Long) {
        lastHeardMs = null
        onVisual(LinkVisual.LIVE)
        val d = RadarDropDecider.decide(true, null, false, now, 0L, DROP_CUE_COOLDOWN_MS, dropCueMs, true, dropCueCount)
        dropCueMs = d.lastCueMs
        dropCueCount = d.cueCount
        if (d.fireReconnect) cues?.playRadarReconnected()
    }

    /** One link from connect to close; true when it streamed. */
    @Suppress("DEPRECATION")
    private suspend fun connectAndRun(): Boolean {
        step.word = "connecting"
        val device = runCatching {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
                ?.firstOrNull { it.address.equals(mac, ignoreCase = true) }
        }.getOrNull() ?: return false
        val connected = CompletableDeferred<Boolean>()
        val discovered = CompletableDeferred<Boolean>()
        val ended = CompletableDeferred<Int>()
        val queue = BleOpQueue()
        val linkLock = Any()
        val linkDown = Ref.BooleanRef()
        val streamed = Ref.BooleanRef()
        val v2Frames = MutableStateFlow<Int>(0)
        val receipts = StreamReceipts()
        val markStreaming = MarkStreamingAction(linkLock, this, linkDown, streamed)
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected.complete(true)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connected.complete(false)
                    discovered.complete(false)
                    ended.complete(status)
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                discovered.complete(status == BluetoothGatt.GATT_SUCCESS)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = queue.onDone(status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = queue.onDone(status)

            @Deprecated("Called on every API level; the value form only from 33")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) {
                val value = c.value ?: return
                val now = clock()
                receipts.received(now)
                when (c.uuid) {
                    // A frame that changes no track (a heartbeat on an empty road) still shows the
                    // stream is live: the current state goes out with its new time.
                    RadarGatt.V1 -> (decoder.feed(value) ?: decoder.currentState()).let {
                        if (it.vehicles.isNotEmpty()) lastTrackMs = now
                        RadarStateBus.publish(it)
                    }
                    RadarGatt.V2, RadarGatt.PROBE12 -> {
                        v2Frames.update { n -> n + 1 }
                        lastV2FrameMs = now
                        if (markStreaming()) onStreaming(now)
                    }
                }
            }
        }
        val gatt = ConnectGattLe(context, device, false, callback) ?: return false
        var status = -1
        try {
            if (withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() } != true) return false
            step.word = "discovering"
            if (!gatt.discoverServices() || withTimeoutOrNull(CONNECT_TIMEOUT_MS) { discovered.await() } != true) return false
            val service = gatt.getService(RadarGatt.SERVICE)
            if (service == null) {
                journal("radar link: radar service not found")
                return false
            }
            val v2 = service.getCharacteristic(RadarGatt.V2)
            val light = service.getCharacteristic(RadarGatt.LIGHT)?.let { RadarLightController(gatt, it, queue) }
            decoder.reset()
            linkState.markLinkOpen(mac)
            journal("radar link open")
            service.getCharacteristic(RadarGatt.V1)?.let { queue.writeCccd(gatt, it) }
            val autoMode = Prefs(context).radarLightAutoModeEnabled && light != null
            val place = if (autoMode) LightAutoModeDecider.rideLocation(context) else null
            val planNow = { place?.let { LightAutoModeDecider.plan(clock(), it.first, it.second, radarLightUserOverride) } }
            val plan = planNow()
            val gattRef = Ref.ObjectRef<BluetoothGatt>().apply { element = gatt }
            status = coroutineScope {
                val jobs = this
                val setup = launch {
                    ConnectAndRunSetup(
                        v2 != null, autoMode, v2, queue, gattRef, service.getCharacteristic(RadarGatt.PROBE12),
                        linkLock, light.takeIf { autoMode }, plan?.initial, linkDown, light, this@RadarLinkController,
                        AtomicBoolean(), v2Frames, jobs, receipts,
                    ).run()
                    step.word = "linked"
                }
                if (v2 != null) launch { V2WatchdogAction(setup, this@RadarLinkController, receipts, step, gatt).invoke() }
                if (plan != null && light != null) launch {
                    var p = plan
                    while (p?.flipAt != null) {
                        AutoLightFlipAction(p.flipAt, clock(), setup, this@RadarLinkController, p.flipTo, light, linkLock, v2Frames, linkDown, receipts).invoke()
                        p = planNow()
                    }
                }
                ended.await().also { coroutineContext.cancelChildren() }
            }
            return streamed.element
        } finally {
            synchronized(linkLock) {
                linkDown.element = true
                liveRadarGatt = null
                liveRadarQueue = null
            }
            RadarControlBridge.uninstall()
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
            val now = clock()
            if (streamed.element) lastHeardMs = lastV2FrameMs
            linkState.markDisconnected(LinkLoss(now - lastV2FrameMs, status))
            if (streamed.element) journal("radar link lost, status=$status, last received ${receipts.receivedAgo(now)}")
            RadarStateBus.publish(RadarState(emptyList(), now, DataSource.NONE))
        }
    }

    companion object {
        private const val TAG = "BikeRadar.Radar"
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val BASE_DELAY_MS = 2_000L
        private const val BACKOFF_FACTOR = 8L
        private const val TRACK_GRACE_MS = 60_000L
        private const val DROP_CUE_WINDOW_MS = 600_000L
        private const val DROP_CUE_COOLDOWN_MS = 30_000L

        /** How long the stream must go on after a failed set to show that the radar still answers. */
        private const val ANSWER_WINDOW_MS = 3_000L

        /** Another app's light request: [writer] gets at most [timeoutMs]; true when the write landed. */
        fun writeLightForGrantedApp(writer: (RadarLightMode) -> Boolean, requested: RadarLightMode, timeoutMs: Long): Boolean =
            runBlocking(Dispatchers.IO) { withTimeoutOrNull(timeoutMs) { runInterruptible { writer(requested) } } } ?: false

        fun connectAndRunModeFor(controller: RadarLinkController, phase: Phase): RadarLightMode =
            LightAutoModeDecider.modeFor(phase)

        /**
         * Sets [mode] for [phase] with applyWithRetry. Null when the link is down or [stop] holds;
         * else the V2 frame count after the set and 1 when it landed, 0 when not.
         */
        suspend fun connectAndRunSetLight(
            controller: RadarLinkController,
            linkLock: Any,
            v2Frames: MutableStateFlow<Int>,
            linkDown: Ref.BooleanRef,
            light: RadarLightController,
            phase: Phase,
            mode: RadarLightMode,
            stop: () -> Boolean,
        ): Pair<Int, Int>? {
            if (synchronized(linkLock) { linkDown.element } || stop()) return null
            val setter = RadarLightModeSetter(light)
            val landed = applyWithRetry(stop) { setter(mode) }
            Log.i(TAG, "light phase=$phase mode=$mode landed=$landed")
            return v2Frames.value to (if (landed) 1 else 0)
        }

        /**
         * Reports a set that did not land, unless [stop] holds or the link went away: the radar
         * must still be streaming past [frames] for the failure to be the light's.
         */
        suspend fun connectAndRunReportFailedSet(
            v2Frames: MutableStateFlow<Int>,
            controller: RadarLinkController,
            linkLock: Any,
            receipts: StreamReceipts,
            linkDown: Ref.BooleanRef,
            phase: Phase,
            mode: RadarLightMode,
            frames: Int,
            landed: Int,
            stop: () -> Boolean,
        ) {
            if (landed != 0 || stop()) return
            delay(ANSWER_WINDOW_MS)
            val gone = synchronized(linkLock) { linkDown.element } || receipts.endedByApp
            if (gone || v2Frames.value <= frames) {
                Log.i(TAG, "light set for $phase not reported: the link went away")
                return
            }
            reportLightFailure(controller.context, controller.journal, "radar light set failed phase=$phase mode=$mode", "radar light")
        }

        /** Marks the link as streaming on its first V2 frame; true for that frame only. */
        fun connectAndRunMarkStreaming(linkLock: Any, controller: RadarLinkController, linkDown: Ref.BooleanRef, streamed: Ref.BooleanRef): Boolean {
            synchronized(linkLock) {
                if (linkDown.element || streamed.element) return false
                streamed.element = true
            }
            val back = controller.linkState.markConnected()
            controller.journal(if (back) "radar streaming again" else "radar streaming")
            return true
        }
    }
}

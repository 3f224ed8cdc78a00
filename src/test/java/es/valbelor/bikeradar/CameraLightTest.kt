/*
 * The camera light's initial write and day/night flip (cameraLightSetup, cameraLightFlip) through
 * the real link controller, light controller and op queue, on a GATT link played by Robolectric's
 * shadow, whose write callback completes the queue's operation.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import es.valbelor.bikeradar.LightAutoModeDecider.Phase
import es.valbelor.bikeradar.LightAutoModeDecider.Plan
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Runs under Robolectric so the Bluetooth GATT shadow and an application context exist. JUnit
 * builds a new instance for each test, so the journal, queue, shadow and flags below start fresh
 * every time.
 */
@RunWith(RobolectricTestRunner::class)
class CameraLightTest {
    /**
     * Receives the controller's journal lines. The tests expect it to stay empty unless a light
     * write fails while the link still answers.
     */
    private val journal = mutableListOf<String>()
    /**
     * The link is marked active from the start, so every test begins on an open camera link.
     */
    private val controller = CameraLightLinkController(RuntimeEnvironment.getApplication()) { journal += it }
        .apply { cameraLightGattActive = true }
    /**
     * This one queue is shared by the light controller, by setup and flip, and by the shadow's
     * write callback below.
     */
    private val queue = BleOpQueue()
    private val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"))
    private val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt).apply {
        setGattCallback(object : BluetoothGattCallback() {
            // Hands each write's status to the queue, which is how the queue learns whether the
            // operation in flight landed or failed.
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = queue.onDone(status)
        })
    }
    /**
     * The characteristic is attached to a new service so that it has a parent service before the
     * light controller writes to it.
     */
    private val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        .also { BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(it) }
    private val light = RadarLightController(gatt, characteristic, queue)
    /**
     * The second test sets this flag to show that a failed write is not journaled once the link is
     * down.
     */
    private val linkDown = AtomicBoolean(false)

    /**
     * coroutineScope returns only after every coroutine launched in it has finished, so any write
     * that setup starts is done before the next assertion reads the shadow. Each call gets a fresh
     * flag and a Ref that already holds the shadowed gatt.
     */
    private suspend fun setup(plan: Plan) = coroutineScope {
        cameraLightSetup(plan, controller, "cam", "Cam", light, this, linkDown, AtomicBoolean(false), Ref.ObjectRef<BluetoothGatt?>().apply { element = gatt }, queue)
    }

    /**
     * Traced: the first plan has no initial phase, so nothing is written. With the override on,
     * the NIGHT plan still writes nothing, since latestWrittenBytes is null. With the override
     * off, the same plan writes the single NIGHT_FLASH byte, and the journal stays empty because
     * every write succeeded.
     */
    @Test
    fun setupWritesTheInitialModeUnlessOverriddenOrHeldByHand() = runBlocking {
        setup(Plan(null, null, Phase.DAY))
        controller.cameraLightUserOverride = true
        setup(Plan(Phase.NIGHT, null, Phase.DAY))
        assertNull(shadow.latestWrittenBytes)
        controller.cameraLightUserOverride = false
        setup(Plan(Phase.NIGHT, null, Phase.DAY))
        assertArrayEquals(byteArrayOf(RadarLightMode.NIGHT_FLASH.code.toByte()), shadow.latestWrittenBytes)
        assertEquals(emptyList<String>(), journal)
    }

    /**
     * Write status 1 makes each write fail. The first setup journals the DAY_FLASH failure; the
     * second runs with linkDown set and adds nothing, so the journal holds exactly one line.
     */
    @Test
    fun aSetThatDidNotLandIsReportedOnlyWhileTheLinkAnswers() = runBlocking {
        shadow.setWriteCharacteristicResult(1)
        setup(Plan(Phase.DAY, null, Phase.NIGHT))
        linkDown.set(true)
        setup(Plan(Phase.DAY, null, Phase.NIGHT))
        assertEquals(listOf("camera light set failed mode=DAY_FLASH"), journal)
    }

    /**
     * The flip is launched while setupJob is still open. After 50 ms nothing has been written;
     * only once the job completes does the flip write the NIGHT_FLASH byte.
     */
    @Test
    fun flipWaitsForSetupThenWritesTheNewPhase() = runBlocking {
        val setupJob = Job()
        val flip = launch {
            cameraLightFlip(10, 0, setupJob, controller, Phase.NIGHT, "cam", "Cam", light, linkDown, AtomicBoolean(false), Ref.ObjectRef<BluetoothGatt?>().apply { element = gatt }, queue)
        }
        delay(50)
        assertNull(shadow.latestWrittenBytes)
        setupJob.complete()
        flip.join()
        assertArrayEquals(byteArrayOf(RadarLightMode.NIGHT_FLASH.code.toByte()), shadow.latestWrittenBytes)
    }
}

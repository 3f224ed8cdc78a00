/*
 * Radar consent and radar access for other apps, under Robolectric: a calling package is installed
 * with a signing certificate, the consent activity is driven through its Compose semantics, and the
 * access service is called through its binder with the caller's uid.
 */
package es.valbelor.bikeradar.access

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.IBinder
import android.os.Parcel
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import es.valbelor.bikeradar.DataSource
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarLightMode
import es.valbelor.bikeradar.RadarState
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.Vehicle
import es.valbelor.bikeradar.click
import es.valbelor.bikeradar.idle
import es.valbelor.bikeradar.nodes
import es.valbelor.bikeradar.shows
import es.valbelor.bikeradar.ipc.RadarControlBridge
import java.security.MessageDigest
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class RadarAccessTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A new store over the 'radar-access' shared preferences on each use, so assertions read what
     * the activity, decider and service have stored there.
     */
    private val store get() = PrefsRadarGrantStore(app.getSharedPreferences("radar-access", Context.MODE_PRIVATE))

    /**
     * Each test starts with RIDER installed, signed with key-a, before any consent or binder call
     * looks it up.
     */
    @Before
    fun installRider() = install(RIDER, RIDER_UID, "key-a")

    /**
     * RadarStateBus and RadarControlBridge are process-wide, so their state and the installed
     * control handler are reset to keep one test from steering the next.
     */
    @After
    fun resetBuses() {
        RadarStateBus.publish(RadarState())
        RadarControlBridge.uninstall()
    }

    @Test
    fun refusesUnattributableCallersAndConsentDuringARide() {
        // A null or uninstalled calling package finishes with result code 2; a current
        // scenarioTimeMs with source V1 on the bus counts as a ride and gives 1, even for the
        // installed rider.
        assertEquals(2, result(launch(null)).first)
        assertEquals(2, result(launch("com.example.unknown")).first)
        RadarStateBus.publish(RadarState(scenarioTimeMs = System.currentTimeMillis(), source = DataSource.V1))
        assertEquals(1, result(launch(RIDER)).first)
    }

    @Test
    fun noticeThenAskThenSaveChangeAndRevoke() {
        // The first visit shows the safety notice and hides the consent screen until the notice is
        // acknowledged.
        val first = launch(RIDER)
        assertTrue(first.shows(app.getString(R.string.safety_notice_ack)))
        assertFalse(first.shows(app.getString(R.string.radar_consent_title)))
        first.click(app.getString(R.string.safety_notice_ack))
        assertTrue(first.shows(app.getString(R.string.radar_consent_title)))
        // Index 0 is the read switch and index 1 the control switch; both start off and are turned
        // on here.
        first.toggle(0)
        first.toggle(1)
        first.click(app.getString(R.string.radar_consent_save))
        // Both extras come back true, and the stored certDigest is the lowercase hex SHA-256 of
        // the key-a bytes used as the package signature.
        assertEquals(Activity.RESULT_OK to (true to true), result(first))
        store.grantFor(RIDER)!!.run {
            assertTrue(read && control)
            assertEquals(digest("key-a"), certDigest)
        }

        // The notice was acknowledged once; the next visit edits the grant.
        val change = launch(RIDER)
        assertTrue(change.shows(app.getString(R.string.radar_consent_title_again)))
        // Toggling control again turns it off while read stays on, so the saved change keeps read
        // only.
        change.toggle(1)
        change.click(app.getString(R.string.radar_consent_save_change))
        assertEquals(Activity.RESULT_OK to (true to false), result(change))
        store.grantFor(RIDER)!!.run { assertTrue(read && !control) }

        val revoke = launch(RIDER)
        // Turning read off leaves both switches off on an existing grant, so the revoke action
        // shows, and the grant is deleted with both extras false.
        revoke.toggle(0)
        revoke.click(app.getString(R.string.settings_radar_access_revoke))
        assertEquals(Activity.RESULT_OK to (false to false), result(revoke))
        assertNull(store.grantFor(RIDER))
    }

    @Test
    fun accessServiceServesOnlyTheGrantedSigner() {
        // OTHER shares RIDER's signing key but has no grant of its own, so only the package and
        // uid can tell them apart.
        install(OTHER, OTHER_UID, "key-a")
        // The last lambda supplies 5 as the time, so the later check that lastUsedAtMs exceeds 5
        // shows the service records a newer use time.
        val decider = RadarConsentDecider(store, SystemPackageIdentity(app.packageManager), { false }, { 5L })
        assertEquals(Activity.RESULT_OK, decider.decide(RIDER, "Rider", read = true, control = true))
        RadarStateBus.publish(RadarState(listOf(Vehicle(7, 30, -5f)), 1234L, DataSource.V1))
        var asked: RadarLightMode? = null
        // The handler records the requested mode and returns true, which the service reports back
        // as applied.
        RadarControlBridge.install { asked = it; true }
        val binder = Robolectric.buildService(RadarAccessService::class.java).create().get().onBind(Intent())

        // A granted READ replies 1, then a bundle holding the source name and each vehicle's
        // distance, here just 30.
        call(binder, RIDER_UID, RadarAccessService.READ).run {
            assertEquals(1, readInt())
            val state = readBundle()!!
            assertEquals("V1", state.getString("source"))
            assertArrayEquals(intArrayOf(30), state.getIntArray("vehicleDistancesM"))
        }
        // A granted CONTROL replies two ints: 1 for allowed, then 1 because the handler returned
        // true.
        call(binder, RIDER_UID, RadarAccessService.CONTROL, "NIGHT_FLASH").run {
            assertEquals(1 to 1, readInt() to readInt())
        }
        assertEquals(RadarLightMode.NIGHT_FLASH, asked)
        assertTrue(store.grantFor(RIDER)!!.lastUsedAtMs > 5L)

        // No radar link: the request is allowed but not applied.
        RadarControlBridge.uninstall()
        call(binder, RIDER_UID, RadarAccessService.CONTROL, "OFF").run {
            assertEquals(1 to 0, readInt() to readInt())
        }

        // The unGranted OTHER uid gets 0; reinstalling RIDER signed with key-b changes its digest,
        // so READ and CONTROL both get 0 and the grant is marked refused.
        assertEquals(0, call(binder, OTHER_UID, RadarAccessService.READ).readInt())
        install(RIDER, RIDER_UID, "key-b")
        assertEquals(0, call(binder, RIDER_UID, RadarAccessService.READ).readInt())
        assertEquals(0, call(binder, RIDER_UID, RadarAccessService.CONTROL, "OFF").readInt())
        assertTrue(store.grantFor(RIDER)!!.refused)
    }

    @Test
    fun grantStorePutIsInsertOnlyAndKeyChecksFollowTheStoredDigest() {
        // Positional fields: package, digest 'd1', label, two timestamps, then read and control.
        val grant = RadarGrant(RIDER, "d1", "Rider", 1L, 0L, read = true, control = false)
        assertTrue(store.put(grant))
        // A second put for the same package returns false and leaves the stored grant as it was.
        assertFalse(store.put(grant.copy(control = true)))
        // A key check under a digest other than the stored 'd1' leaves the grant untouched; under
        // 'd1' with false it marks the grant refused.
        store.recordKeyCheck(RIDER, "d2", false)
        assertEquals(grant, store.grantFor(RIDER))
        store.recordKeyCheck(RIDER, "d1", false)
        assertTrue(store.grantFor(RIDER)!!.refused)
        // Revoke reports true only while a grant exists.
        assertTrue(store.revoke(RIDER))
        assertFalse(store.revoke(RIDER))
    }

    @Test
    fun primaryActionRevokesOnlyAnExistingGrantAndNeedsAChoiceOtherwise() {
        // With neither switch on, a new grant has nothing to do while an existing one is revoked;
        // any switch on allows.
        assertEquals(ConsentPrimaryAction.NOTHING, consentPrimaryAction(false, read = false, control = false))
        assertEquals(ConsentPrimaryAction.REVOKE, consentPrimaryAction(true, read = false, control = false))
        assertEquals(ConsentPrimaryAction.ALLOW, consentPrimaryAction(false, read = false, control = true))
        assertEquals(ConsentPrimaryAction.ALLOW, consentPrimaryAction(true, read = true, control = false))
    }

    /**
     * Installs a package with one signature built from the key's bytes and maps the uid to it, so
     * both the package lookup and the calling-uid lookup resolve to this caller.
     */
    private fun install(pkg: String, uid: Int, key: String) {
        val signing = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(key.toByteArray())))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = pkg }
            signingInfo = signing
        })
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
    }

    /**
     * Lowercase hex SHA-256 of the key bytes, the form compared against the stored certDigest.
     */
    private fun digest(key: String) =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The calling package is set on the controller's activity before setup runs its lifecycle, and
     * idle lets the Compose content settle before the test reads it.
     */
    private fun launch(caller: String?): Activity {
        val controller = Robolectric.buildActivity(RadarConsentActivity::class.java)
        shadowOf(controller.get()).setCallingPackage(caller)
        return controller.setup().get().also { idle() }
    }

    /**
     * Only a finished activity has a final result; extras missing from the result intent read as
     * false.
     */
    private fun result(a: Activity): Pair<Int, Pair<Boolean, Boolean>> {
        assertTrue(a.isFinishing)
        val data = shadowOf(a).resultIntent
        return shadowOf(a).resultCode to
            (data.getBooleanExtra("es.valbelor.bikeradar.extra.READ", false) to
                data.getBooleanExtra("es.valbelor.bikeradar.extra.CONTROL", false))
    }

    /**
     * Sets the caller's uid for the binder, writes the interface token and, for control, the mode
     * name; the reply is rewound to position 0 so reads start at its first value.
     */
    private fun call(binder: IBinder, uid: Int, code: Int, mode: String? = null): Parcel {
        ShadowBinder.setCallingUid(uid)
        val data = Parcel.obtain().apply { writeInterfaceToken(RadarAccessService.DESCRIPTOR); mode?.let(::writeString) }
        val reply = Parcel.obtain()
        binder.transact(code, data, reply, 0)
        reply.setDataPosition(0)
        return reply
    }

    // The read and control switches, in screen order.
    private fun Activity.toggle(index: Int) {
        // Switches are found by their ToggleableState property and clicked through their OnClick
        // action; idle then applies the recomposition.
        nodes().filter { SemanticsProperties.ToggleableState in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private companion object {
        const val RIDER = "com.example.rider"
        /**
         * Distinct uids, so calls are told apart by uid as well as by package.
         */
        const val RIDER_UID = 10_123
        const val OTHER = "com.example.other"
        const val OTHER_UID = 10_124
    }
}

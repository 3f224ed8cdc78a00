/*
 * The radar selection rules (RadarSelection, over DeviceNameMatcher's names) and the service's
 * permission checks (Permissions, PermissionSpecs), with the bonded list and grants played
 * through Robolectric's shadows.
 */
package es.valbelor.bikeradar

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.POST_NOTIFICATIONS
import android.bluetooth.BluetoothAdapter
import es.valbelor.bikeradar.RadarSelection.BondedRadar
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ui.PermissionSpecs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RadarSelectionTest {
    /**
     * Short alias so each assertion reads as a call on RadarSelection.
     */
    private val s = RadarSelection
    /**
     * Five bonded devices whose names the assertions rely on: only radar and combo pass
     * choosableRadars, cam is left out, bike is the device eBikeMac finds, and phones matches none
     * of these.
     */
    private val radar = BondedRadar("AA:01", "Rear Radar")
    private val combo = BondedRadar("AA:02", "Radar Cam")
    private val cam = BondedRadar("AA:03", "Front Cam")
    private val bike = BondedRadar("AA:04", "e-Bike drive")
    private val phones = BondedRadar("AA:05", "Headphones")
    /**
     * A getter rather than a stored value, so each use fetches the application Robolectric has set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun pinRuleDecidesWhichMacLinks() {
        val macs = setOf("AA:01", "AA:02")
        // Arguments are the candidate MAC, a Boolean, the pinned MAC and the bonded MACs; 'aa:01'
        // matches the pin 'AA:01' despite case, while 'AA:02' is refused because the pin AA:01 is
        // still in the bonded set.
        assertTrue(s.shouldLinkRadar("aa:01", false, "AA:01", macs))
        assertFalse(s.shouldLinkRadar("AA:02", true, "AA:01", macs))
        // A pin that is no longer bonded leaves it to the fallback; an empty list trusts the pin.
        assertTrue(s.shouldLinkRadar("AA:02", true, "AA:09", macs))
        assertFalse(s.shouldLinkRadar("AA:02", true, "AA:09", emptySet()))
        // With no pin at all, pinHolds is false even against an empty bonded set, so the
        // empty-list trust applies only to a pin that exists.
        assertFalse(s.pinHolds(null, emptySet()))
    }

    @Test
    fun linkSwapsOnlyToAnotherBondedRadar() {
        // A swap needs a current MAC, a candidate that differs from it ignoring case, and that
        // candidate in the bonded set; 'aa:02' still matches the bonded 'AA:02'.
        assertFalse(s.shouldReplaceLink("aa:01", "AA:01", setOf("AA:01")))
        assertFalse(s.shouldReplaceLink(null, "AA:01", setOf("AA:01")))
        assertFalse(s.shouldReplaceLink("AA:01", "AA:02", emptySet()))
        assertTrue(s.shouldReplaceLink("AA:01", "aa:02", setOf("AA:02")))
        // mayStartLink accepts an arbitrary MAC only while nothing is bonded; once AA:01 is
        // bonded, AA:09 is refused.
        assertTrue(s.mayStartLink("AA:09", emptySet()))
        assertFalse(s.mayStartLink("AA:09", setOf("AA:01")))
        // An unbonded current link (AA:09) gives way to a bonded candidate, even one in lower
        // case; a bonded current link or no current link stays.
        assertTrue(s.shouldReplaceUnpairedLink("AA:09", "aa:01", setOf("AA:01")))
        assertFalse(s.shouldReplaceUnpairedLink("AA:01", "AA:02", setOf("AA:01", "AA:02")))
        assertFalse(s.shouldReplaceUnpairedLink(null, "AA:01", setOf("AA:01")))
    }

    @Test
    fun distanceOnlyFollowsTheSourceThenThePin() {
        val bonded = listOf(radar, combo)
        // The source decides first: V1 yields true even with nothing bonded, and V2 yields false
        // even with a bonded MAC.
        assertTrue(s.reportsDistanceOnly(DataSource.V1, null, null, emptyList()))
        assertFalse(s.reportsDistanceOnly(DataSource.V2, "AA:01", null, bonded))
        // With source NONE the MAC decides: none gives false, one other than the pin gives false,
        // the pin itself gives true with case ignored, and with no pin a bonded MAC gives true
        // while an unbonded one gives false.
        assertFalse(s.reportsDistanceOnly(DataSource.NONE, null, null, bonded))
        assertFalse(s.reportsDistanceOnly(DataSource.NONE, "AA:02", "AA:01", bonded))
        assertTrue(s.reportsDistanceOnly(DataSource.NONE, "aa:01", "AA:01", bonded))
        assertTrue(s.reportsDistanceOnly(DataSource.NONE, "AA:02", null, bonded))
        assertFalse(s.reportsDistanceOnly(DataSource.NONE, "AA:09", null, bonded))
    }

    @Test
    fun linkNamePrefersSavedThenBondedThenGeneric() {
        // The saved name is used only when the MAC matches the pin; otherwise the bonded device's
        // own name is taken.
        assertEquals("Mine", s.pinnedLinkName("aa:01", "AA:01", "Mine", listOf(radar)))
        assertEquals("Rear Radar", s.pinnedLinkName("AA:01", "AA:02", "Mine", listOf(radar)))
        // A saved name that is just the MAC, here in lower case, together with a blank bonded
        // name, falls through to the generic 'radar'.
        assertEquals("radar", s.pinnedLinkName("AA:01", "AA:01", "aa:01", listOf(BondedRadar("AA:01", " "))))
    }

    @Test
    fun namesSortDevicesIntoRadarsCamerasAndEBikes() {
        val all = listOf(radar, combo, cam, bike, phones)
        assertEquals(listOf(radar, combo), s.choosableRadars(all))
        // With 'aa:05' passed as the second list, the picker still omits the headphones and the
        // camera, and of the remaining devices only the e-bike counts as unlisted.
        assertEquals(listOf(radar, combo, bike), s.pickableDevices(all, listOf("aa:05")))
        assertEquals(listOf(bike), s.unlistedDevices(all, listOf("aa:05")))
        assertEquals("AA:04", s.eBikeMac(all))
        // eBikeMac gives null when no bonded name reads as an e-bike.
        assertNull(s.eBikeMac(listOf(radar)))
        // A given MAC makes the headphones linkable, with case ignored, while camera, e-bike and
        // headphone names alone do not.
        assertTrue(s.hasLinkableRadar(listOf(phones), "aa:05"))
        assertFalse(s.hasLinkableRadar(listOf(phones, cam, bike), null))
    }

    @Test
    fun chooserAndSetupPick() {
        // Two radar-named devices offer the chooser; a single one does not, unless the pin points
        // at a device outside the radars, such as the headphones.
        assertTrue(s.shouldOfferChooser(listOf(radar, combo), null))
        assertFalse(s.shouldOfferChooser(listOf(radar, phones), null))
        assertTrue(s.shouldOfferChooser(listOf(radar, phones), "AA:05"))
        // pinOffNamedRadars gives null both when nothing bonded is radar-named and when the pin is
        // one of the radars.
        assertNull(s.pinOffNamedRadars(listOf(phones), "AA:05"))
        assertNull(s.pinOffNamedRadars(listOf(radar, combo), "AA:01"))
        // Setup takes a lone unambiguous radar or the pinned one; otherwise it offers a pick.
        assertFalse(s.setupOffersPick(listOf(radar, phones), null))
        // 'Radar Cam' alone still offers a pick, so a name that also reads as a camera does not
        // count as unambiguous.
        assertTrue(s.setupOffersPick(listOf(combo), null))
        assertTrue(s.setupOffersPick(listOf(radar, combo), null))
        assertFalse(s.setupOffersPick(listOf(radar, combo), "aa:01"))
        // The name comes from the bonded entry whose MAC is given.
        assertEquals("Radar Cam", s.activeRadarName(listOf(radar, combo), "AA:02"))
    }

    @Test
    fun batteryComesFromTheFirstRadarNameUnlessAPinHolds() {
        val entries = mapOf("cam" to BatteryEntry("Front Cam", 80), "rear" to BatteryEntry("Rear Radar", 55))
        // With no pin, the entry whose name reads as a radar wins, so Front Cam's 80 is skipped
        // for Rear Radar's 55; a pin AA:01 absent from the bonded list does not hold and falls
        // back the same way.
        assertEquals(55, s.radarBattery(entries, emptyList(), null)?.level)
        assertEquals(55, s.radarBattery(entries, listOf(combo), "AA:01")?.level)
        // The pin holds, and a MAC with no slug has no battery.
        assertNull(s.radarBattery(entries, listOf(radar), "AA:01"))
        assertTrue(s.bondedForBattery(app, null).isEmpty())
    }

    @Test
    fun bondedListFallsBackToTheAddressAndNearbyDenialHidesIt() {
        // Before the Nearby devices grants, even an empty bonded list is reported as hidden by the
        // denial; granting BLUETOOTH_SCAN and BLUETOOTH_CONNECT clears that.
        assertTrue(s.nearbyDeniedHidesPairedList(app, emptyList()))
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        assertFalse(s.nearbyDeniedHidesPairedList(app, emptyList()))
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Only the first device gets a name; the second is left unnamed to exercise the address
        // fallback.
        val named = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Rear Radar") }
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")))
        // The unnamed device comes back with its address as its name; comparing as sets ignores
        // the order of the returned list.
        assertEquals(
            setOf(BondedRadar("AA:BB:CC:DD:EE:01", "Rear Radar"), BondedRadar("AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:02")),
            s.bondedDevices(app).toSet(),
        )
        assertEquals(setOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), s.bondedMacs(app))
    }

    @Test
    fun repinningTheSameRadarInAnotherCaseKeepsItsMac() {
        val prefs = Prefs(app)
        s.pin(prefs, radar)
        // Pinning 'aa:01' after 'AA:01' takes the new name but keeps the stored upper-case MAC, so
        // the pin treats MACs that differ only in case as the same radar.
        s.pin(prefs, BondedRadar("aa:01", "Renamed"))
        assertEquals("AA:01" to "Renamed", prefs.radarMac to prefs.radarName)
    }

    @Test
    fun serviceNeedsNearbyDevicesFirstThenNotifications() {
        val p = Permissions.INSTANCE
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        // BLUETOOTH_SCAN alone is not enough: NEARBY_DEVICES stays missing until BLUETOOTH_CONNECT
        // is granted too.
        assertEquals(MissingPermission.NEARBY_DEVICES, p.missingForService(app))
        assertFalse(p.hasRequiredForService(app))
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        // With both Nearby grants, notifications become the missing permission, yet
        // hasRequiredForService is already true, so notifications are reported without being
        // required.
        assertEquals(MissingPermission.NOTIFICATIONS, p.missingForService(app))
        assertTrue(p.hasRequiredForService(app))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertNull(p.missingForService(app))
    }

    @Test
    fun permissionListAndGrantState() {
        val specs = PermissionSpecs.PERMISSIONS
        // Four specs in order: Nearby devices with two permissions, notifications, one with no
        // runtime permission, and coarse location.
        assertEquals(
            listOf(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), listOf(POST_NOTIFICATIONS), emptyList(), listOf(ACCESS_COARSE_LOCATION)),
            specs.map { it.permissions },
        )
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN)
        // A spec counts as granted only when every one of its permissions is; BLUETOOTH_SCAN alone
        // fails the first spec.
        assertFalse(PermissionSpecs.isSpecGranted(app, specs[0]))
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        assertTrue(PermissionSpecs.isSpecGranted(app, specs[0]))
        // The third spec has no permissions and follows the overlay setting, flipped here through
        // ShadowSettings.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(PermissionSpecs.isSpecGranted(app, specs[2]))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(PermissionSpecs.isSpecGranted(app, specs[2]))
    }
}

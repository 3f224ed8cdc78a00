/*
 * Decides which bonded Bluetooth radar the service may link, swap to, name or read battery from,
 * and what the chooser and setup screens list. Almost every function is a predicate or filter over
 * a bonded list (BondedRadar, or a set of its MACs) plus an optional pinned MAC, and all MAC
 * comparisons ignore case. Only bondedDevices and bondedMacs read the system adapter, and callers
 * pass their results into the rest. The pin rule in pinHolds runs first in shouldLinkRadar,
 * reportsDistanceOnly and radarBattery; each falls back to its own default only when the pin does
 * not hold. An empty bonded list counts as unknown, so pinHolds and mayStartLink permit rather
 * than refuse.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothManager
import android.content.Context
import es.valbelor.bikeradar.data.Prefs

/**
 * Rules for choosing which bonded radar the service may link, and what the
 * selection surfaces offer. Everything here is pure except the reads of the
 * bonded-device list.
 */
object RadarSelection {

    /**
     * Every radar-name test in this object goes through this, so choosableRadars, hasLinkableRadar
     * and radarBattery all follow DeviceNameMatcher's rule.
     */
    fun isRadarName(name: String?): Boolean = DeviceNameMatcher.isRadarName(name)

    /**
     * Whether [mac] should link the rider's radar. While the pin on [pinnedMac]
     * holds (see [pinHolds]) only that exact MAC may link; otherwise the
     * caller-supplied [fallback] decides.
     */
    fun shouldLinkRadar(mac: String, fallback: Boolean, pinnedMac: String?, macs: Set<String>): Boolean =
        if (pinHolds(pinnedMac, macs)) mac.equals(pinnedMac, ignoreCase = true) else fallback

    /**
     * A pinned radar MAC holds only while it is still bonded (present in [macs]).
     * An empty bonded list trusts the pin as-is; no pin never holds.
     */
    fun pinHolds(mac: String?, macs: Collection<String>): Boolean =
        mac != null && (macs.isEmpty() || macs.any { it.equals(mac, ignoreCase = true) })

    /**
     * Whether an adopted radar link should be swapped for [candidate]: only when
     * both are known, they differ, and the candidate is bonded (present in [macs]).
     */
    fun shouldReplaceLink(adopted: String?, candidate: String?, macs: Set<String>): Boolean {
        // Null on either side, or the same MAC in another case such as "aa:bb" against "AA:BB",
        // never triggers a swap.
        if (adopted == null || candidate == null || adopted.equals(candidate, ignoreCase = true)) return false
        // Unlike mayStartLink, an empty bonded set refuses the swap here, because the candidate
        // must actually appear in it.
        return macs.any { it.equals(candidate, ignoreCase = true) }
    }

    /**
     * Whether the service may start linking the radar at [mac]: any MAC when no
     * bonded list is known, otherwise only a bonded one.
     */
    fun mayStartLink(mac: String, macs: Set<String>): Boolean =
        macs.isEmpty() || macs.any { it.equals(mac, ignoreCase = true) }

    /**
     * True when the link reports distance only: always for a V1 source. With no
     * live source yet, true for a [mac] that would link under the pin rule while
     * the pin holds, or under [mayStartLink] otherwise.
     */
    fun reportsDistanceOnly(
        liveSource: DataSource,
        mac: String?,
        pinnedMac: String?,
        bonded: List<BondedRadar>,
    ): Boolean =
        if (liveSource == DataSource.V1) true
        else if (liveSource != DataSource.NONE || mac == null) false
        else {
            // The set keeps MACs exactly as bonded; the checks below ignore case, so the casing is
            // never normalised.
            val macs = bonded.mapTo(HashSet()) { it.mac }
            // Example: a pin on bonded "AA:01" with mac "aa:02" yields false even if "aa:02" is
            // also bonded; the pin overrides mayStartLink.
            if (pinHolds(pinnedMac, macs)) mac.equals(pinnedMac, ignoreCase = true)
            else mayStartLink(mac, macs)
        }

    /**
     * Whether a link adopted from [adopted], which [mayStartLink] refuses, should
     * be replaced by the bonded radar [candidate].
     */
    fun shouldReplaceUnpairedLink(adopted: String?, candidate: String, macs: Set<String>): Boolean =
        adopted != null && !mayStartLink(adopted, macs) && macs.any { it.equals(candidate, ignoreCase = true) }

    /**
     * The radar name to show for [mac]. Prefers the saved [pinnedName] when the pin
     * is on this MAC; falls back to the bonded list's name for that MAC. Blank names
     * and names equal to the MAC are rejected. Generic "radar" when neither knows.
     */
    fun pinnedLinkName(
        mac: String,
        pinnedMac: String?,
        pinnedName: String?,
        bonded: List<BondedRadar>,
    ): String {
        // The saved name counts only when the pin is on this same MAC. A name equal to the MAC is
        // rejected because bondedDevices uses the address as the name when it cannot read the real
        // one.
        val saved = pinnedName?.takeIf {
            pinnedMac.equals(mac, ignoreCase = true) && it.isNotBlank() && !it.equals(mac, ignoreCase = true)
        }
        // Takes the first bonded entry whose MAC matches and applies the same blank and
        // MAC-as-name rejection.
        val fromBonded = bonded.find { it.mac.equals(mac, ignoreCase = true) }?.name
            ?.takeIf { it.isNotBlank() && !it.equals(mac, ignoreCase = true) }
        // Example: a blank pinnedName plus a bonded name equal to the MAC leaves both null, so the
        // result is "radar".
        return saved ?: fromBonded ?: "radar"
    }

    /** Whether any bonded device is [mac] itself or carries a radar name. */
    fun hasLinkableRadar(bonded: List<BondedRadar>, mac: String?): Boolean =
        bonded.any { it.mac.equals(mac, ignoreCase = true) } || bonded.any { isRadarName(it.name) }

    /** Display name of [activeRadar], or null when there is none. */
    fun activeRadarName(bonded: List<BondedRadar>, mac: String?): String? =
        activeRadar(bonded, mac)?.name

    /**
     * The radar's last reported [BatteryEntry]. While the pin holds, the entry
     * published under the pinned MAC's slug (null when the MAC has no slug);
     * otherwise the first entry carrying a radar name.
     */
    fun radarBattery(
        byDevice: Map<String, BatteryEntry>,
        bonded: List<BondedRadar>,
        pinnedMac: String?,
    ): BatteryEntry? {
        // With an empty bonded list, pinHolds trusts any non-null pin, so the slug lookup still
        // runs.
        if (pinnedMac != null && pinHolds(pinnedMac, bonded.map { it.mac })) {
            // The MAC is looked up first as given, then upper-cased, so a pin stored in lower case
            // can still find its slug.
            val slug = BikeRadarService.macToSlug[pinnedMac]
                ?: BikeRadarService.macToSlug[pinnedMac.uppercase()]
            // Once the pin holds, a MAC with no slug returns null rather than falling through to
            // the name search below.
            return if (slug != null) byDevice[slug] else null
        }
        // Picks the first entry in the map's iteration order whose name is a radar name; any other
        // radar-named entries are ignored.
        return byDevice.values.firstOrNull { isRadarName(it.name) }
    }

    /** The bonded list [radarBattery] consults; empty when nothing is pinned. */
    fun bondedForBattery(context: Context, pinnedMac: String?): List<BondedRadar> =
        if (pinnedMac != null) bondedDevices(context) else emptyList()

    /** The bonded devices carrying a radar name. */
    fun choosableRadars(bonded: List<BondedRadar>): List<BondedRadar> = bonded.filter { isRadarName(it.name) }

    /**
     * Whether the Settings chooser is worth offering: at least two bonded radars to choose
     * between, OR a pin onto a device the chooser does not list (see [pinOffNamedRadars]).
     */
    fun shouldOfferChooser(bonded: List<BondedRadar>, pinnedMac: String?): Boolean =
        choosableRadars(bonded).size > 1 || pinOffNamedRadars(bonded, pinnedMac) != null

    /**
     * The pinned bonded device when radars are listed but it is not one of them.
     * Null when nothing bonded is pinned, no radar is listed, or the pin is listed.
     */
    fun pinOffNamedRadars(bonded: List<BondedRadar>, pinnedMac: String?): BondedRadar? {
        // A null pinnedMac never matches a bonded MAC, so an unpinned state returns null here.
        val pinned = bonded.firstOrNull { it.mac.equals(pinnedMac, ignoreCase = true) } ?: return null
        val choosable = choosableRadars(bonded)
        // Membership uses data-class equality on MAC and name, which holds because pinned and
        // choosable are taken from the same bonded list.
        if (choosable.isEmpty() || pinned in choosable) return null
        return pinned
    }

    /**
     * Bonded devices the selection screen may offer: everything except front cameras
     * ([DeviceNameMatcher.isFrontCamera]) and devices already shown ([shown] holds
     * their MACs, compared case-insensitively).
     */
    fun pickableDevices(bonded: List<BondedRadar>, shown: List<String>): List<BondedRadar> =
        bonded.filterNot { d ->
            DeviceNameMatcher.isFrontCamera(d.name) || shown.any { it.equals(d.mac, ignoreCase = true) }
        }

    /**
     * [pickableDevices] without the radars ([choosableRadars]).
     */
    fun unlistedDevices(bonded: List<BondedRadar>, shown: List<String>): List<BondedRadar> =
        pickableDevices(bonded, shown) - choosableRadars(bonded).toSet()

    /** MAC of the first bonded device with an e-bike name, or null. */
    fun eBikeMac(bonded: List<BondedRadar>): String? =
        bonded.firstOrNull { DeviceNameMatcher.isEBikeName(it.name) }?.mac

    /** A bonded Bluetooth device: its MAC and display name. */
    data class BondedRadar(val mac: String, val name: String)

    /**
     * Whether setup must offer a pick instead of taking the active radar: true when
     * there is no active radar or its name is not unambiguous
     * ([DeviceNameMatcher.isUnambiguousRadar]).
     */
    fun setupOffersPick(bonded: List<BondedRadar>, pinnedMac: String?): Boolean =
        activeRadar(bonded, pinnedMac)?.let { !DeviceNameMatcher.isUnambiguousRadar(it.name) } ?: true

    /**
     * The bonded device the pin names, else the only bonded radar; null when
     * neither exists.
     */
    fun activeRadar(bonded: List<BondedRadar>, pinnedMac: String?): BondedRadar? =
        bonded.firstOrNull { it.mac.equals(pinnedMac, ignoreCase = true) }
            ?: choosableRadars(bonded).singleOrNull()

    /**
     * Pin [radar]; the flag passed along tells whether it is the radar MAC
     * already stored in [prefs].
     */
    fun pin(prefs: Prefs, radar: BondedRadar) {
        // prefs.radarMac is read before the pin is written, so the flag compares against the MAC
        // stored before this call.
        prefs.setRadarPin(radar.mac, radar.name, radar.mac.equals(prefs.radarMac, ignoreCase = true))
    }

    /** The bonded devices, named by their MAC when the name can't be read; empty on any failure. */
    fun bondedDevices(context: Context): List<BondedRadar> = runCatching {
        // If the service is missing or not a BluetoothManager, the safe cast gives null and the
        // adapter chain ends in an empty list.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        // Each name is read inside its own runCatching, so one unreadable name falls back to that
        // device's address instead of emptying the whole list.
        adapter?.bondedDevices.orEmpty().map { d ->
            BondedRadar(d.address, runCatching { d.name }.getOrNull() ?: d.address)
        }
    }.getOrElse { emptyList() }

    /** MACs of the bonded devices; empty on any failure. */
    fun bondedMacs(context: Context): Set<String> =
        runCatching {
            // Follows the same adapter path as bondedDevices but keeps only addresses, which feed
            // the set-based checks such as mayStartLink and shouldReplaceLink.
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter
            adapter?.bondedDevices.orEmpty().mapTo(HashSet()) { it.address }
        }.getOrElse { emptySet() }

    /**
     * Whether the selection list is empty because the Nearby devices permission
     * is missing.
     */
    fun nearbyDeniedHidesPairedList(context: Context, bonded: List<BondedRadar>): Boolean =
        bonded.isEmpty() && Permissions.INSTANCE.missingForService(context) == MissingPermission.NEARBY_DEVICES
}

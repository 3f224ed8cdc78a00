/*
 * The app's settings over one SharedPreferences file, each stored under its property's name. A
 * nullable setting (Boolean?, Int?, Double?, String?) is null while it was never set. flow emits
 * the current snapshot when collected and a new one each time a snapshot field changes. The
 * walk-away migration runs once, and the location listener fires only for the settings that decide
 * whether the approximate location is wanted (see LocationCache).
 */
package es.valbelor.bikeradar.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged

class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("bikeradar", Context.MODE_PRIVATE)

    // Setup and service
    var firstRunComplete by bool(false)
    val serviceEnabled: Boolean get() = sp.getBoolean("serviceEnabled", false)
    val radarMac by string()
    val radarName by string()
    val dashcamMac by string()
    val rangeOnlyRadarMac by string()
    var eBikeDataEnabled by bool(false)
    var storedFilesMasked by bool(false)
    var safetyNoticeAcknowledged by bool(false)

    // Alerts
    var alertVolume by int(80)
    var alertRangeRear by int(30)
    var alertCutoffKmh by float(10f)
    var alertRangeFront by intOrNull()
    var alertMaxDistanceM by int(30)
    var urgentPassClearanceM by float(1.0f)
    var closingSpeedCeilingMs by intOrNull()
    var speedAlerts by boolOrNull()
    var adaptiveAlertsEnabled by bool(false)
    var urgentLowSpeedEnabled by bool(false)
    var turnAwareAlertsEnabled by bool(false)
    var ebikeAssistAlerts by bool(true)
    var ebikeBatteryAlerts by bool(true)

    // Overlay
    var overlayOnLeft by bool(false)
    var overlayNarrow by bool(false)
    var overlayScale by float(1f)
    var overlayAlpha by int(100)
    var overlayOpacity by float(1f)
    var overlayOffsetX by int(0)
    var overlayOffsetY by int(0)
    var overlayTimeoutS by int(10)
    var overlayHeightPercent by int(100)
    var overlayFadeDistant by boolOrNull()
    var visualMaxDistanceM by int(60)
    var keepScreenOn by bool(false)

    // Walk-away, battery, connection
    var walkAwayEnabled by bool(false)
    var walkAwayEveryPass by bool(false)
    var walkAwayDelayS by int(30)
    var radarLeftOnAlarmEnabled by bool(false)
    var lowBatteryNotifyEnabled by bool(true)
    var batteryLowThresholdPct by int(20)
    var batteryShowLabels by bool(true)
    var guardianDropSync by bool(false)
    var autoStart by bool(true)
    var reconnectBannerPersistent by bool(false)
    var noRadarRideWarningEnabled by bool(true)
    var radarLongOfflineThresholdMinutes by int(30)
    var radarLongOfflineCapSec by int(60)

    // Close pass
    var closePassLoggingEnabled by bool(false)
    var closePassEmitMinRangeXM by float(1.0f)
    var closePassRiderSpeedFloorKmh by int(10)
    var closePassClosingSpeedFloorMs by int(3)

    // Home Assistant
    var haPublish by bool(false)
    var haLastValidatedEpochMs by long(0L)
    var haIntent: HaIntent?
        get() = sp.getString("haIntent", null)?.let(HaIntent::valueOf)
        set(v) = sp.edit().putString("haIntent", v?.name).apply()

    // Location: the settings LocationCache.wanted reads
    var autoLightModeEnabled by bool(false)
    var activeDashcamMac by string()
    var radarLightAutoModeEnabled by bool(false)
    var manualLocationLat by doubleOrNull()
    var manualLocationLon by doubleOrNull()

    val flow: Flow<PrefsSnapshot> = callbackFlow {
        // Registered before the first send, so a change made meanwhile is not missed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(snapshot()) }
        sp.registerOnSharedPreferenceChangeListener(listener)
        send(snapshot())
        awaitClose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate().distinctUntilChanged()

    fun snapshot() = PrefsSnapshot(
        alertVolume = alertVolume,
        eBikeDataEnabled = eBikeDataEnabled,
        overlayOnLeft = overlayOnLeft,
        overlayNarrow = overlayNarrow,
        pausedUntilEpochMs = sp.getLong("pausedUntilEpochMs", 0L),
        radarMac = radarMac ?: "",
        serviceEnabled = serviceEnabled,
        eBikeOwnership = EBikeOwnership.valueOf(sp.getString("eBikeOwnership", null) ?: EBikeOwnership.UNKNOWN.name),
        urgentUnconfidentWaitEnabled = sp.getBoolean("urgentUnconfidentWaitEnabled", false),
        precogEnabled = sp.getBoolean("precogEnabled", false),
        radarDropTrackFallbackEnabled = sp.getBoolean("radarDropTrackFallbackEnabled", false),
    )

    fun setServiceEnabled(enabled: Boolean) = sp.edit().putBoolean("serviceEnabled", enabled).apply()

    fun setPausedUntilEpochMs(epochMs: Long) = sp.edit().putLong("pausedUntilEpochMs", epochMs).apply()

    /**
     * Stores the pinned radar's name, and its MAC unless it is the one already pinned (compared
     * ignoring case), so re-pinning the same radar in another casing does not look like a new pin.
     */
    fun setRadarPin(mac: String, name: String?, sameAsCurrent: Boolean) {
        val edit = sp.edit().putString("radarName", name)
        if (!sameAsCurrent) edit.putString("radarMac", mac)
        edit.apply()
    }

    /**
     * The walk-away alarm once covered the radar left on as well; it is now two alarms. Once, a
     * stored walk-away choice seeds the radar-left-on alarm unless that was set already.
     */
    fun migrateWalkAwayAlarms() {
        if (sp.getBoolean(WALK_AWAY_MIGRATED, false)) return
        val edit = sp.edit().putBoolean(WALK_AWAY_MIGRATED, true)
        if (sp.contains("walkAwayEnabled") && !sp.contains("radarLeftOnAlarmEnabled"))
            edit.putBoolean("radarLeftOnAlarmEnabled", walkAwayEnabled)
        edit.apply()
    }

    /**
     * Registers and returns a listener that runs [block] when a location setting changes (or all
     * are cleared). SharedPreferences holds listeners weakly: the caller keeps the returned one.
     */
    fun onLocationSettingsChange(block: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key in LOCATION_KEYS) block()
        }
        sp.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    private fun <T> pref(read: SharedPreferences.(String) -> T, write: SharedPreferences.Editor.(String, T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = sp.read(property.name)
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                sp.edit().also { it.write(property.name, value) }.apply()
        }

    private fun bool(def: Boolean) = pref({ getBoolean(it, def) }, { k, v -> putBoolean(k, v) })
    private fun int(def: Int) = pref({ getInt(it, def) }, { k, v -> putInt(k, v) })
    private fun long(def: Long) = pref({ getLong(it, def) }, { k, v -> putLong(k, v) })
    private fun float(def: Float) = pref({ getFloat(it, def) }, { k, v -> putFloat(k, v) })
    private fun string() = pref<String?>({ getString(it, null) }, { k, v -> putString(k, v) })
    private fun boolOrNull() = pref<Boolean?>({ if (contains(it)) getBoolean(it, false) else null },
        { k, v -> if (v == null) remove(k) else putBoolean(k, v) })
    private fun intOrNull() = pref<Int?>({ if (contains(it)) getInt(it, 0) else null },
        { k, v -> if (v == null) remove(k) else putInt(k, v) })
    // Stored as the double's bits, so no precision is lost.
    private fun doubleOrNull() = pref<Double?>({ if (contains(it)) Double.fromBits(getLong(it, 0L)) else null },
        { k, v -> if (v == null) remove(k) else putLong(k, v.toRawBits()) })

    companion object {
        private const val WALK_AWAY_MIGRATED = "walkAwayAlarmsMigrated"
        private val LOCATION_KEYS = setOf(
            "autoLightModeEnabled", "activeDashcamMac", "radarLightAutoModeEnabled",
            "manualLocationLat", "manualLocationLon",
        )
        private val ADDRESS = Regex("\\b[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}\\b")

        /** Replaces each Bluetooth address with the placeholder LogRedaction.mac uses. */
        fun redactAddresses(text: String): String = ADDRESS.replace(text, "(mac)")
    }
}

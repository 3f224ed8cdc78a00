/*
 * The Bluetooth reads the screens share (adapter on, bonded lists for the pickers, whether the
 * stored radar is bonded) and the small enums of a device row: its link state and the settings
 * page it opens. A failed or refused read counts as "off" or "none".
 */
package es.valbelor.bikeradar.ui

import android.bluetooth.BluetoothManager
import android.content.Context
import es.valbelor.bikeradar.BikeRadarService
import es.valbelor.bikeradar.RadarSelection

enum class DeviceLinkState { NOT_PAIRED, LIMITED, LIVE, CONNECTING, NO_SIGNAL }

enum class SystemRowTarget { RADAR, DASHCAM, EBIKE, HA }

/** A bonded device offered as the dashcam: the same MAC and name pair as a bonded radar. */
typealias DashcamCandidate = RadarSelection.BondedRadar

fun bluetoothIsOn(ctx: Context): Boolean =
    runCatching { ctx.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true }.getOrDefault(false)

/** The bonded devices, those whose battery the app has heard from ([reporting] slugs) first. */
fun listBonded(ctx: Context, reporting: Set<String>): List<DashcamCandidate> =
    RadarSelection.bondedDevices(ctx).sortedByDescending { BikeRadarService.macToSlug[it.mac.uppercase()] in reporting }

/** Bonded devices that may still be picked as the radar although no radar name marks them. */
fun radarHatchDevices(bonded: List<RadarSelection.BondedRadar>, dashcamMac: String?): List<RadarSelection.BondedRadar> =
    RadarSelection.unlistedDevices(bonded, listOfNotNull(dashcamMac))

/** Whether [mac] is among the bonded devices. */
fun radarIsSelected(ctx: Context, mac: String?): Boolean =
    mac != null && RadarSelection.bondedMacs(ctx).any { it.equals(mac, ignoreCase = true) }

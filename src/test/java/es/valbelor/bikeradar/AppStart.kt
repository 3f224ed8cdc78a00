/*
 * The start command (README): runs the app under Robolectric, its host here. It launches the
 * launcher and walks its screens, tests the Home Assistant connection against the stand-in server,
 * opens the radar consent screen for a calling package, sends BOOT_COMPLETED with the service
 * allowed and draws vehicles in the service's overlay strip. Each screen is written as a PNG under
 * target/screens/ and the app's log goes to the console. Run it alone: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package es.valbelor.bikeradar

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import es.valbelor.bikeradar.access.RadarConsentActivity
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs
import ha.HaStubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class AppStart {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        ShadowLog.stream = System.out
        HaStubServer("stand-in-token", true).use { ha ->
            HaCredentials(app).save(ha.baseUrl(), "stand-in-token")
            val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
            val main = launcher.get()
            shot(main, "1-first-run")
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS)
            // Two radars bonded: setup pins neither, and the main screen lists them to pick from.
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            shadowOf(adapter).setBondedDevices(
                listOf("Radar RTL515", "Radar Varia").mapIndexed { i, name ->
                    adapter.getRemoteDevice("C0:FF:EE:00:00:0$i").also { shadowOf(it).setName(name) }
                }.toSet(),
            )
            main.click(app.getString(R.string.main_finish_setup))
            shot(main, "2-main")
            main.click(app.getString(R.string.settings_radar_header))
            shot(main, "3-radar-settings")
            main.click(app.getString(R.string.settings_radar_sound_test_title))
            shot(main, "4-alert-sounds")
            repeat(2) { main.onBackPressedDispatcher.onBackPressed(); idle(500) }
            main.click(app.getString(R.string.settings_ha_header))
            main.click(app.getString(R.string.settings_ha_test))
            repeat(30) { Thread.sleep(50); idle() }
            shot(main, "5-home-assistant")
            launcher.end()
        }
        // Another app, signed with a certificate of its own, asks for the radar.
        val signing = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature("rider-app-key".toByteArray())))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.rider"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.rider"; uid = 10_123; nonLocalizedLabel = "Rider app" }
            signingInfo = signing
        })
        shadowOf(app.packageManager).setPackagesForUid(10_123, "com.example.rider")
        val consent = Robolectric.buildActivity(RadarConsentActivity::class.java)
        shadowOf(consent.get()).setCallingPackage("com.example.rider")
        shot(consent.setup().get(), "6-safety-notice")
        consent.get().click(app.getString(R.string.safety_notice_ack))
        shot(consent.get(), "7-radar-consent")
        consent.end()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        val started = shadowOf(app).nextStartedService
        println("BOOT_COMPLETED started the service: ${started?.component?.className}, prefs serviceEnabled=${Prefs(app).serviceEnabled}")

        // The service draws the radar's vehicles in the overlay strip.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(BikeRadarService::class.java, started).create().startCommand(0, 1)
        val now = System.currentTimeMillis()
        RadarStateBus.publish(RadarState(listOf(Vehicle(1, 10, -8f), Vehicle(2, 30, -5f), Vehicle(3, 55, -2f)), now, DataSource.V1))
        idle()
        val strip = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.single()
        strip.measure(View.MeasureSpec.makeMeasureSpec(strip.layoutParams.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, strip.measuredWidth, strip.measuredHeight)
        shot(strip, "8-overlay-strip")
    }

    private fun shot(activity: Activity, name: String) {
        idle(500)
        shot(activity.window.decorView, name)
    }

    private fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written: $file")
    }
}

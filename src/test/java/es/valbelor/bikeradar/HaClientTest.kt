/*
 * The Home Assistant settings screen's Test connection against the stand-in HA server (stubs/),
 * the URL refusals that stop a test before any request, and how ping and MQTT-probe failures are
 * classified.
 */
package es.valbelor.bikeradar

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.compose.rememberNavController
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.HaIntent
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ui.SettingsHaScreen
import ha.HaStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test starts its own stub servers. What the screen saves lands in the app's stored
 * credentials and prefs, which the tests then read back.
 */
@RunWith(RobolectricTestRunner::class)
class HaClientTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This list holds every stub started by stub(). stopStubs runs after each test, even a failing
     * one, and closes them all.
     */
    private val stubs = mutableListOf<HaStubServer>()

    @After
    fun stopStubs() = stubs.forEach { it.close() }

    /**
     * With mqtt = false, the stub's MQTT probe fails. The screen reports this as the MQTT-missing
     * chip.
     */
    private fun stub(mqtt: Boolean = true) = HaStubServer(TOKEN, mqtt).also { stubs += it }

    @Test
    fun passingTestSavesCredentialsAndShowsBothStepsReady() {
        val url = stub().baseUrl()
        // This is taken before the test runs, so it bounds haLastValidatedEpochMs from below.
        val before = System.currentTimeMillis()

        val screen = testOnScreen(url, TOKEN, R.string.settings_ha_chip_ha_saved)

        assertTrue(screen.shows(app.getString(R.string.settings_ha_chip_mqtt_ready)))
        val credentials = HaCredentials(app)
        assertEquals(url to TOKEN, credentials.baseUrl to credentials.token)
        val prefs = Prefs(app)
        assertEquals(HaIntent.YES, prefs.haIntent)
        assertTrue(prefs.haLastValidatedEpochMs in before..System.currentTimeMillis())
    }

    /**
     * The stub answers a wrong token with HTTP 401, and the token fix hint quotes that. Nothing is
     * stored: the credentials read back as empty strings, haIntent is null and the validation
     * stamp is 0.
     */
    @Test
    fun wrongTokenShowsTheTokenFixAndSavesNothing() {
        val screen = testOnScreen(stub().baseUrl(), "not-the-token", R.string.settings_ha_chip_ha_token)

        assertTrue(screen.shows(app.getString(R.string.settings_ha_fix_token, "HTTP 401")))
        assertFalse(screen.shows(app.getString(R.string.settings_ha_chip_mqtt_ready)))
        assertEquals("" to "", HaCredentials(app).let { it.baseUrl to it.token })
        assertNull(Prefs(app).haIntent)
        assertEquals(0L, Prefs(app).haLastValidatedEpochMs)
    }

    /**
     * A failed MQTT probe still counts as a passing ping. The credentials are saved and the HA
     * chip shows as saved.
     */
    @Test
    fun mqttOffSavesTheCredentialsAndShowsMqttMissing() {
        val url = stub(mqtt = false).baseUrl()

        val screen = testOnScreen(url, TOKEN, R.string.settings_ha_chip_mqtt_missing)

        assertTrue(screen.shows(app.getString(R.string.settings_ha_chip_ha_saved)))
        assertEquals(url, HaCredentials(app).baseUrl)
    }

    /**
     * A plain-http URL to a non-local host is refused as INSECURE_REFUSED, and a URL without a
     * scheme is refused as URL_INVALID. In both cases mqtt is null, because no probe follows a
     * failed ping.
     */
    @Test
    fun refusedAndMalformedUrlsFailBeforeAnyRequest() {
        // A request would fail as HOST_UNREACHABLE (no such host) or reach nothing at all.
        val wan = HaClient("http://ha.example.invalid:8123", TOKEN).testConnection()
        assertEquals(HaFailure.INSECURE_REFUSED, wan.ping.exceptionOrNull().failure)
        assertNull(wan.mqtt)
        val malformed = HaClient("homeassistant.local:8123", TOKEN).testConnection()
        assertEquals(HaFailure.URL_INVALID, malformed.ping.exceptionOrNull().failure)
        assertNull(malformed.mqtt)

        // The screen's hints end in what the rider typed, not in a class name.
        val refused = testOnScreen("http://ha.example.invalid:8123", TOKEN, R.string.settings_ha_chip_url_https)
        assertTrue(refused.shows(app.getString(R.string.settings_ha_fix_url_https, "ha.example.invalid")))
        val typo = testOnScreen("homeassistant.local:8123", TOKEN, R.string.settings_ha_chip_url_invalid)
        assertTrue(typo.shows(app.getString(R.string.settings_ha_fix_url_invalid, "homeassistant.local:8123")))
    }

    /**
     * A path that is not Home Assistant's API gives NOT_HOME_ASSISTANT. The closed stub's address
     * gives HOST_UNREACHABLE, with the exception's simple class name as the detail. By status: 302
     * and 400 mean not HA, 401 and 403 mean AUTH, 502 means SERVER_ERROR, and an SSL message means
     * TLS.
     */
    @Test
    fun pingFailuresAreClassified() {
        val stub = stub()
        val notHa = HaClient(stub.baseUrl() + "/other", TOKEN).testConnection()
        assertEquals(HaFailure.NOT_HOME_ASSISTANT, notHa.ping.exceptionOrNull().failure)
        assertNull(notHa.mqtt)
        stub.close()
        val gone = HaClient(stub.baseUrl(), TOKEN).testConnection().ping.exceptionOrNull() as HaFailureException
        assertEquals(HaFailure.HOST_UNREACHABLE to "ConnectException", gone.failure to gone.detail)

        assertEquals(HaFailure.NOT_HOME_ASSISTANT, classifyPingFailure(302))
        assertEquals(HaFailure.NOT_HOME_ASSISTANT, classifyPingFailure(400))
        assertEquals(HaFailure.AUTH, classifyPingFailure(401))
        assertEquals(HaFailure.AUTH, classifyPingFailure(403))
        assertEquals(HaFailure.SERVER_ERROR, classifyPingFailure(502))
        assertEquals(HaFailure.TLS, classifyPingFailure(message = "SSLHandshakeException"))
    }

    /**
     * For the MQTT probe: 400 and 404 mean the integration is missing, 401 and 403 are auth
     * failures, and 500 or no status at all is a plain failure.
     */
    @Test
    fun mqttProbeFailuresAreClassified() {
        assertEquals(HaFailure.MQTT_MISSING, classifyMqttProbeFailure(400))
        assertEquals(HaFailure.MQTT_MISSING, classifyMqttProbeFailure(404))
        assertEquals(HaFailure.MQTT_AUTH, classifyMqttProbeFailure(401))
        assertEquals(HaFailure.MQTT_AUTH, classifyMqttProbeFailure(403))
        assertEquals(HaFailure.MQTT_FAILED, classifyMqttProbeFailure(500))
        assertEquals(HaFailure.MQTT_FAILED, classifyMqttProbeFailure(null))
    }

    /**
     * The cast throws, and so fails the test, when the result carries no HaFailureException,
     * including a null exception from a passing ping.
     */
    private val Throwable?.failure get() = (this as HaFailureException).failure

    /** Opens the HA screen, types [url] and [token], taps Test connection and waits for [chip]. */
    private fun testOnScreen(url: String, token: String, chip: Int): ComponentActivity {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        screen.setContent { SettingsHaScreen(rememberNavController()) }
        idle()
        // The URL field, then the token field.
        val fields = screen.nodes().filter { SemanticsActions.SetText in it.config }
        assertEquals(2, fields.size)
        fields.zip(listOf(url, token)).forEach { (field, text) ->
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            idle()
        }
        screen.click(app.getString(R.string.settings_ha_test))
        val wanted = app.getString(chip)
        // This polls on the wall clock with Thread.sleep and idles the looper on each pass, so
        // results posted to it reach the screen. After 10 s the assertion fails and names the
        // missing text.
        val deadline = System.currentTimeMillis() + 10_000
        while (!screen.shows(wanted)) {
            assertTrue("no \"$wanted\" shown", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
        return screen
    }

    /**
     * TOKEN is the token the stubs are built with. The wrong-token test sends a different string
     * instead.
     */
    private companion object {
        const val TOKEN = "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.stand-in"
    }
}

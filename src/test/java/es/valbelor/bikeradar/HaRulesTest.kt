/*
 * The Home Assistant failure classification, the health aggregate, the URL refusal, and the build
 * header line.
 */
package es.valbelor.bikeradar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class HaRulesTest {
    @Test
    fun failuresClassifiedByCodeBeforeMessage() {
        assertEquals(HaFailure.AUTH, classifyHaFailure(401))
        assertEquals(HaFailure.MQTT_MISSING, classifyHaFailure(400))
        assertEquals(HaFailure.MQTT_MISSING, classifyHaFailure(404))
        assertEquals(HaFailure.SERVER_ERROR, classifyHaFailure(503, "SSL handshake aborted"))
        assertEquals(HaFailure.TLS, classifyHaFailure(302, "SSL handshake aborted"))
        assertEquals(HaFailure.URL_INVALID, classifyHaFailure(message = "java.net.MalformedURLException: no protocol"))
        assertEquals(HaFailure.HOST_UNREACHABLE, classifyHaFailure(message = "failed to connect to host"))
        assertEquals(HaFailure.UNKNOWN, classifyHaFailure(message = "stream closed"))
        assertEquals(HaFailure.UNKNOWN, classifyHaFailure())
    }

    @Test
    fun healthIsTheNewestErrorElseAnyOkElseUnknown() {
        val newest = HaHealth.Error("b", 2)
        assertSame(newest, aggregateHaHealth(mapOf("x" to HaHealth.Error("a", 1), "y" to HaHealth.Ok, "z" to newest)))
        assertSame(HaHealth.Ok, aggregateHaHealth(mapOf("x" to HaHealth.Unknown, "y" to HaHealth.Ok)))
        assertSame(HaHealth.Unknown, aggregateHaHealth(emptyMap()))
    }

    @Test
    fun urlRefusalForCleartextWanAndMalformedOnly() {
        val wan = haUrlRefusal("http://example.com:8123")!!
        assertEquals(HaFailure.INSECURE_REFUSED, wan.failure)
        assertEquals(HaUrlPolicy.refusalMessage("example.com"), wan.message)
        val bad = haUrlRefusal("http://")!!
        assertEquals(HaFailure.URL_INVALID to HaUrlPolicy.malformedMessage(), bad.failure to bad.message)
        assertNull(haUrlRefusal("https://example.com"))
        assertNull(haUrlRefusal(""))
    }

    @Test
    fun buildHeaderLine() {
        assertEquals("1.15.1 (48) release", BuildConfigStamp.INSTANCE.line())
    }
}

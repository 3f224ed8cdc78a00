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
    /**
     * The status code wins over the message: 503 with an SSL message is SERVER_ERROR. The message
     * decides only when there is no code, and an unknown code with a plain message is UNKNOWN.
     */
    @Test
    fun failuresClassifiedByCodeBeforeMessage() {
        assertEquals(HaFailure.MQTT_MISSING, classifyHaFailure(400))
        assertEquals(HaFailure.MQTT_MISSING, classifyHaFailure(404))
        assertEquals(HaFailure.SERVER_ERROR, classifyHaFailure(503, "SSL handshake aborted"))
        assertEquals(HaFailure.URL_INVALID, classifyHaFailure(message = "java.net.MalformedURLException: no protocol"))
        assertEquals(HaFailure.UNKNOWN, classifyHaFailure(418, "stream closed"))
    }

    /**
     * assertSame checks that the very instance comes back. The Error stamped 2 beats the one
     * stamped 1 and beats Ok, Ok beats Unknown, and an empty map gives Unknown.
     */
    @Test
    fun healthIsTheNewestErrorElseAnyOkElseUnknown() {
        val newest = HaHealth.Error("b", 2)
        assertSame(newest, aggregateHaHealth(mapOf("x" to HaHealth.Error("a", 1), "y" to HaHealth.Ok, "z" to newest)))
        assertSame(HaHealth.Ok, aggregateHaHealth(mapOf("x" to HaHealth.Unknown, "y" to HaHealth.Ok)))
        assertSame(HaHealth.Unknown, aggregateHaHealth(emptyMap()))
    }

    /**
     * An empty URL yields no refusal, so a blank field is not treated as an error here.
     */
    @Test
    fun urlRefusalCarriesThePolicyMessageAndLetsAnEmptyUrlPass() {
        assertEquals(HaUrlPolicy.refusalMessage("example.com"), haUrlRefusal("http://example.com:8123")?.message)
        assertEquals(HaUrlPolicy.malformedMessage(), haUrlRefusal("http://")?.message)
        assertNull(haUrlRefusal(""))
    }

    /**
     * This pins the exact header text, so it has to change whenever the build's version fields do.
     */
    @Test
    fun buildHeaderLine() {
        assertEquals("1.15.1 (48) release", BuildConfigStamp.INSTANCE.line())
    }
}

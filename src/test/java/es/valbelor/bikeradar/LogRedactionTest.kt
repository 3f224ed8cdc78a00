/*
 * LogRedaction's rules for shareable text and for masking stored files.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogRedactionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Both cases of an address become (mac). Digit runs inside a word are masked with # per
     * character, and only the standalone 123 of the plain numbers survives. mac gives "-" for null
     * and shows the raw value only when its second argument is true.
     */
    @Test
    fun shareableRedactsAddressesAndLongNumbersButKeepsCountersDurationsDatesAndHex() {
        assertEquals(
            "(mac) (mac) ab###### count=12345 1500ms 12345 s 2024-05-01 0x1F2A3B 123 v####",
            LogRedaction.shareable("A4:C1:38:0B:5E:7F a4:c1:38:0b:5e:7f ab12345c count=12345 1500ms 12345 s 2024-05-01 0x1F2A3B 123 v1234"))
        assertEquals(listOf("-", "(mac)", "AA"), listOf(LogRedaction.mac(null), LogRedaction.mac("AA"), LogRedaction.mac("AA", true)))
    }

    /**
     * A plain file named crashes blocks that folder, so one store fails and the flag stays false,
     * though the journal is still masked. A null directory also leaves the flag false.
     */
    @Test
    fun storedFilesStayUnflaggedWhenAStoreFails() {
        val dir = app.getExternalFilesDir(null)!!
        val prefs = Prefs(app).apply { storedFilesMasked = false }
        File(dir, "crashes").writeText("a file where the folder should be")
        val journal = File(dir, "link-journal.txt").apply { writeText("A4:C1:38:0B:5E:7F\n") }

        LogRedaction.maskStoredFilesOnce(prefs, dir)
        assertFalse(prefs.storedFilesMasked)
        // The journal had its attempt all the same.
        assertEquals("(mac)\n", journal.readText())
        LogRedaction.maskStoredFilesOnce(prefs, null)
        assertFalse(prefs.storedFilesMasked)
    }

    /**
     * A failed swap makes maskFile return false, leaves the original untouched and leaves the
     * .masking- copy behind. maskFilesIn then removes that copy, masks the file and keeps its
     * modified date, and on a missing directory it returns true.
     */
    @Test
    fun maskingGoesThroughACopyThatKeepsTheDate() {
        val dir = File(app.cacheDir, "m").apply { mkdirs() }
        val file = File(dir, "f.txt").apply { writeText("id 123456"); setLastModified(1_000_000_000L) }

        assertFalse(LogRedaction.maskFile(file, swap = { _, _ -> false }, transform = LogRedaction::shareable))
        assertEquals("id 123456", file.readText())
        assertTrue(File(dir, ".masking-f.txt").exists())

        assertTrue(LogRedaction.maskFilesIn(dir, { it.name == "f.txt" }, LogRedaction::shareable))
        assertFalse(File(dir, ".masking-f.txt").exists())
        assertEquals("id ######", file.readText())
        assertEquals(1_000_000_000L, file.lastModified())
        assertTrue(LogRedaction.maskFilesIn(File(dir, "missing"), { true }, LogRedaction::shareable))
    }
}

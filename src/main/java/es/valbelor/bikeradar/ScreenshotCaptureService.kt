/*
 * Keeps the screenshots saved in the "screenshots" folder of the app's external files from
 * piling up: pruneSaved keeps the newest KEEP of them and deletes the older ones.
 */
package es.valbelor.bikeradar

import java.io.File

class ScreenshotCaptureService {
    companion object {
        private const val KEEP = 20

        fun pruneSaved(filesDir: File?) {
            val saved = File(filesDir ?: return, "screenshots").listFiles { f -> f.isFile } ?: return
            saved.sortedByDescending { it.lastModified() }.drop(KEEP).forEach { it.delete() }
        }
    }
}

/*
 * The stored ride history: one line a ride in rides.txt in the directory [dir] gives (the app's
 * external files). readAll gives the stored rides, oldest first; none when the directory or the
 * file is missing.
 */
package es.valbelor.bikeradar

import java.io.File

class RideHistoryStore(private val dir: () -> File?) {

    fun readAll(): List<String> {
        val file = File(dir() ?: return emptyList(), "rides.txt")
        return if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList()
    }
}

/*
 * Formats the build's one-line header, for example "1.15.1 (48) release" or
 * "1.15.1 (48) debug/demo debuggable".
 */
package es.valbelor.bikeradar

object BuildStamp {
    fun headerLine(versionName: String, versionCode: Int, buildType: String, flavor: String?, debuggable: Boolean): String =
        buildString {
            append(versionName).append(" (").append(versionCode).append(") ").append(buildType)
            if (flavor != null) append('/').append(flavor)
            if (debuggable) append(" debuggable")
        }
}

/*
 * The Home Assistant base URL and access token, kept in their own private SharedPreferences file
 * apart from the settings. Both read as empty until saved.
 */
package es.valbelor.bikeradar.data

import android.content.Context

class HaCredentials(context: Context) {
    private val sp = context.getSharedPreferences("ha-credentials", Context.MODE_PRIVATE)

    val baseUrl: String get() = sp.getString("baseUrl", null).orEmpty()
    val token: String get() = sp.getString("token", null).orEmpty()

    fun save(baseUrl: String, token: String) {
        sp.edit().putString("baseUrl", baseUrl).putString("token", token).apply()
    }
}

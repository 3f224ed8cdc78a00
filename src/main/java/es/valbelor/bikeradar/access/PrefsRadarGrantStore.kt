/*
 * RadarGrantStore over one SharedPreferences file: each grant is a JSON string under its package
 * name. Every write runs under the SharedPreferences object's lock, so stores built over the same
 * file (the consent screen's and the access service's) serialize their read-modify-writes. put and
 * revoke commit at once, since their result is the caller's answer; the key-check and last-used
 * stamps apply in the background.
 */
package es.valbelor.bikeradar.access

import android.content.SharedPreferences
import org.json.JSONObject

class PrefsRadarGrantStore(private val prefs: SharedPreferences) : RadarGrantStore {

    override fun grantFor(packageName: String): RadarGrant? = prefs.getString(packageName, null)?.let { decode(packageName, it) }

    override fun all(): List<RadarGrant> = prefs.all.mapNotNull { (name, value) -> (value as? String)?.let { decode(name, it) } }

    override fun put(grant: RadarGrant): Boolean = synchronized(prefs) {
        !prefs.contains(grant.packageName) && prefs.edit().putString(grant.packageName, encode(grant)).commit()
    }

    override fun revoke(packageName: String): Boolean = synchronized(prefs) {
        prefs.contains(packageName) && prefs.edit().remove(packageName).commit()
    }

    // A grant re-given under another key in the meantime is left alone.
    override fun recordKeyCheck(packageName: String, certDigest: String, matched: Boolean) =
        update(packageName) { if (it.certDigest == certDigest) it.copy(refused = !matched) else null }

    override fun markUsed(packageName: String, epochMillis: Long) =
        update(packageName) { it.copy(lastUsedAtMs = epochMillis) }

    private fun update(packageName: String, change: (RadarGrant) -> RadarGrant?) = synchronized(prefs) {
        grantFor(packageName)?.let(change)?.let { prefs.edit().putString(packageName, encode(it)).apply() }
        Unit
    }

    private fun encode(g: RadarGrant): String = JSONObject()
        .put("certDigest", g.certDigest)
        .put("label", g.label)
        .put("grantedAtMs", g.grantedAtMs)
        .put("lastUsedAtMs", g.lastUsedAtMs)
        .put("read", g.read)
        .put("control", g.control)
        .put("refused", g.refused)
        .toString()

    private fun decode(packageName: String, s: String): RadarGrant = JSONObject(s).run {
        RadarGrant(
            packageName = packageName,
            certDigest = getString("certDigest"),
            label = getString("label"),
            grantedAtMs = getLong("grantedAtMs"),
            lastUsedAtMs = getLong("lastUsedAtMs"),
            read = getBoolean("read"),
            control = getBoolean("control"),
            refused = getBoolean("refused"),
        )
    }
}

/*
 * Persists one signed-in session as four strings in a private SharedPreferences file named
 * "session"; save writes them together, load rebuilds a LoginState only when all four exist, and
 * clear removes every key.
 */
package dev.campus.hub.data

import android.content.Context

/**
 * Keeps the signed-in session in the app's own SharedPreferences; load() gives null when none is
 * saved.
 */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): LoginState? {
        // Any one missing key makes load return null, so a partly written session counts as signed
        // out.
        val baseUrl = prefs.getString("base_url", null) ?: return null
        val owner = prefs.getString("owner", null) ?: return null
        val username = prefs.getString("username", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return LoginState(baseUrl, owner, username, token)
    }

    fun save(session: LoginState) {
        prefs.edit()
            .putString("base_url", session.baseUrl)
            .putString("owner", session.owner)
            .putString("username", session.username)
            .putString("token", session.token)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}

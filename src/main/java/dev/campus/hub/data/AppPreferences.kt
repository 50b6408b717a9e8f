/*
 * Keeps the theme choice, the update server base URL and the time of the last update check for
 * each base URL in a private SharedPreferences file. Every write uses apply, which saves
 * asynchronously.
 */
package dev.campus.hub.data

import android.content.Context
import android.content.SharedPreferences
import dev.campus.hub.BuildConfig

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("appearance_and_updates", Context.MODE_PRIVATE)

    var themeMode: ThemeMode
        get() = ThemeMode.entries.firstOrNull { it.name == prefs.getString("theme", null) } ?: ThemeMode.SYSTEM
        set(value) = prefs.edit().putString("theme", value.name).apply()

    var updateBaseUrl: String
        get() = prefs.getString("update_base", BuildConfig.UPDATE_BASE_URL) ?: ""
        set(value) = prefs.edit().putString("update_base", value).apply()

    /**
     * Keyed by the base URL. Returns 0 when no attempt has been recorded for it.
     */
    fun lastUpdateAttempt(base: String): Long = prefs.getLong("last_check_$base", 0)

    fun rememberUpdateAttempt(base: String, stamp: Long) = prefs.edit().putLong("last_check_$base", stamp).apply()
}

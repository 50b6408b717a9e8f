package dev.campus.hub.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("appearance_and_updates", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name falls back to SYSTEM instead of throwing.
     */
    fun getThemeMode(): ThemeMode = ThemeMode.entries.firstOrNull { it.name == prefs.getString("theme", null) } ?: ThemeMode.SYSTEM

    fun setThemeMode(value: ThemeMode) = prefs.edit().putString("theme", value.name).apply()

    fun getUpdateBaseUrl(): String = prefs.getString("update_base", "https://updates.example") ?: ""

    fun setUpdateBaseUrl(value: String) = prefs.edit().putString("update_base", value).apply()

    /**
     * Keyed per base URL, so switching URLs starts with no recorded attempt (0).
     */
    fun lastUpdateAttempt(base: String): Long = prefs.getLong("last_check_$base", 0)

    fun rememberUpdateAttempt(base: String, stamp: Long) = prefs.edit().putLong("last_check_$base", stamp).apply()
}

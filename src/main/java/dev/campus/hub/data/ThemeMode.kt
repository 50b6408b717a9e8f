package dev.campus.hub.data

/**
 * The app's appearance choice; the name is what AppPreferences stores, the label what the
 * appearance dialog and the Services tab show.
 */
enum class ThemeMode(val label: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色"),
}

package dev.campus.hub.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Icon size scale shared by every screen — 24 / 18 / 14dp tiers.
 *
 * - Bar (24.dp)
 * - Leading (18.dp)
 * - Action (18.dp)
 * - Inline (14.dp)
 */
object AppIconSize {
    /**
     * Matches the outline icons' 24dp default size, so bar icons draw unscaled.
     */
    val Bar = 24.dp
    val Leading = 18.dp
    val Action = 18.dp
    val Inline = 14.dp
}

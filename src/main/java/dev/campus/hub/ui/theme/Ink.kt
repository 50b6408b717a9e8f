package dev.campus.hub.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Labels/text emphasis values. They follow the M3
 * `onSurface` / `onSurfaceVariant` relationship directly.
 */
object Ink {
    /**
     * Getters read MaterialTheme where they are called, so they follow the active scheme and need
     * composition.
     */
    val primary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val secondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    /**
     * copy sets alpha to 0.6 outright, replacing the scheme color's own alpha.
     */
    val tertiary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)

    /** Filled chip / hover surface. */
    val fill: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)

    /** Progress bar / ghost button track. */
    val track: Color @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.075f)
}

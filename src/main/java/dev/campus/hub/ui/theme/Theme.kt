/*
 * Resolves light or dark from a ThemeMode and wraps the content in MaterialTheme with the matching
 * fixed color scheme, the shared shapes and a typography built for that mode. The same dark flag
 * also feeds the system bar icon appearance, the text selection colors and the LocalAppIsDark
 * composition local. Any composable can then read the resolved mode without repeating the SYSTEM
 * check.
 */
package dev.campus.hub.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import dev.campus.hub.data.ThemeMode

/**
 * Dark palette built from neutral tokens. The transparent surfaceTint stops Material3 tonal
 * elevation from tinting raised surfaces, so surface levels come only from the container colors.
 * Unlike the light scheme, this one sets errorContainer and onErrorContainer explicitly.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = DarkInk,
    onPrimary = DarkCanvas,
    primaryContainer = Neutral800,
    onPrimaryContainer = Neutral50,
    secondary = Neutral400,
    onSecondary = Neutral900,
    secondaryContainer = Neutral800,
    onSecondaryContainer = Neutral300,
    tertiary = Neutral400,
    onTertiary = Neutral0,
    tertiaryContainer = Neutral800,
    onTertiaryContainer = Neutral50,
    background = DarkCanvas,
    surface = DarkCard,
    surfaceVariant = DarkContainerHigh,
    surfaceDim = DarkCanvas,
    surfaceBright = DarkContainerHigh,
    surfaceContainerLowest = DarkCanvas,
    surfaceContainerLow = DarkCard,
    surfaceContainer = DarkCard,
    surfaceContainerHigh = DarkContainerHigh,
    surfaceContainerHighest = DarkContainerHighest,
    surfaceTint = Color.Transparent,
    onBackground = DarkInk,
    onSurface = DarkInk,
    onSurfaceVariant = DarkInkSecondary,
    outline = DarkContainerHighest,
    outlineVariant = DarkSeparator,
    error = StatusError,
    onError = Neutral0,
    errorContainer = StatusErrorContainerDark,
    onErrorContainer = StatusOnErrorContainerDark,
)

/**
 * Light counterpart of the dark scheme. Its errorContainer and onErrorContainer keep the
 * lightColorScheme defaults.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = LightInk,
    onPrimary = Neutral0,
    primaryContainer = Neutral200,
    onPrimaryContainer = Neutral900,
    secondary = Neutral600,
    onSecondary = Neutral0,
    secondaryContainer = Neutral100,
    onSecondaryContainer = Neutral700,
    tertiary = Neutral400,
    onTertiary = Neutral0,
    tertiaryContainer = Neutral200,
    onTertiaryContainer = Neutral900,
    background = LightCanvas,
    surface = LightCard,
    surfaceVariant = LightContainerHigh,
    surfaceDim = LightContainerHigh,
    surfaceBright = LightFloating,
    surfaceContainerLowest = LightFloating,
    surfaceContainerLow = LightContainerLow,
    surfaceContainer = LightContainer,
    surfaceContainerHigh = LightContainerHigh,
    surfaceContainerHighest = LightContainerHighest,
    surfaceTint = Color.Transparent,
    onBackground = LightInk,
    onSurface = LightInk,
    onSurfaceVariant = LightInkSecondary,
    outline = LightContainerHighest,
    outlineVariant = LightContainerHigh,
    error = StatusError,
    onError = Neutral0,
)

/**
 * Holds the resolved dark flag from CampusTheme. Composables outside CampusTheme read the default
 * false, even when the system is dark. Because it is static, a change of value recomposes the
 * whole provided subtree instead of tracking individual readers.
 */
val LocalAppIsDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun CampusTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the current system setting, so the theme recomposes and flips when the user
    // changes it; LIGHT and DARK ignore it.
    val isDark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colorScheme = if (isDark) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // Edit mode is true in layout previews, where the view's context is not an Activity and the
    // cast below could not succeed.
    if (!view.isInEditMode) {
        // Light system bar icons on a light theme, dark icons on a dark theme
        SideEffect {
            // The view's context must be the Activity itself for this cast to work.
            val window = (view.context as Activity).window
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDark
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !isDark
        }
    }

    // Selection handles use the text color itself; the highlight is that color at 20% opacity, for
    // example DarkInk at alpha 0.20 in dark mode.
    val selectionColors = TextSelectionColors(
        handleColor = colorScheme.onSurface,
        backgroundColor = colorScheme.onSurface.copy(alpha = 0.20f),
    )
    CompositionLocalProvider(
        LocalAppIsDark provides isDark,
        LocalTextSelectionColors provides selectionColors,
    ) {
        // Keyed on isDark so the typography is rebuilt only when the mode flips, not on every
        // recomposition.
        val typography = remember(isDark) { jiumiTypography(isDark) }

        MaterialTheme(
            colorScheme = colorScheme,
            shapes = JiumiShapes,
            typography = typography,
            content = content,
        )
    }
}

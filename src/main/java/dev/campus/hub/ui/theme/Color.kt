/*
 * Defines the app palette as top-level Compose Color constants written as 0xAARRGGBB hex, all with
 * alpha FF. Raw scales come first: a Neutral grey ramp, the accent blues and the status colors.
 * The internal Jiumi tokens then alias those raw values for a dark scheme. The Light and Dark
 * semantic tokens give canvas, card, container and ink shades for each mode.
 */
package dev.campus.hub.ui.theme

import androidx.compose.ui.graphics.Color

// Campus Hub palette. One blue accent; grey neutrals.

val Neutral0 = Color(0xFFFFFFFF) // pure white
val Neutral50 = Color(0xFFFAFAFA)
val Neutral75 = Color(0xFFF5F5F5)
val Neutral90 = Color(0xFFF2F2F2)
val Neutral100 = Color(0xFFF0F0F0)
val Neutral150 = Color(0xFFE6E6E6)
val Neutral200 = Color(0xFFDADADA)
val Neutral300 = Color(0xFFD4D4D4)
val Neutral400 = Color(0xFFA8A8A8)
val Neutral500 = Color(0xFF686868)
val Neutral600 = Color(0xFF525252)
val Neutral700 = Color(0xFF363636)
val Neutral750 = Color(0xFF303030)
val Neutral800 = Color(0xFF272727)
val Neutral850 = Color(0xFF1B1B1B)
val Neutral900 = Color(0xFF202020)
val Neutral950 = Color(0xFF101010)

val AccentBlue = Color(0xFF0A84FF) // the one accent
val AccentBlueVariant = Color(0xFF007AFF)
/**
 * Each mode has its own accent container tint: a pale blue for light and a deep blue for dark.
 */
val AccentBlueContainerLight = Color(0xFFDCEEFF)
val AccentBlueContainerDark = Color(0xFF163350)

// Status colors.
val StatusSuccess = Color(0xFF2FA36B)
val StatusWarning = Color(0xFFE5900F)
val StatusError = Color(0xFFE5484D)
/**
 * The error container and its on-color are paired for dark surfaces.
 */
val StatusErrorContainerDark = Color(0xFF321C1B)
val StatusOnErrorContainerDark = Color(0xFFFFDAD6)

/**
 * JiumiPrimary and JiumiInfo both alias AccentBlue, so changing AccentBlue moves both.
 */
internal val JiumiPrimary = AccentBlue
/**
 * Background, surface and surface variant use Neutral950, 850 and 800, so each layer is a step
 * lighter.
 */
internal val JiumiBackground = Neutral950
internal val JiumiSurface = Neutral850
internal val JiumiSurfaceVariant = Neutral800
/**
 * On-background and on-surface share the same near-white.
 */
internal val JiumiOnBackground = Color(0xFFEDEDED)
internal val JiumiOnSurface = Color(0xFFEDEDED)
internal val JiumiSuccess = StatusSuccess
internal val JiumiWarning = StatusWarning
internal val JiumiError = StatusError
internal val JiumiInfo = AccentBlue

// ----- Light semantic tokens ------------------------------------
internal val LightCanvas = Color(0xFFF0F0F3)
internal val LightCard = Color(0xFFFBFBFC)
internal val LightFloating = Color(0xFFFFFFFF)
internal val LightContainerLow = Color(0xFFF5F5F7)
internal val LightContainer = Color(0xFFEBEBEF)
internal val LightContainerHigh = Color(0xFFE3E3E8)
internal val LightContainerHighest = Color(0xFFD8D8DE)
internal val LightInk = Color(0xFF1D1D1F)
internal val LightInkSecondary = Color(0xFF6E6E73)
/**
 * This alias keeps the light background equal to LightCanvas.
 */
internal val JiumiLightBackground = LightCanvas

// ----- Dark semantic tokens -------------------------------------
internal val DarkCanvas = Color(0xFF000000)
/**
 * Dark layers step up from the pure black canvas: card is 0x1C, container high 0x2C and container
 * highest 0x3A per channel.
 */
internal val DarkCard = Color(0xFF1C1C1E)
internal val DarkContainerHigh = Color(0xFF2C2C2E)
internal val DarkContainerHighest = Color(0xFF3A3A3C)
internal val DarkSeparator = Color(0xFF38383A)
internal val DarkInk = Color(0xFFF5F5F7)
internal val DarkInkSecondary = Color(0xFF98989F)

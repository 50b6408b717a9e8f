/*
 * Builds the app's Material3 Typography from six base text styles. Medium and semibold weights
 * drop by 20 in dark mode, and the caption styles use tabular figures so digits line up. Several
 * Material slots share one style, so the scale has fewer distinct sizes than Material's default.
 */
package dev.campus.hub.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.sp

// ============================================================================
// JIUMI TYPOGRAPHY — dark drift 补偿
// Δweight 通过 isDark 切换 (medium 500/480, semibold 600/580)
// feature 'tnum' (tabular numbers) 用于数字对齐
// line-break: heading 用于标题
// ============================================================================

fun jiumiTypography(isDark: Boolean): Typography {
    // Dark mode uses lighter weights: 500 becomes 480 and 600 becomes 580. Regular body and small
    // text stays at Normal in both modes.
    val mediumWeight: FontWeight = if (isDark) FontWeight(480) else FontWeight(500)
    val semiboldWeight: FontWeight = if (isDark) FontWeight(580) else FontWeight(600)

    // Page Title (20sp)
    val page = TextStyle(
        fontWeight = semiboldWeight,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        letterSpacing = 0.sp,
        lineBreak = LineBreak.Heading,
    )
    // Dialog/AppBar/Drawer (18sp)
    val large = TextStyle(
        fontWeight = semiboldWeight,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.sp,
        lineBreak = LineBreak.Heading,
    )
    // Card Title (14sp)
    val title = TextStyle(
        fontWeight = semiboldWeight,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.sp,
    )
    // 默认正文 (14sp)
    val body = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.sp,
    )
    // Caption/secondary (12sp)
    val small = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.sp,
        fontFeatureSettings = "tnum",
    )
    // Same 12sp size, line height and tabular figures as small; only the weight changes to medium.
    val smallStrong = small.copy(fontWeight = mediumWeight)
    // Tab/Chip/mono micro (11sp)
    val caption = TextStyle(
        fontWeight = mediumWeight,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.sp,
        fontFeatureSettings = "tnum",
    )

    // All three display slots and headlineMedium, headlineSmall and titleLarge map to the 18sp
    // style, so only headlineLarge reaches 20sp. labelLarge is the 12sp medium style, smaller than
    // the 14sp body.
    return Typography(
        displayLarge = large,
        displayMedium = large,
        displaySmall = large,
        headlineLarge = page,
        headlineMedium = large,
        headlineSmall = large,
        titleLarge = large,
        titleMedium = title,
        titleSmall = title,
        bodyLarge = body,
        bodyMedium = body,
        bodySmall = small,
        labelLarge = smallStrong,
        labelMedium = caption,
        labelSmall = caption,
    )
}

package dev.campus.hub.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner-radius scale (dp). `JiumiShapes` is derived from these tiers.
 * M3 maps: extraSmall+small -> 10, medium -> 16, large -> 16, extraLarge -> 24.
 */
internal object AppShapes {
    /** The app's content card radius — flows out via [JiumiShapes] `medium`. */
    val CardRadius = 16.dp
    /** Small inline fills. */
    val small = RoundedCornerShape(8.dp)
    /** Compact controls. */
    val control = RoundedCornerShape(10.dp)
    /** Card / panel surfaces. */
    val card = RoundedCornerShape(CardRadius)
    /** The [JiumiShapes] `large` slot. */
    val Large = RoundedCornerShape(16.dp)
}

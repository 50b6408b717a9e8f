package dev.campus.hub.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * extraSmall and small share control (10dp), and extraLarge's 24dp has no AppShapes tier.
 */
val JiumiShapes = Shapes(
    extraSmall = AppShapes.control,
    small = AppShapes.control,
    medium = AppShapes.card,
    large = AppShapes.Large,
    extraLarge = RoundedCornerShape(24.dp),
)

/*
 * Shows the section content full-screen and floats a pill-shaped tab bar over its bottom edge.
 * GlassTabScaffold draws the content into a shared GraphicsLayer and hands that layer to
 * GlassTabBar. On API 31 and up, the bar re-records the part behind it, plus a margin, into its
 * own layer with a lens or blur effect and a saturation filter, then tints it. The scaffold also
 * publishes the bar's footprint through LocalTabBarInset. The caller owns the selection: the bar
 * reports taps through onSelect and animates a pill between tab slots when selected changes.
 */
package dev.campus.hub.ui

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.campus.hub.ui.theme.Ink
import dev.campus.hub.ui.theme.LocalAppIsDark

/** Space the floating tab bar covers at the bottom of the screen; content pads by it so its end stays clear. */
val LocalTabBarInset = compositionLocalOf { 0.dp }

/**
 * Section container with a floating glass pill tab bar. Content can read the bar's
 * footprint through [LocalTabBarInset]. On API 31+ the bar refracts the content behind
 * it live.
 */
@Composable
fun GlassTabScaffold(
    selected: CampusTab,
    onSelect: (CampusTab) -> Unit,
    /** Shows a badge dot on the Services tab. */
    updateAvailable: Boolean = false,
    content: @Composable (CampusTab) -> Unit,
) {
    // The content box writes this layer while it draws and the bar reads it while the bar draws.
    // The bar is placed after the content in the same BoxWithConstraints, so it draws after the
    // content has recorded.
    val backdrop = rememberGraphicsLayer()
    // Bottom navigation bar inset in dp. The content box consumes this inset, so it is added into
    // LocalTabBarInset for the content to pad by.
    val navBottom = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // For example, with four tabs the natural width is 4 × 84 + 2 × 4 = 344dp. On a 360dp screen
    // the cap of 360 − 32 = 328dp is smaller, so it is used.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Cap the bar's width to the screen, leaving a 16dp margin on each side.
        val barWidth = minOf(maxWidth - 32.dp, TAB_WIDTH * CampusTab.entries.size + BAR_PADDING * 2)
        // Bar height, the gaps above and below it, and the nav bar inset.
        CompositionLocalProvider(LocalTabBarInset provides BAR_HEIGHT + BAR_GAP * 2 + navBottom) {
            // Inside the provider, content sees an inset of 48 + 2 × 12 = 72dp plus the nav bar
            // inset, for example 96dp with a 24dp nav bar.
            Box(
                Modifier.fillMaxSize()
                    .consumeWindowInsets(WindowInsets.navigationBars)
                    .drawWithContent {
                        // Record the content into the backdrop layer so the bar can sample it.
                        backdrop.record { this@drawWithContent.drawContent() }
                        // Recording alone puts nothing on screen; this draw is what shows the
                        // content, while the bar samples the same recording.
                        drawLayer(backdrop)
                    },
            ) {
                // The selected tab is passed through, and the content decides what to show for it.
                content(selected)
            }
        }
        // Lifting the bar by the nav bar inset and BAR_GAP above and below matches the space
        // advertised in LocalTabBarInset.
        GlassTabBar(
            selected = selected,
            onSelect = onSelect,
            backdrop = backdrop,
            updateAvailable = updateAvailable,
            barWidth = barWidth,
            modifier = Modifier.align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(vertical = BAR_GAP),
        )
    }
}

/**
 * This is the outer pill height. Tabs get 48 − 1 − 8 = 39dp after the 0.5dp inner padding and
 * BAR_PADDING on both sides.
 */
private val BAR_HEIGHT = 48.dp
/**
 * Space between the bar and the nav bar. It is counted twice in the inset, once above the bar and
 * once below.
 */
private val BAR_GAP = 12.dp
/**
 * Inset between the pill rim and the tab row, counted on both sides of the natural bar width.
 */
private val BAR_PADDING = 4.dp
/**
 * Used only to size the bar; the real slot width is the available width divided evenly among the
 * tabs.
 */
private val TAB_WIDTH = 84.dp
// Badge dot on the Services tab.
private val NEW_RED = Color(0xFFE5484D)

/**
 * Draws the bar as a frosted backdrop with tint and highlights, a sliding selection pill, and one
 * tab cell per CampusTab entry that reports taps through onSelect.
 */
@Composable
private fun GlassTabBar(
    selected: CampusTab,
    onSelect: (CampusTab) -> Unit,
    backdrop: GraphicsLayer,
    updateAvailable: Boolean,
    barWidth: Dp,
    modifier: Modifier,
) {
    val dark = LocalAppIsDark.current
    // Render effects on graphics layers need API 31, so below it the backdrop is never sampled and
    // only the tint and specular are drawn.
    val supportsBlur = Build.VERSION.SDK_INT >= 31
    val density = LocalDensity.current
    // Blur radius in pixels; the plain fallback blur uses three times this value.
    val blurPx = with(density) { 5.dp.toPx() }
    // Lens geometry for the refracting rim.
    val depthPx = with(density) { 16.dp.toPx() }
    val maxPowerPx = with(density) { 20.dp.toPx() }
    // This sets both the extra size recorded around the bar and the negative topLeft shift. The
    // two must match so that the recording stays centred on the bar.
    val lensPadPx = with(density) { 24.dp.toPx() }
    // The bar's own frosted layer, recorded with a margin around the bar for the lens to sample.
    val bandLayer = rememberGraphicsLayer()
    // Set on every global layout and read during draw, so a move triggers a redraw. The first
    // frame uses Offset.Zero. The backdrop shift below treats the backdrop's origin as the root
    // origin.
    var barOffset by remember { mutableStateOf(Offset.Zero) }
    // Translucent tint over the blur on API 31+, near-opaque surface without blur.
    val bandTint = when {
        // With no glass behind it, the surface is kept nearly opaque so content does not show
        // through unblurred.
        !supportsBlur -> MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
        dark -> Color(0xFF1C1C1F).copy(alpha = 0.46f)
        else -> Color(0xFFF5F5F8).copy(alpha = 0.50f)
    }
    // Saturation boost for the frosted backdrop.
    val saturate = remember {
        // A saturation of 1 is the identity and 0 is grey, so 1.6 intensifies colours. The filter
        // is remembered so one object is reused across recompositions.
        ColorFilter.colorMatrix(
            ColorMatrix().apply { setToSaturation(1.6f) },
        )
    }
    // Specular finish: a bright glint at the top fading out, with a faint one at the bottom.
    val specularBrush = Brush.verticalGradient(
        0f to Color.White.copy(alpha = if (dark) 0.12f else 0.55f),
        0.45f to Color.White.copy(alpha = 0f),
        0.8f to Color.White.copy(alpha = 0f),
        1f to Color.White.copy(alpha = if (dark) 0.07f else 0.3f),
    )
    // Rim highlight, brightest toward the upper left.
    val edgeBrush = Brush.linearGradient(
        0.00f to Color.White.copy(alpha = if (dark) 0.42f else 1.00f),
        0.35f to Color.White.copy(alpha = if (dark) 0.06f else 0.25f),
        0.65f to Color.White.copy(alpha = if (dark) 0.04f else 0.20f),
        1.00f to Color.White.copy(alpha = if (dark) 0.26f else 0.85f),
    )
    // Every tab cell shares this source, so pressing any tab shrinks the whole bar.
    val barPressSource = remember { MutableInteractionSource() }
    val barPressed by barPressSource.collectIsPressedAsState()
    // Damping 0.6 lets the scale overshoot slightly past 1 when the press is released.
    val barScale by animateFloatAsState(
        targetValue = if (barPressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 600f),
        label = "barPress",
    )
    val haptics = LocalHapticFeedback.current
    // Order matters here. The scale is outermost, so the shadows, border and glass all shrink
    // together. The clip comes before drawBehind, so the glass and the edge border are cut to the
    // pill.
    val tabBarModifier = modifier.graphicsLayer {
        scaleX = barScale
        scaleY = barScale
    }.width(barWidth).height(BAR_HEIGHT).testTag("glass-bar").shadow(
        elevation = if (dark) 14.dp else 22.dp,
        shape = CircleShape,
        ambientColor = Color.Black.copy(alpha = if (dark) 0.60f else 0.10f),
        spotColor = Color.Black.copy(alpha = if (dark) 0.70f else 0.20f),
    ).shadow(
        // Tight contact shadow beneath the bar; none in dark mode.
        elevation = if (dark) 0.dp else 2.dp,
        shape = CircleShape,
        ambientColor = Color.Black.copy(alpha = 0.08f),
        spotColor = Color.Black.copy(alpha = 0.12f),
    ).border(
        0.5.dp,
        Color.Black.copy(alpha = if (!dark) 0.08f else 0.55f),
        CircleShape,
    ).padding(0.5.dp).clip(CircleShape).onGloballyPositioned { barOffset = it.positionInRoot() }.drawBehind {
        if (supportsBlur) {
            // Fall back to a plain blur where the lens effect is unavailable.
            val effect = liquidGlassEffect(size.width, size.height, lensPadPx, depthPx, maxPowerPx, blurPx)
                ?: BlurEffect(blurPx * 3, 3 * blurPx, TileMode.Clamp)
            // The effect is rebuilt on each draw from the current size. It applies to the whole
            // band layer when that layer is composited.
            bandLayer.renderEffect = effect
            bandLayer.colorFilter = saturate
            // The layer extends lensPadPx past the bar on every side.
            bandLayer.topLeft = IntOffset(-lensPadPx.toInt(), -lensPadPx.toInt())
            // For example, a drawn area of 900 × 129px with lensPadPx 72 (24dp at 3x) records 1044
            // × 273px. toInt truncates any fractions.
            bandLayer.record(
                IntSize(
                    (size.width + 2f * lensPadPx).toInt(),
                    (size.height + 2f * lensPadPx).toInt(),
                ),
            ) {
                // Draw the backdrop shifted so the part behind the bar lines up with it.
                val ox = lensPadPx - barOffset.x
                // For example, a bar at root (60, 2000) with lensPadPx 72 gives a shift of (12,
                // −1928). Backdrop pixel (60, 2000) then lands at (72, 72), which is the bar's
                // corner inside the margin.
                val oy = lensPadPx - barOffset.y
                drawContext.transform.translate(ox, oy)
                // The shift is undone in finally so it cannot leak into later drawing in this
                // layer, even if drawLayer throws.
                try {
                    drawLayer(backdrop)
                } finally {
                    drawContext.transform.translate(-ox, -oy)
                }
            }
            // The layer sits at −lensPadPx, and the clip trims the margin, so the margin only
            // feeds the effect.
            drawLayer(bandLayer)
        }
        // The tint goes over the glass, or stands alone below API 31, and the specular glint is
        // drawn last, on top.
        drawRect(bandTint)
        drawRect(specularBrush)
    }.border(1.dp, edgeBrush, CircleShape)
        .padding(BAR_PADDING)
        .selectableGroup()
    BoxWithConstraints(modifier = tabBarModifier) {
        // For example, a 320dp inner width with four tabs gives 80dp slots. The inner width is
        // barWidth minus 1dp minus 8dp.
        val tabWidth = maxWidth / CampusTab.entries.size
        // Direction of travel from the previously selected tab: the leading edge of the
        // pill moves fast and the trailing edge lags, so it stretches toward the new tab.
        var from by remember { mutableIntStateOf(selected.ordinal) }
        // The effect updates from only after this composition, so when selected changes, this
        // compares the new ordinal with the previous one.
        val forward = selected.ordinal >= from
        LaunchedEffect(selected) { from = selected.ordinal }
        val leadEdge = spring<Dp>(dampingRatio = 0.82f, stiffness = 700f)
        // The gap between stiffness 700 and 230 sets how far the pill stretches while moving.
        val trailEdge = spring<Dp>(dampingRatio = 0.72f, stiffness = 230f)
        // For example, moving right from tab 0 to tab 2 with 80dp slots, the left edge targets
        // 160dp on the soft spring and the right edge targets 240dp on the stiff one. The right
        // edge arrives first, so the pill briefly spans more than one slot.
        val bubbleLeft by animateDpAsState(
            targetValue = tabWidth * selected.ordinal,
            animationSpec = if (forward) trailEdge else leadEdge,
            label = "pillLeft",
        )
        val bubbleRight by animateDpAsState(
            targetValue = tabWidth * (selected.ordinal + 1),
            animationSpec = if (forward) leadEdge else trailEdge,
            label = "pillRight",
        )
        // Selection pill behind the active tab: flat tint with a rim bright at the top
        // and faint at the bottom.
        val selectionFill = if (dark) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.055f)
        // The springs can overshoot and briefly cross the edges, so the width is clamped at zero.
        Box(
            modifier = Modifier.offset(x = bubbleLeft).width((bubbleRight - bubbleLeft).coerceAtLeast(0.dp)).fillMaxHeight().clip(CircleShape).background(selectionFill).border(
                0.75.dp,
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = if (dark) 0.22f else 0.90f),
                        Color.White.copy(alpha = if (dark) 0.04f else 0.30f),
                    ),
                ),
                CircleShape,
            ),
        )
        // The row is drawn after the pill so icons and labels sit on top of it. Weight 1 per cell
        // keeps each cell equal to tabWidth.
        Row(modifier = Modifier.fillMaxSize()) {
            CampusTab.entries.forEach { tab ->
                val isSelected = tab == selected
                val tint by animateColorAsState(
                    if (isSelected) Ink.primary else Ink.secondary,
                    label = "tabColor",
                )
                // Haptics fire only when moving to a different tab, but onSelect fires even on a
                // re-tap of the current tab.
                val onTabClick = { if (!isSelected) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onSelect(tab) }
                // indication = null removes the ripple; feedback comes from the bar press scale,
                // the pill and the icon pulse.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight().testTag("nav-${tab.name}").clip(CircleShape).selectable(
                        selected = isSelected,
                        interactionSource = barPressSource,
                        indication = null,
                        role = Role.Tab,
                        onClick = onTabClick,
                    ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The pulse grows to 1.16 on a bouncy spring, then settles to 1 on a damped
                    // one. It runs whenever isSelected becomes true, including the first
                    // composition of the selected tab.
                    val iconPulse = remember { Animatable(1f) }
                    LaunchedEffect(isSelected) { if (isSelected) { iconPulse.animateTo(1.16f, spring(dampingRatio = 0.45f, stiffness = 520f)); iconPulse.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 380f)) } }
                    Box {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = null, // label is the same text
                            modifier = Modifier.size(18.dp).graphicsLayer {
                                // Reading the value inside graphicsLayer updates only the layer,
                                // without recomposing the icon.
                                scaleX = iconPulse.value
                                scaleY = iconPulse.value
                            },
                            tint = tint,
                        )
                        // The dot shows only on Services while updateAvailable is true. The offset
                        // pushes it past the icon's bottom-right corner.
                        if (tab == CampusTab.SERVICES && updateAvailable) {
                            // Ring separates the dot from the icon.
                            Box(
                                modifier = Modifier.align(Alignment.BottomEnd)
                                    .offset(x = 3.dp, y = 2.dp)
                                    .size(8.dp)
                                    .border(1.5.dp, if (dark) Color(0xFF2A2A2E) else Color.White, CircleShape)
                                    .padding(1.5.dp)
                                    .background(NEW_RED, CircleShape),
                            )
                        }
                    }
                    // 10sp text with an 11sp line height keeps the label and the 18dp icon within
                    // the 39dp cell.
                    Text(
                        tab.label,
                        color = tint,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, lineHeight = 11.sp),
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
            }
        }
    }
}

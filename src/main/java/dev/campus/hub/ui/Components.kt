/*
 * Shared Compose building blocks for the app's screens: the tab list, card groups with titled
 * headers and inset dividers, list rows, a segmented switch, text fields and buttons. Shapes,
 * colours and icon sizes come from AppShapes, Ink and AppIconSize, so the pieces match wherever
 * they are combined. A typical group is a GroupTitle above a GroupCard whose Column holds ListRow
 * items split by InsetDivider.
 */
package dev.campus.hub.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.campus.hub.ui.icons.CampusIcons
import dev.campus.hub.ui.theme.AppIconSize
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink

/** The four sections of the tab bar, in bar order; ordinals are stored as the chosen page. */
enum class CampusTab(val label: String, val icon: ImageVector) {
    /**
     * Entries must keep this order: a stored ordinal is read back by position, so inserting or
     * moving an entry would point saved choices at a different tab.
     */
    TODAY("今天", CampusIcons.today),
    TIMETABLE("课表", CampusIcons.timetable),
    TASKS("待办", CampusIcons.tasks),
    SERVICES("服务", CampusIcons.services),
}

@Composable
fun GroupCard(content: @Composable ColumnScope.() -> Unit) {
    // The card adds no padding of its own; rows placed inside, such as ListRow with its 16dp and
    // 12dp insets, supply the spacing.
    Surface(Modifier.fillMaxWidth(), shape = AppShapes.card, color = MaterialTheme.colorScheme.surface) {
        Column(content = content)
    }
}

@Composable
fun GroupTitle(title: String, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title the free width after trailing is measured, so trailing keeps
        // its size at the end of the row.
        Text(title, Modifier.weight(1f), color = Ink.secondary, style = MaterialTheme.typography.labelLarge)
        trailing()
    }
}

@Composable
fun InsetDivider(start: Dp = 56.dp) {
    // The inset applies to the leading side only and defaults to 56dp; pass 0.dp for a full-width
    // line.
    HorizontalDivider(Modifier.padding(start = start), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // selectableGroup, with Role.Tab on each option, lets accessibility services read the options
    // as one set of tabs; selected is an index into options, so a value outside 0 until
    // options.size highlights none.
    Row(modifier.clip(AppShapes.control).background(Ink.fill).padding(2.dp).selectableGroup()) {
        options.forEachIndexed { index, option ->
            val chosen = index == selected
            // Each option gets an equal share of the width; with two options and selected 1, the
            // second box draws the surface colour and primary ink while the first stays
            // transparent with secondary ink.
            Box(
                Modifier.weight(1f).clip(AppShapes.small)
                    .background(if (chosen) MaterialTheme.colorScheme.surface else Color.Transparent)
                    .selectable(chosen, role = Role.Tab) { onSelect(index) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) { Text(option, color = if (chosen) Ink.primary else Ink.secondary, style = MaterialTheme.typography.labelLarge) }
        }
    }
}

/** A card row: leading tile, title over subtitle and extra content, trailing part; clickable when onClick is set. */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    leading: @Composable RowScope.() -> Unit = ComposableSingletonsComponentsKt.emptyRowContent1,
    content: @Composable ColumnScope.() -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = ComposableSingletonsComponentsKt.emptyRowContent2,
) {
    // Without onClick the row has no click handling; with onClick and enabled false it ignores
    // taps, and the title drops to tertiary ink whenever enabled is false.
    val clickable = if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier
    Row(clickable.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // Weight 1f lets leading and trailing keep their natural width while this column takes
        // what remains.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, color = if (enabled) Ink.primary else Ink.tertiary, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle and an empty one both skip the second line.
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = Ink.secondary, style = MaterialTheme.typography.bodySmall)
            content()
        }
        trailing()
    }
}

@Composable
fun Chevron() {
    // Decorative only, with no content description; the auto-mirrored arrow flips to point left in
    // right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, Modifier.size(AppIconSize.Action), tint = Ink.tertiary)
}

@Composable
fun IconTile(icon: ImageVector) {
    Box(Modifier.size(32.dp).background(Ink.fill, AppShapes.control), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, Modifier.size(AppIconSize.Leading), tint = Ink.primary)
    }
}

@Composable
fun ActionText(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(text) }
}

@Composable
fun CompactField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // keyboardType defaults from password, so password = true gives KeyboardType.Password unless
    // the caller passes another type; masking depends on password alone.
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = AppShapes.control,
    )
}

/** Full-width main action; while busy it shows a spinner and takes no click. */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // enabled && !busy keeps a busy button unclickable even when enabled is true, so taps can't
    // start the action again while it runs.
    Button(onClick, modifier.fillMaxWidth(), enabled = enabled && !busy, shape = AppShapes.control) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

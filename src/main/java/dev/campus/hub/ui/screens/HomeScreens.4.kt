package dev.campus.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink
import java.time.LocalDate

// Week strip: one selectable tab per weekday, starting on Monday.
private fun LazyListScope.scheduleWeekItem(
    monday: LocalDate,
    selected: MutableIntState
) = item {
    val days = listOf("一", "二", "三", "四", "五", "六", "日")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (day in days) {
            // Position in the list is the day offset from Monday (0 to 6); this relies on the
            // seven labels being distinct, since indexOf returns the first match.
            val index = days.indexOf(day)
            // A value outside 0 to 6 leaves no tab highlighted.
            val isSelected = index == selected.intValue
            // plusDays rolls over month ends, so a Monday on the 30th of a 31-day month shows 1 at
            // index 2.
            val date = monday.plusDays(index.toLong())
            val bg = if (isSelected) Ink.fill else Color.Transparent
            // Keyed on the state object and index so the same lambda is reused across
            // recompositions.
            val onClick = remember(key1 = selected, index) {
                {
                    selected.intValue = index
                }
            }
            // Clip comes before background so the fill takes the control shape. Padding comes
            // after selectable so it falls inside the touch area.
            Column(Modifier
                .weight(1f)
                .clip(AppShapes.control)
                .background(bg)
                .selectable(
                    selected = isSelected,
                    onClick = onClick,
                    role = Role.Tab
                )
                .padding(vertical = 8.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                Text(day, color = Ink.secondary, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text(date.dayOfMonth.toString(), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

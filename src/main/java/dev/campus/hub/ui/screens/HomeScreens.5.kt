package dev.campus.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink
import java.time.Duration
import java.time.LocalDate

// Week grid with day headers, hour labels from 8:00 and course blocks.
// Vertical scale: 88dp per two hours, i.e. about 0.733dp per minute.
@Composable
private fun WeekGrid(monday: LocalDate, courses: List<CampusRecord>, detail: (CampusRecord)->Unit) {
    val days = listOf("一","二","三","四","五","六","日")
    Surface(Modifier.fillMaxWidth().testTag("week-grid"), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
            // The 30dp start padding matches the hour-label column, keeping headers above their
            // day columns.
            Row(Modifier.fillMaxWidth().padding(start = 30.dp, bottom = 12.dp)) { days.indices.forEach { i ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(days[i], style = MaterialTheme.typography.labelSmall, color = Ink.secondary)
                    Text(monday.plusDays(i.toLong()).dayOfMonth.toString(), style = MaterialTheme.typography.titleMedium)
                }
            } }
            // 484dp is 5.5 × 88dp, covering 8:00 to 19:00.
            Row(Modifier.fillMaxWidth().height(484.dp)) {
                Box(Modifier.width(30.dp).fillMaxHeight()) { repeat(6) { i ->
                    Text("${8 + i * 2}:00", style = MaterialTheme.typography.labelSmall, color = Ink.secondary, modifier = Modifier.offset(y = (i * 88).dp))
                } }
                repeat(7) { day ->
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        repeat(6) { i -> HorizontalDivider(Modifier.offset(y = (i * 88).dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant) }
                        // A null startsAt never equals a date, so items reaching the body below
                        // have a non-null start.
                        courses.filter { it.startsAt?.toLocalDate() == monday.plusDays(day.toLong()) }.forEach { item ->
                            val start = item.startsAt!!
                            // Starts before 8:00 are pinned to the top edge.
                            val topMinutes = ((start.hour - 8) * 60 + start.minute).coerceAtLeast(0)
                            // A missing end counts as 90 minutes. Anything shorter than 45
                            // minutes, including an end before the start, is drawn as 45.
                            val duration = Duration.between(start, item.endsAt ?: start.plusMinutes(90)).toMinutes().coerceAtLeast(45)
                            // 660 minutes after 8:00 is 19:00, the bottom of the 484dp grid (484 /
                            // 0.733 ≈ 660), so blocks starting there or later are not drawn.
                            if (topMinutes >= 660) return@forEach
                            // Height is capped at the space left below the block's top, but never
                            // below 1dp. Example: an 18:00 start gives top ≈ 439.8dp, so a
                            // 90-minute block (≈ 66dp) is cut to ≈ 44.2dp.
                            Column(Modifier.offset(y = (topMinutes * 0.733f).dp).padding(horizontal = 2.dp).fillMaxWidth()
                                .height((duration * 0.733f).dp.coerceAtMost((484 - topMinutes * 0.733f).coerceAtLeast(1f).dp))
                                .clip(AppShapes.small).background(Ink.fill).clickable { detail(item) }.padding(4.dp)) {
                                Text(item.title, style = MaterialTheme.typography.labelSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Text(item.location, style = MaterialTheme.typography.labelSmall, color = Ink.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.InsetDivider
import dev.campus.hub.ui.Segmented
import java.time.LocalDate

// LazyColumn body of the schedule screen: the week header with previous and
// next controls, the timetable or day-list switch, and the list of courses
// for the selected day.
private fun LazyListScope.scheduleListContent(
    courses: List<CampusRecord>,
    weekOffset: MutableLongState,
    monday: LocalDate,
    grid: MutableState<Boolean>,
    detail: (CampusRecord) -> Unit,
    selected: MutableIntState
) {
    item {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The offset moves one week per tap and is not bounded here.
            IconButton(
                onClick = { weekOffset.longValue -= 1 },
                modifier = Modifier.size(36.dp)
            ) {
                // The same right chevron is rotated 180 degrees to point back.
                AppIcon("chevron_r", 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.graphicsLayer { rotationZ = 180f })
            }
            // The range runs seven days inclusive, monday to monday plus 6. Both ends carry their
            // month so a range that crosses months reads correctly, e.g. 3月30日 — 4月5日.
            Text(
                "${monday.monthValue}月${monday.dayOfMonth}日 — ${
                    monday.plusDays(6).monthValue
                }月${monday.plusDays(6).dayOfMonth}日",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            IconButton(
                onClick = { weekOffset.longValue += 1 },
                modifier = Modifier.size(36.dp)
            ) { AppIcon("chevron_r", 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
    item {
        Segmented(
            listOf("周课表", "日程"),
            if (grid.value) 0 else 1,
            { i -> grid.value = i == 0 },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp)
        )
    }
    if (grid.value) {
        item { WeekGrid(monday, courses, detail) }
    } else {
        item { ScheduleDayHeader(monday, selected) }
        val dayCourses = courses.filter {
            // Records with a null startsAt never match, since null never equals a date. With
            // monday on the 3rd and selected at 2, only courses starting on the 5th are kept.
            it.startsAt?.toLocalDate() == monday.plusDays(selected.intValue.toLong())
        }.sortedBy { it.startsAt }
        if (dayCourses.isEmpty()) item { EmptySchedule() }
        else item {
            Box(Modifier.padding(horizontal = 20.dp)) {
                GroupCard {
                    dayCourses.forEachIndexed { i, c ->
                        CourseRow(c) { detail(c) }
                        // Dividers go only between rows, never after the last one.
                        if (i < dayCourses.lastIndex) InsetDivider(76.dp)
                    }
                }
            }
        }
    }
}

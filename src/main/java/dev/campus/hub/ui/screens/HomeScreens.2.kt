package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.GroupTitle
import dev.campus.hub.ui.InsetDivider
import dev.campus.hub.ui.theme.Ink
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

private val clockFormat = DateTimeFormatter.ofPattern("HH:mm")

private fun LazyListScope.addTodayItems(
    courses: List<CampusRecord>,
    next: CampusRecord?,
    now: OffsetDateTime,
    tasks: List<CampusRecord>,
    detail: (CampusRecord) -> Unit,
    state: CampusState
) {
    item {
        GroupCard {
            Column(Modifier.padding(16.dp)) {
                val label = when {
                    next == null -> "今天"
                    // A course with no start time, or one that has already started, is labelled as
                    // in progress.
                    next.startsAt?.isAfter(now) == true -> "下一节课"
                    else -> "正在上课"
                }
                Text(label, color = Ink.secondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // With no next course, an empty list means no classes today, otherwise all of
                // today's courses are over.
                Text(
                    next?.title ?: if (courses.isEmpty()) "今天没有课程" else "今日课程已结束",
                    style = MaterialTheme.typography.titleLarge
                )
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
                    // A missing start or end time renders as an empty string beside the dash.
                    val start = next.startsAt?.format(clockFormat).orEmpty()
                    val end = next.endsAt?.format(clockFormat).orEmpty()
                    Text("$start – $end   ${next.location}", color = Ink.secondary, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Stat(courses.size, "今日课程", Modifier.weight(1f))
                    VerticalDivider(Modifier.height(24.dp), 0.5.dp)
                    Stat(tasks.size, "待完成", Modifier.weight(1f))
                    VerticalDivider(Modifier.height(24.dp), 0.5.dp)
                    // Counts deadlines before now plus seven days, so overdue tasks are included
                    // and tasks without a deadline are not.
                    Stat(tasks.count { it.deadline?.isBefore(now.plusDays(7)) == true }, "七天内截止", Modifier.weight(1f))
                }
            }
        }
    }
    if (courses.isNotEmpty()) {
        item {
            GroupTitle("今日课程")
            GroupCard {
                courses.forEachIndexed { i, course ->
                    val onClick = remember(detail, course) { { detail(course) } }
                    // The click lambda is remembered per course and handler, so recomposition
                    // reuses it.
                    CourseRow(course, onClick)
                    // Dividers go between rows, never after the last.
                    if (i < courses.lastIndex) InsetDivider(76.dp)
                }
            }
        }
    }
    item {
        GroupTitle("待完成", trailing = { Text(tasks.size.toString(), color = Ink.tertiary, style = MaterialTheme.typography.labelSmall) })
        if (tasks.isEmpty()) {
            EmptyCard(if (state.demo) "暂时没有待办" else "绑定平台并完成同步后，待办会显示在这里")
        } else {
            GroupCard {
                tasks.take(3).forEachIndexed { i, task ->
                    val onClick = remember(detail, task) { { detail(task) } }
                    TaskRow(task, click = onClick)
                    // Only the first three tasks are shown, so the divider follows every shown row
                    // but the last: with 5 tasks, dividers come after rows 0 and 1 only.
                    if (i < tasks.lastIndex.coerceAtMost(2)) InsetDivider(16.dp)
                }
            }
        }
    }
}

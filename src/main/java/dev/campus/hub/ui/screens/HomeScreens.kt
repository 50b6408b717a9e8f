package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.data.schoolZone
import dev.campus.hub.ui.LocalTabBarInset
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
val fullDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")

// Bottom padding keeps the content clear of the floating tab bar.
@Composable
fun pagePadding(): PaddingValues = PaddingValues(
    start = 20.dp,
    top = 8.dp,
    end = 20.dp,
    bottom = LocalTabBarInset.current + 12.dp
)

@Composable
fun TodayScreen(state: CampusState, modifier: Modifier, detail: (CampusRecord) -> Unit) {
    // Today is taken in the school zone, not the device zone, so the course list follows the
    // school's calendar day.
    val today = LocalDate.now(schoolZone)
    // Courses with a null start time never match today and are dropped.
    val courses = state.records.filter { it.kind == "course" && it.startsAt?.toLocalDate() == today }.sortedBy { it.startsAt }
    // Open tasks sort by deadline, and tasks with no deadline go last rather than first.
    val tasks = state.records.filter { it.kind == "task" && it.status != "completed" }.sortedWith(compareBy(nullsLast()) { it.deadline })
    // Converted to an offset time so it can be passed to endsAt.isAfter.
    val now = ZonedDateTime.now(schoolZone).toOffsetDateTime()
    // First course of today that has not ended yet.
    val next = courses.firstOrNull { it.endsAt?.isAfter(now) == true }
    LazyColumn(modifier.fillMaxSize(), contentPadding = pagePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            CampusCard(tone = CardTone.Summary) {
                SectionLabel("现在")
                Spacer(Modifier.height(8.dp))
                // The ended message also shows when there are no courses today, or when none has
                // an end time.
                Text(next?.let { "下一节 ${it.title}" } ?: "今天课程已结束", fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                Text(next?.let { "${it.startsAt?.format(clockFormat)} - ${it.endsAt?.format(clockFormat)} · ${it.location.orEmpty()}" } ?: "没有更多固定时间安排", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(14.dp))
                Button(onClick = { next?.let(detail) }, Modifier.fillMaxWidth(), enabled = next != null) { Text("查看课程材料") }
            }
        }
        item { SectionLabel("今日课程", "${courses.size} 节") }
        if (courses.isEmpty()) item { EmptyBox("今天没有课程", "适合处理作业或整理资料。") } else items(courses) { CampusRow(it, "${it.startsAt?.format(clockFormat)} · ${it.location ?: "位置待确认"}", { detail(it) }) { Badge("4 项材料") } }
        item { Spacer(Modifier.height(8.dp)); SectionLabel("优先事项", "${tasks.size} 件") }
        // The header counts every open task, but only the first three are listed, so five tasks
        // show "5 件" over three rows.
        if (tasks.isEmpty()) item { EmptyBox("暂无待办", "新的 ddl 出现后会显示在这里。") } else items(tasks.take(3)) { CampusRow(it, it.deadline?.format(fullDateFormat) ?: "无截止时间", { detail(it) }) { Badge("${it.progressPercent ?: 0}%") } }
    }
}

/*
 * Builds the home tab screens in Compose: a today summary, a weekly schedule and a task list, each
 * drawn from the shared CampusState records filtered by kind "course" or "task". Each screen
 * function works out its lists, "now" and dates in schoolZone, then passes them to a LazyListScope
 * builder that emits the list items. CourseRow and TaskRow draw single records and call the detail
 * callback when tapped. The schedule and task screens keep their week offset, view mode, selected
 * weekday and filter in rememberSaveable state, so a change recomposes the list and survives
 * configuration changes.
 */
package dev.campus.hub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.data.schoolZone
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.GroupTitle
import dev.campus.hub.ui.InsetDivider
import dev.campus.hub.ui.ListRow
import dev.campus.hub.ui.LocalTabBarInset
import dev.campus.hub.ui.Segmented
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink
import dev.campus.hub.ui.theme.StatusWarning
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 24-hour clock used for course start and end times, and for deadlines inside date-grouped task
 * lists where the date already sits in the group header.
 */
val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
val fullDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm")
/**
 * Full date and time, used only for task rows that are not grouped, such as the today screen's
 * pending list, where no header supplies the date.
 */
private val taskDeadlineFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

// Bottom padding keeps the content clear of the floating tab bar.
@Composable
fun pagePadding(): PaddingValues = PaddingValues(
    start = 20.dp,
    top = 8.dp,
    end = 20.dp,
    bottom = LocalTabBarInset.current + 12.dp
)

/**
 * Today summary: today's courses, open tasks and a next-or-current course card, all judged against
 * the same "now".
 */
@Composable
fun TodayScreen(state: CampusState, modifier: Modifier, detail: (CampusRecord) -> Unit) {
    val today = LocalDate.now(schoolZone)
    // A course counts as today's only when its start date equals today in schoolZone; courses
    // without a start time never match.
    val courses = state.records.filter { it.kind == "course" && it.startsAt?.toLocalDate() == today }.sortedBy { it.startsAt }
    // Open means any status other than "completed"; tasks with no deadline sort after all dated
    // ones.
    val tasks = state.records.filter { it.kind == "task" && it.status != "completed" }.sortedWith(compareBy(nullsLast()) { it.deadline })
    // Taken once so the label, the next-course pick and the seven-day count all agree on the same
    // instant.
    val now = ZonedDateTime.now(schoolZone).toOffsetDateTime()
    // First course of today that has not ended yet.
    val next = courses.firstOrNull { it.endsAt?.isAfter(now) == true }
    LazyColumn(modifier.fillMaxSize(), contentPadding = pagePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        addTodayItems(courses, next, now, tasks, detail, state)
    }
}

/**
 * Weekly schedule screen: week navigation, a grid or day-list toggle, and the courses for the
 * shown week.
 */
@Composable
fun ScheduleScreen(state: CampusState, modifier: Modifier, detail: (CampusRecord) -> Unit) {
    // Week 0 is the current one; the weekday starts at today's, Monday being 0.
    val weekOffset = rememberSaveable { mutableLongStateOf(0) }
    // True shows the timetable grid, false shows the weekday strip with that day's course list.
    val grid = rememberSaveable { mutableStateOf(true) }
    val selected = rememberSaveable { mutableIntStateOf(LocalDate.now(schoolZone).dayOfWeek.value - 1) }
    // with(MONDAY) stays inside the ISO week, so on a Sunday it moves back six days; the offset
    // then shifts whole weeks, for example -1 gives last week's Monday.
    val monday = LocalDate.now(schoolZone).with(DayOfWeek.MONDAY).plusWeeks(weekOffset.longValue)
    // Every course is passed on; the grid and the day list each filter by date themselves.
    val courses = state.records.filter { it.kind == "course" }
    LazyColumn(modifier.fillMaxSize(), contentPadding = pagePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        scheduleListContent(courses, weekOffset, monday, grid, detail, selected)
    }
}

private fun LazyListScope.addTodayItems(
    courses: List<CampusRecord>,
    next: CampusRecord?,
    now: OffsetDateTime,
    tasks: List<CampusRecord>,
    detail: (CampusRecord) -> Unit,
    state: CampusState
) {
    // Summary card with the label, the next course's title and time, and three counters.
    item {
        GroupCard {
            Column(Modifier.padding(16.dp)) {
                // next is a course that has not ended, so if it has not started yet it is
                // upcoming; otherwise, including when its start time is null, it is in progress.
                val label = when {
                    next == null -> "今天"
                    next.startsAt?.isAfter(now) == true -> "下一节课"
                    else -> "正在上课"
                }
                Text(label, color = Ink.secondary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                Text(
                    next?.title ?: if (courses.isEmpty()) "今天没有课程" else "今日课程已结束",
                    style = MaterialTheme.typography.titleLarge
                )
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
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
                    // Counts every open task whose deadline is earlier than seven days from now,
                    // so overdue tasks are included; tasks without a deadline are not counted.
                    Stat(tasks.count { it.deadline?.isBefore(now.plusDays(7)) == true }, "七天内截止", Modifier.weight(1f))
                }
            }
        }
    }
    // The course section is left out entirely on days with no courses.
    if (courses.isNotEmpty()) {
        item {
            GroupTitle("今日课程")
            GroupCard {
                courses.forEachIndexed { i, course ->
                    val onClick = remember(detail, course) { { detail(course) } }
                    CourseRow(course, onClick)
                    if (i < courses.lastIndex) InsetDivider(76.dp)
                }
            }
        }
    }
    item {
        GroupTitle("待完成", trailing = { Text(tasks.size.toString(), color = Ink.tertiary, style = MaterialTheme.typography.labelSmall) })
        if (tasks.isEmpty()) {
            // Which empty message shows depends on state.demo.
            EmptyCard(if (state.demo) "暂时没有待办" else "绑定平台并完成同步后，待办会显示在这里")
        } else {
            GroupCard {
                // Only the first three open tasks, soonest deadline first, are listed here; the
                // header still shows the full count.
                tasks.take(3).forEachIndexed { i, task ->
                    val onClick = remember(detail, task) { { detail(task) } }
                    TaskRow(task, click = onClick)
                    // A divider goes between shown rows only: with 5 tasks, lastIndex 4 is capped
                    // at 2, so dividers follow rows 0 and 1 and none follows the third.
                    if (i < tasks.lastIndex.coerceAtMost(2)) InsetDivider(16.dp)
                }
            }
        }
    }
}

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
            // Changing the saveable offset recomposes ScheduleScreen, which derives a new monday
            // from it.
            IconButton(
                onClick = { weekOffset.longValue -= 1 },
                modifier = Modifier.size(36.dp),
                content = ComposableSingletonsHomeScreens.previousWeekIcon
            )
            // Shows the Monday to Sunday range, for example "3月4日 — 3月10日"; month values are taken
            // separately so ranges across a month end read correctly.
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
                modifier = Modifier.size(36.dp),
                content = ComposableSingletonsHomeScreens.nextWeekIcon
            )
        }
    }
    item {
        // Index 0 is the grid; picking an index sets grid to whether it is 0.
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
        // selected is not reset when the week changes, so the same weekday stays picked in the new
        // week.
        scheduleWeekItem(monday, selected)
        // Courses whose start date matches monday plus the selected index (0 for Monday to 6 for
        // Sunday), in start order.
        val dayCourses = courses.filter {
            it.startsAt?.toLocalDate() == monday.plusDays(selected.intValue.toLong())
        }.sortedBy { it.startsAt }
        if (dayCourses.isEmpty()) item(content = ComposableSingletonsHomeScreens.emptyDayItem)
        else item {
            Box(Modifier.padding(horizontal = 20.dp)) {
                GroupCard {
                    dayCourses.forEachIndexed { i, c ->
                        CourseRow(c) { detail(c) }
                        if (i < dayCourses.lastIndex) InsetDivider(76.dp)
                    }
                }
            }
        }
    }
}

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
            // The weekday labels are distinct, so indexOf gives each one its position 0 to 6.
            val index = days.indexOf(day)
            val isSelected = index == selected.intValue
            val date = monday.plusDays(index.toLong())
            val bg = if (isSelected) Ink.fill else Color.Transparent
            // Keyed on the state object and the index, so each tab keeps one click lambda that
            // writes its own index.
            val onClick = remember(key1 = selected, index) {
                {
                    selected.intValue = index
                }
            }
            // The background is clipped to the control shape before the selectable modifier, so
            // the highlight and the touch area share one rounded outline.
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

// Week grid with day headers, hour labels from 8:00 and course blocks.
// Vertical scale: 88dp per two hours, i.e. about 0.733dp per minute.
@Composable
private fun WeekGrid(monday: LocalDate, courses: List<CampusRecord>, detail: (CampusRecord)->Unit) {
    val days = listOf("一","二","三","四","五","六","日")
    Surface(Modifier.fillMaxWidth().testTag("week-grid"), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
            // The 30dp start padding matches the hour-label column below, so each day header sits
            // over its column.
            Row(Modifier.fillMaxWidth().padding(start = 30.dp, bottom = 12.dp)) { days.indices.forEach { i ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(days[i], style = MaterialTheme.typography.labelSmall, color = Ink.secondary)
                    Text(monday.plusDays(i.toLong()).dayOfMonth.toString(), style = MaterialTheme.typography.titleMedium)
                }
            } }
            // 484dp covers 8:00 to 19:00: 11 hours at 44dp per hour.
            Row(Modifier.fillMaxWidth().height(484.dp)) {
                // Labels 8:00 to 18:00 every two hours at offsets 0, 88 … 440dp.
                Box(Modifier.width(30.dp).fillMaxHeight()) { repeat(6) { i ->
                    Text("${8 + i * 2}:00", style = MaterialTheme.typography.labelSmall, color = Ink.secondary, modifier = Modifier.offset(y = (i * 88).dp))
                } }
                repeat(7) { day ->
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // Six lines at the same offsets as the hour labels, so each label lines up
                        // with a line.
                        repeat(6) { i -> HorizontalDivider(Modifier.offset(y = (i * 88).dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant) }
                        // Only courses starting on this column's date are drawn; the date match
                        // means startsAt is not null, which the !! below relies on.
                        courses.filter { it.startsAt?.toLocalDate() == monday.plusDays(day.toLong()) }.forEach { item ->
                            val start = item.startsAt!!
                            // Minutes after 8:00, for example 10:30 gives 150 minutes, about 110dp
                            // down; courses starting before 8:00 are clamped to the top.
                            val topMinutes = ((start.hour - 8) * 60 + start.minute).coerceAtLeast(0)
                            // A missing end time counts as 90 minutes, and any block is at least
                            // 45 minutes long, about 33dp.
                            val duration = Duration.between(start, item.endsAt ?: start.plusMinutes(90)).toMinutes().coerceAtLeast(45)
                            // Courses starting at 19:00 or later (660 minutes) would fall below
                            // the grid and are skipped.
                            if (topMinutes >= 660) return@forEach
                            // Height is capped at the space left below the block, at least 1dp: a
                            // 90-minute course at 18:30 sits at about 461.8dp and is cut from 66dp
                            // to about 22.2dp.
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

@Composable
fun TasksScreen(
    state: CampusState,
    modifier: Modifier,
    detail: (CampusRecord) -> Unit,
) {
    // 0 shows open tasks, 1 shows completed ones
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // filter 0 keeps any status but "completed", filter 1 keeps only "completed"; dated tasks come
    // first, soonest first.
    val tasks = state.records
        .filter { it.kind == "task" && if (filter == 0) it.status != "completed" else it.status == "completed" }
        .sortedWith(compareBy(nullsLast(naturalOrder())) { it.deadline })

    LazyColumn(modifier.fillMaxSize(), contentPadding = pagePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Segmented(listOf("待完成", "已提交"), filter, { filter = it }, Modifier.fillMaxWidth()) }
        if (tasks.isEmpty()) item { EmptyCard(if (filter == 0) "暂时没有待办" else "暂无已提交记录") }
        // groupBy keeps the first-seen order, so date groups follow the deadline sort and the
        // no-deadline group, if any, comes last.
        tasks.groupBy { it.deadline?.toLocalDate() }.forEach { (day, rows) ->
            item {
                // The header shows the date with a Chinese weekday name, or the no-deadline label
                // for the null key, with the group size on the right.
                GroupTitle(day?.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)) ?: "无截止时间") { Text(rows.size.toString(), color = Ink.tertiary, style = MaterialTheme.typography.labelSmall) }
                // grouped = true makes each row show only the time, since the header holds the
                // date.
                GroupCard { rows.forEachIndexed { i, row -> TaskRow(row, true, { detail(row) }); if (i < rows.lastIndex) InsetDivider(16.dp) } }
            }
        }
    }
}

/**
 * One counter in the today card: a large number over a small label.
 */
@Composable
private fun Stat(value: Int, label: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(2.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = Ink.secondary)
    }
}

@Composable
fun EmptyCard(text: String) {
    GroupCard {
        Text(text, modifier = Modifier.padding(16.dp), color = Ink.secondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The leading column shows start and end times, blank when either is null.
 */
@Composable
private fun CourseRow(row: CampusRecord, click: () -> Unit) = ListRow(row.title, row.location, leading = { Column(Modifier.width(48.dp), Arrangement.Top, Alignment.Start) { Text(row.startsAt?.format(clockFormat)?:"", color=Ink.secondary, style=MaterialTheme.typography.bodySmall); Text(row.endsAt?.format(clockFormat)?:"", color=Ink.tertiary, style=MaterialTheme.typography.labelSmall) } }, onClick = click, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) })

@Composable
private fun TaskRow(row: CampusRecord, grouped: Boolean = false, click: () -> Unit) {
    // Overdue only when the deadline has passed in the school's time zone and the task is not completed
    val overdue = row.deadline?.isBefore(ZonedDateTime.now(schoolZone).toOffsetDateTime()) == true && row.status != "completed"
    // Grouped rows with no deadline show no time line because their header already says so;
    // ungrouped rows always show one, with a fallback label.
    ListRow(row.title, row.course, onClick = click, content = {
        if (row.deadline != null || !grouped) Text((if(overdue)"已过截止时间 · " else "") + (row.deadline?.format(if(grouped) clockFormat else taskDeadlineFormat)?:"无截止时间"), Modifier.padding(top=4.dp), if(overdue) StatusWarning else Ink.secondary, style=MaterialTheme.typography.labelSmall)
        if (row.status !in listOf("pending", "completed")) Text("提交状态待确认", color=Ink.secondary, style=MaterialTheme.typography.labelSmall)
    }, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) })
}

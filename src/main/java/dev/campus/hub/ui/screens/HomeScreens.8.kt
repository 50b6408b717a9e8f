package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.data.schoolZone
import dev.campus.hub.ui.ListRow
import dev.campus.hub.ui.theme.Ink
import dev.campus.hub.ui.theme.statusWarning
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 24-hour clock, so 2 pm shows as "14:00".
 */
private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val fullDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
private fun CourseRow(row: CampusRecord, click: () -> Unit) = ListRow(row.title, row.location, leading = { Column(Modifier.width(48.dp), Arrangement.Top, Alignment.Start) { Text(row.startsAt?.format(clockFormat)?:"", color=Ink.secondary, style=MaterialTheme.typography.bodySmall); Text(row.endsAt?.format(clockFormat)?:"", color=Ink.tertiary, style=MaterialTheme.typography.labelSmall) } }, onClick = click, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) })

@Composable
private fun TaskRow(row: CampusRecord, grouped: Boolean = false, click: () -> Unit) {
    // Overdue only when the deadline has passed in the school's time zone and the task is not completed
    val overdue = row.deadline?.isBefore(ZonedDateTime.now(schoolZone).toOffsetDateTime()) == true && row.status != "completed"
    // Grouped rows with no deadline show no line at all; ungrouped ones fall back to the
    // no-deadline label. Grouped rows show only the time, others date and time, both in the
    // deadline's own offset.
    ListRow(row.title, row.course, onClick = click, content = {
        if (row.deadline != null || !grouped) Text((if(overdue)"已过截止时间 · " else "") + (row.deadline?.format(if(grouped) clockFormat else fullDateFormat)?:"无截止时间"), Modifier.padding(top=4.dp), if(overdue) statusWarning else Ink.secondary, style=MaterialTheme.typography.labelSmall)
        if (row.status !in listOf("pending", "completed")) Text("提交状态待确认", color=Ink.secondary, style=MaterialTheme.typography.labelSmall)
    }, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) })
}

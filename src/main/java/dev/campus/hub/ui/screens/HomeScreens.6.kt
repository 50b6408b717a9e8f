package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.GroupTitle
import dev.campus.hub.ui.InsetDivider
import dev.campus.hub.ui.Segmented
import dev.campus.hub.ui.theme.Ink
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast

@Composable
fun TasksScreen(
    state: CampusState,
    modifier: Modifier,
    detail: (CampusRecord) -> Unit,
) {
    // 0 shows open tasks, 1 shows completed ones
    var filter by rememberSaveable { mutableIntStateOf(0) }
    // Null deadlines sort after every dated task, so undated tasks always come last within the
    // chosen filter.
    val tasks = state.records
        .filter { it.kind == "task" && if (filter == 0) it.status != "completed" else it.status == "completed" }
        .sortedWith(compareBy(nullsLast(naturalOrder())) { it.deadline })

    LazyColumn(modifier.fillMaxSize(), contentPadding = pagePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { Segmented(listOf("待完成", "已提交"), filter, { filter = it }, Modifier.fillMaxWidth()) }
        if (tasks.isEmpty()) item { EmptyCard(if (filter == 0) "暂时没有待办" else "暂无已提交记录") }
        // groupBy keeps first-seen order from the sorted list, so day groups run earliest first
        // and the undated (null key) group ends the list.
        tasks.groupBy { it.deadline?.toLocalDate() }.forEach { (day, rows) ->
            item {
                // With Locale.CHINA a deadline on 5 March renders like "3月5日 星期三".
                GroupTitle(day?.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)) ?: "无截止时间") { Text(rows.size.toString(), color = Ink.tertiary, style = MaterialTheme.typography.labelSmall) }
                // Dividers go only between rows, never after the last one in a card.
                GroupCard { rows.forEachIndexed { i, row -> TaskRow(row, true, { detail(row) }); if (i < rows.lastIndex) InsetDivider(16.dp) } }
            }
        }
    }
}

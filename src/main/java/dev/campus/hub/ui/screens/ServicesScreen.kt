/*
 * Builds the services page as one scrolling list of grouped cards: account, a notice, a debug-only
 * action, sync status, appearance and app actions. Each row reads its text and enabled flag from
 * CampusState and sends clicks to CampusViewModel methods or to the appearance callback. The
 * licence dialog is driven by a local flag rather than by CampusState. When opened, it reads three
 * bundled asset files off the main thread and shows them joined in one scrollable text.
 */
package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.campus.hub.BuildConfig
import dev.campus.hub.CampusState
import dev.campus.hub.CampusViewModel
import dev.campus.hub.data.schoolZone
import dev.campus.hub.ui.ActionText
import dev.campus.hub.ui.Chevron
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.GroupTitle
import dev.campus.hub.ui.IconTile
import dev.campus.hub.ui.InsetDivider
import dev.campus.hub.ui.ListRow
import dev.campus.hub.ui.icons.CampusIcons
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ServicesScreen(state: CampusState, model: CampusViewModel, modifier: Modifier, appearance: () -> Unit) {
    // Held with remember only, so the dialog stays open across recompositions but is not restored
    // after the activity is recreated.
    var licenses by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = pagePadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            GroupCard {
                // With no session the title falls back to a fixed label. The subtitle is chosen by
                // state.demo alone, not by whether a session exists.
                ListRow(
                    title = state.session?.username ?: "示例模式",
                    subtitle = if (state.demo) "合成数据 · 仅保存在本机" else "平台账号",
                    leading = { IconTile(CampusIcons.person) }
                )
            }
        }
        // This notice is added in every mode, not only when state.demo is true.
        item { DemoModeNotice() }
        // Needs both a debug build and a session. It is disabled while busy, so the bind cannot be
        // started again while an operation runs.
        if (BuildConfig.DEBUG && state.session != null) item {
            ActionText("连接开发示例源", onClick = model::bindDemoSource, enabled = !state.busy)
        }
        item {
            GroupTitle("同步")
            GroupCard {
                // Demo mode takes precedence. Otherwise sourceCheckedAt is read as epoch seconds
                // and shown in schoolZone with fullDateFormat. For example, 0 becomes the start of
                // 1970 shifted into that zone, and null gives the not-yet-verified text.
                ListRow(
                    title = "本机内容可离线查看",
                    subtitle = if (state.demo) "示例内容不代表真实课程或作业"
                    else state.sourceCheckedAt
                        ?.let { "来源核实：" + Instant.ofEpochSecond(it).atZone(schoolZone).format(fullDateFormat) }
                        ?: "尚未完成来源核实"
                )
            }
        }
        item {
            GroupTitle("外观")
            GroupCard {
                ServiceRow("深色模式", state.themeMode.label, CampusIcons.palette, onClick = appearance)
            }
        }
        item {
            GroupTitle("应用")
            GroupCard {
                // A pending updateMessage replaces the version line. The row is disabled while
                // updateBusy, so checkUpdate cannot overlap itself.
                ServiceRow(
                    "检查更新",
                    state.updateMessage ?: "当前版本 ${BuildConfig.VERSION_NAME}",
                    CampusIcons.download,
                    enabled = !state.updateBusy,
                    onClick = model::checkUpdate
                )
                InsetDivider()
                // The trailing lambda is onClick. It only sets the flag, and the dialog itself is
                // composed after the list.
                ServiceRow("开源许可", "组件来源与许可", CampusIcons.code) { licenses = true }
                InsetDivider()
                // Both modes call the same logout. Only the labels change with state.demo, and the
                // row is disabled while busy.
                ServiceRow(
                    if (state.demo) "退出示例" else "退出登录",
                    if (state.demo) "清除本机示例内容" else "清除本机登录与账号缓存",
                    CampusIcons.person,
                    enabled = !state.busy,
                    onClick = model::logout
                )
            }
        }
    }
    // The dialog sits outside the LazyColumn, so scrolling the list cannot dispose it. Dismissing
    // it clears the flag.
    if (licenses) LicensesDialog { licenses = false }
}

/**
 * A null onClick is passed through to ListRow as-is and also suppresses the trailing slot.
 */
@Composable
private fun ServiceRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) = ListRow(
    title = title,
    subtitle = subtitle,
    enabled = enabled,
    onClick = onClick,
    leading = { IconTile(icon) },
    // Clickable rows show a chevron
    trailing = { if (onClick != null) Chevron() }
)

@Composable
private fun LicensesDialog(dismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts as an empty string, so the dialog first shows no text until all three files are read.
    // The producer has no keys, so it runs once each time the dialog enters composition.
    val notice by produceState("") {
        value = withContext(Dispatchers.IO) {
            // Files are read in this fixed order and joined with a separator line placed between
            // files, not after the last one.
            listOf(
                "licenses/NOTICE.txt",
                "licenses/jiumi/Apache-2.0.txt",
                "licenses/jiumi/lucide-LICENSE.txt"
            ).joinToString("\n\n────────────────\n\n") { path ->
                context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        shape = AppShapes.card,
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                "开源组件致谢",
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Text(
                notice,
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall,
                color = Ink.secondary
            )
        },
        confirmButton = { ActionText("关闭", onClick = dismiss) }
    )
}

@Composable
private fun DemoModeNotice() {
    Text(
        "示例模式只使用本机合成数据，不连接任何平台",
        style = MaterialTheme.typography.bodySmall,
        color = Ink.secondary
    )
}

/*
 * Shared Compose building blocks for the hub's screens: a page header, a dismissible message bar
 * and a detail dialog for one CampusRecord. CampusPageHeader reads a CampusState to choose its
 * status label, to switch the refresh button between an icon and a spinner, and to decide whether
 * to show MessageBar. Neither composable changes the state itself: the refresh and dismiss
 * callbacks are passed in by the caller, which must update busy or clear message before the header
 * reflects it. RecordDialog shows only the fields a record actually has and offers a link to its
 * source page when one exists.
 */
package dev.campus.hub.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.campus.hub.CampusState
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.data.schoolZone
import dev.campus.hub.ui.ActionText
import dev.campus.hub.ui.icons.CampusIcons
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Lays out a fixed 52dp title row below the status bar, with an optional message row under it.
 */
@Composable
internal fun CampusPageHeader(
    title: String,
    state: CampusState,
    refresh: () -> Unit,
    dismiss: () -> Unit,
) {
    Column(
        Modifier.statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineLarge,
            )
            // The demo label wins if state.demo is set or if even one record has source "demo", so
            // a mix of real and demo records is still labelled as demo. Otherwise the label is
            // today's date taken in schoolZone rather than the device zone; the pattern renders
            // the fifth of March as "3月5日".
            Text(
                if (state.demo || state.records.any { it.source == "demo" }) {
                    "示例数据"
                } else {
                    LocalDate.now(schoolZone).format(DateTimeFormatter.ofPattern("M月d日"))
                },
                color = Ink.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while state.busy is true, so taps during a refresh do not
            // call refresh again.
            IconButton(
                onClick = refresh,
                enabled = !state.busy,
                modifier = Modifier.size(36.dp),
            ) {
                // The fixed 28dp circle holds either the spinner or the icon, so the button keeps
                // its size when busy flips.
                Box(
                    Modifier
                        .size(28.dp)
                        .background(Ink.fill, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (state.busy) {
                        CircularProgressIndicator(
                            Modifier.size(14.dp),
                            strokeWidth = 1.5.dp,
                        )
                    } else {
                        Icon(
                            CampusIcons.refresh,
                            "刷新",
                            Modifier.size(16.dp),
                        )
                    }
                }
            }
        }

        // The row exists only while state.message is non-null; it goes away only when the caller's
        // dismiss clears that message.
        state.message?.let {
            Box(
                Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                MessageBar(it, dismiss)
            }
        }
    }
}

/**
 * The whole surface is the click target, so a tap anywhere on the bar calls dismiss.
 */
@Composable
internal fun MessageBar(message: String, dismiss: () -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = dismiss),
        shape = AppShapes.control,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                message,
                modifier = Modifier.weight(1f),
                color = Ink.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.width(8.dp))
            // The close icon has no click handler of its own; it only marks the bar as
            // dismissible.
            Icon(
                CampusIcons.close,
                "关闭提示",
                Modifier.size(14.dp),
                tint = Ink.secondary,
            )
        }
    }
}

@Composable
internal fun RecordDialog(record: CampusRecord, dismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val sourceUrl = record.sourceUrl
            if (sourceUrl != null) {
                // This branch applies only when the record has a sourceUrl. The URL is opened with
                // an ACTION_VIEW intent through the composition's context, and the dialog is
                // dismissed after startActivity returns.
                ActionText("前往原站", onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)))
                    dismiss()
                })
            } else {
                // Without a source URL, the single button only closes the dialog.
                ActionText("关闭", onClick = dismiss)
            }
        },
        title = {
            Text(
                record.title,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Blank course or location strings are skipped rather than shown as empty rows.
                if (record.course.isNotBlank()) {
                    Text(
                        record.course,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (record.location.isNotBlank()) {
                    Text(
                        record.location,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The time line appears only when startsAt is set. If endsAt is null, orEmpty
                // leaves the text ending in a bare dash after the start time.
                record.startsAt?.let {
                    Text(
                        "${it.format(fullDateFormat)} – ${record.endsAt?.format(clockFormat).orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The deadline line appears only for records of kind "task". A task with no
                // deadline shows the no-deadline fallback text instead of being omitted.
                if (record.kind == "task") {
                    Text(
                        record.deadline?.format(fullDateFormat) ?: "无截止时间",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Marks each record whose source is "demo", independent of the header's global
                // demo label.
                if (record.source == "demo") {
                    Text("示例数据", color = Ink.secondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        shape = AppShapes.card,
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

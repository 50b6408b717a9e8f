/*
 * Compose dialogs for picking a theme mode and for checking, downloading and installing app
 * updates. AppUpdateDialog reads everything it shows from CampusState and sends actions to
 * CampusViewModel. It keeps two pieces of local state: whether the settings view is open, and the
 * last install error. In debug builds it can swap itself for UpdateSettingsDialog, which hands the
 * new address back through a save callback.
 */
package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.campus.hub.BuildConfig
import dev.campus.hub.CampusState
import dev.campus.hub.CampusViewModel
import dev.campus.hub.data.ThemeMode
import dev.campus.hub.ui.ActionText
import dev.campus.hub.ui.CompactField
import dev.campus.hub.ui.ListRow
import dev.campus.hub.ui.PrimaryButton
import dev.campus.hub.ui.icons.CampusIcons
import dev.campus.hub.ui.theme.AppShapes
import dev.campus.hub.ui.theme.Ink

@Composable
fun AppearanceDialog(mode: ThemeMode, select: (ThemeMode) -> Unit, dismiss: () -> Unit) {
  // Tapping a row applies that mode and closes the dialog in the same click, so there is no
  // separate confirm step.
  AlertDialog(dismiss, { ActionText("关闭", onClick = dismiss) }, title = { Text("外观") }, text = {
    Column { ThemeMode.entries.forEach { item -> val choose = remember(select, item, dismiss) { { select(item); dismiss() } }; ListRow(item.label, onClick = choose) { if (mode == item) Icon(CampusIcons.check, "已选择", Modifier.size(16.dp)) } } }
  }, shape = AppShapes.card, containerColor = MaterialTheme.colorScheme.surface)
}

@Composable
fun AppUpdateDialog(state: CampusState, model: CampusViewModel, dismiss: () -> Unit) {
	val context = LocalContext.current
	var settings by remember { mutableStateOf(false) }
	var installError by remember { mutableStateOf<String?>(null) }
	if (settings) {
		// The dialog closes and checkUpdate runs only if setUpdateBaseUrl returns. If it throws,
		// the settings view stays open and the catch on the save button shows the message.
		val save = remember(model) { { address: String -> model.setUpdateBaseUrl(address); settings = false; model.checkUpdate() } }
		val cancel = remember { { settings = false } }
		UpdateSettingsDialog(state.updateBaseUrl, save, cancel)
		// Returning early makes the settings dialog replace the update dialog instead of stacking
		// on top of it.
		return
	}
	AlertDialog(dismiss, { ActionText("关闭", onClick = dismiss) }, title = { Text("应用更新") }, text = {
		Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
			Text("当前版本 ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodySmall, color = Ink.secondary)
			Text(state.updateMessage ?: "准备检查更新", style = MaterialTheme.typography.bodyMedium)
			state.release?.let { release ->
				Text("${release.version} · ${release.size / 1_048_576} MB", style = MaterialTheme.typography.titleMedium)
				Text(release.notes, style = MaterialTheme.typography.bodySmall, color = Ink.secondary)
				// The lambda is remembered with state as a key, so it rebuilds whenever state
				// changes and always reads the current updateReady.
				PrimaryButton(if (state.updateReady) "继续安装" else "下载更新", busy = state.updateBusy, onClick = remember(state, model, context) { {
					if (state.updateReady) {
						// A failed launch is caught and stored in installError, which stays on
						// screen until this composable leaves composition.
						runCatching { context.startActivity(model.installIntent()) }.onFailure { installError = "无法启动系统安装，请检查安装授权" }
					} else {
						model.downloadUpdate()
					}
				} })
			}
			// The spinner shows only before a release is known; after that, the button's busy flag
			// shows progress.
			if (state.updateBusy && state.release == null) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
			installError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
			// This entry appears only in debug builds and is disabled while an update action is
			// running.
			if (BuildConfig.DEBUG) ActionText("更新设置", enabled = !state.updateBusy, onClick = remember { { settings = true } })
		}
	}, shape = AppShapes.card, containerColor = MaterialTheme.colorScheme.surface)
}

@Composable
private fun UpdateSettingsDialog(current: String, save: (String) -> Unit, dismiss: () -> Unit) {
  // The field starts from current only on first composition; later changes to current are ignored.
  var address by remember { mutableStateOf(current) }
  var error by remember { mutableStateOf<String?>(null) }
  AlertDialog(dismiss, {
    ActionText("保存", onClick = remember(save) { { runCatching { save(address) }.onFailure { error = it.message ?: "更新地址不正确" } } })
  }, dismissButton = { ActionText("取消", onClick = dismiss) }, title = { Text("更新设置") }, text = {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      CompactField(address, remember { { address = it } }, "HTTPS 更新地址", keyboardType = KeyboardType.Uri)
      error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
  }, shape = AppShapes.card, containerColor = MaterialTheme.colorScheme.surface)
}

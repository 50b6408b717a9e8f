/*
 * Draws the sign-in screen, which handles both password login and invite-code registration, and
 * routes every action to CampusViewModel. Username, mode, server-panel visibility and server URL
 * survive recreation through rememberSaveable, while password and invite are kept only for the
 * current composition. The screen reads state.busy, state.updateBusy and state.message to gate and
 * annotate its controls. It holds no result handling of its own: the view model reacts to login
 * and updates CampusState.
 */
package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.campus.hub.BuildConfig
import dev.campus.hub.CampusState
import dev.campus.hub.CampusViewModel
import dev.campus.hub.ui.ActionText
import dev.campus.hub.ui.CompactField
import dev.campus.hub.ui.PrimaryButton

@Composable
fun LoginScreen(
    state: CampusState,
    model: CampusViewModel,
    appearance: () -> Unit,
) {
    var username by rememberSaveable { mutableStateOf("") }
    // Password and invite use plain remember, so unlike the username they are cleared when the
    // activity is recreated, for example on rotation.
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var registerMode by rememberSaveable { mutableStateOf(false) }
    var showServer by rememberSaveable { mutableStateOf(false) }
    // 10.0.2.2 reaches the host machine from the Android emulator
    var server by rememberSaveable { mutableStateOf(BuildConfig.DEFAULT_API_URL) }
    // Inset paddings keep the fields clear of the system bars and the on-screen keyboard.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item { Text("Campus Hub", style = MaterialTheme.typography.headlineMedium) }
        item { Text("使用平台账号登录", style = MaterialTheme.typography.bodyMedium) }
        // The message row appears only while state.message is non-null, and dismissing it is left
        // to the view model.
        state.message?.let { item { MessageBar(it, model::dismissMessage) } }
        item { CompactField(username, { username = it }, "平台用户名") }
        item { CompactField(password, { password = it }, "平台密码", true) }
        if (registerMode) item { CompactField(invite, { invite = it }, "邀请码") }
        item {
            // The button is enabled only when all checks pass: user "amy" with an 11-character
            // password stays disabled, and 12 characters enable it. Register mode also needs a
            // non-blank invite. The password is cleared right after login is called.
            PrimaryButton(
                if (registerMode) "创建账号" else "登录",
                username.isNotBlank() && password.length >= 12 && (!registerMode || invite.isNotBlank()),
                state.busy,
                Modifier.padding(top = 4.dp),
            ) { model.login(server, username, password, if (registerMode) invite else null); password = "" }
        }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Switching modes empties the invite field so that an old code is not carried
                // over.
                ActionText(if (registerMode) "已有账号" else "邀请码注册", enabled = !state.busy) { registerMode = !registerMode; invite = "" }
                ActionText("服务器设置") { showServer = !showServer }
            }
        }
        // The field is hidden unless toggled on, but login always sends the current server value.
        if (showServer) item { CompactField(server, { server = it }, "服务器地址", keyboardType = KeyboardType.Uri) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                ActionText("查看示例", enabled = !state.busy, onClick = model::enterDemo)
                // Update checks are gated by updateBusy, so they do not depend on the login busy
                // flag.
                ActionText("检查更新", enabled = !state.updateBusy, onClick = model::checkUpdate)
                ActionText("外观", onClick = appearance)
            }
        }
    }
}

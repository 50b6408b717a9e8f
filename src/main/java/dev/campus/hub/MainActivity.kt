/*
 * Runs the app's Compose user interface. The activity turns on edge-to-edge drawing and sets
 * CampusRoot as its content. CampusApp draws everything from one CampusState and sends user
 * actions to the CampusViewModel as method references. It shows a spinner until the state is
 * loaded, then the tabbed shell when there is a session or demo mode is on, and the login screen
 * otherwise. Dialogs are drawn last inside the same Surface, so they appear over whichever branch
 * is showing.
 */
package dev.campus.hub

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.campus.hub.data.CampusRecord
import dev.campus.hub.ui.CampusTab
import dev.campus.hub.ui.GlassTabScaffold
import dev.campus.hub.ui.screens.AppUpdateDialog
import dev.campus.hub.ui.screens.AppearanceDialog
import dev.campus.hub.ui.screens.CampusPageHeader
import dev.campus.hub.ui.screens.LoginScreen
import dev.campus.hub.ui.screens.RecordDialog
import dev.campus.hub.ui.screens.ScheduleScreen
import dev.campus.hub.ui.screens.ServicesScreen
import dev.campus.hub.ui.screens.TasksScreen
import dev.campus.hub.ui.screens.TodayScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before setContent, so CampusRoot draws behind the system bars.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CampusRoot()
        }
    }
}

@Composable
internal fun CampusApp(model: CampusViewModel, state: CampusState) {
    // Holds the ordinal of the selected CampusTab. It is saveable, so the chosen tab survives
    // rotation and process recreation, while the dialog flags below do not.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Holds the record whose dialog is open. Each screen's click callback sets it, and closing the
    // dialog resets it to null.
    var detail by remember { mutableStateOf<CampusRecord?>(null) }
    var appearance by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Shows a spinner until state is loaded, so the login screen never flashes before a
        // saved session is known.
        if (!state.loaded) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        } else if (state.session != null || state.demo) {
            // page is only written from a tab's ordinal, so indexing entries with it gets the same
            // tab back.
            val tab = CampusTab.entries[page]
            // The third argument is true only when state.release is non-null. The content lambda
            // draws whichever target tab the scaffold passes in.
            GlassTabScaffold(tab, { page = it.ordinal }, state.release != null) { target ->
                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    topBar = {
                        CampusPageHeader(
                            title = target.label,
                            state = state,
                            refresh = remember(model) { model::refresh },
                            dismiss = remember(model) { model::dismissMessage },
                        )
                    },
                ) { inner ->
                    val modifier = Modifier.padding(inner)
                    when (target) {
                        CampusTab.TODAY -> TodayScreen(state, modifier) { detail = it }
                        CampusTab.TIMETABLE -> ScheduleScreen(state, modifier) { detail = it }
                        CampusTab.TASKS -> TasksScreen(state, modifier) { detail = it }
                        // Services is the only screen that receives the view model directly, and
                        // its callback opens the appearance dialog instead of a record.
                        CampusTab.SERVICES -> ServicesScreen(state, model, modifier) { appearance = true }
                    }
                }
            }
        } else LoginScreen(state, model) { appearance = true }
        detail?.let { RecordDialog(it) { detail = null } }
        if (appearance) AppearanceDialog(state.themeMode, remember(model) { model::setThemeMode }) { appearance = false }
        // The update dialog's visibility lives in state, not local UI state, so dismissing it has
        // to go through the model.
        if (state.showUpdateDialog) AppUpdateDialog(state, model, remember(model) { model::dismissUpdateDialog })
    }
}

/*
 * Root composable that gets the view model, collects its state tied to the lifecycle, and themes
 * the app by the state's theme mode.
 */
package dev.campus.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.campus.hub.ui.theme.CampusTheme

@Composable
fun CampusRoot() {
    val model: CampusViewModel = viewModel()
    val state by model.state.collectAsStateWithLifecycle()
    CampusTheme(state.themeMode) {
        CampusApp(model, state)
    }
}

/*
 * Defines fixed composable lambdas for use as item content in the login screen's lazy list: a
 * header row pairing a calendar icon with a title, and a 20 dp vertical gap. Since they are vals
 * on an object, each lambda is built once and the same instance is handed over on every
 * recomposition.
 */
package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.campus.hub.ui.icons.CampusIcons
import dev.campus.hub.ui.theme.Ink

/**
 * Shared composable lambdas used as item{} content in the login screen's LazyColumn.
 */
object ComposableSingletonsLoginScreen {

    // Row { Icon(CampusIcons.calendar) ; Text("校园") } — title header item
    internal val titleHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // With a null contentDescription, accessibility services skip the icon and rely on the
            // title text beside it; the tint comes from Ink.primary, not the Material color
            // scheme.
            Icon(
                imageVector = CampusIcons.calendar,
                contentDescription = null,
                tint = Ink.primary,
                modifier = Modifier.size(28.dp),
            )
            // The 12 dp gap separates the 28 dp icon from the title, and the Start arrangement
            // leaves any spare row width on the right.
            Spacer(Modifier.width(12.dp))
            // The title's size and weight follow the theme's headlineLarge style, so changing that
            // style also changes this header.
            Text("校园", style = MaterialTheme.typography.headlineLarge)
        }
    }

    // Spacer(Modifier.height(20.dp)) — top spacing item
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

}

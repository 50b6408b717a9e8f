package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

import dev.campus.hub.ui.Chevron
import dev.campus.hub.ui.icons.CampusIcons

/**
 * Shared composable lambdas used by the home screens.
 */
object ComposableSingletonsHomeScreens {

    // LazyItemScope lambda: empty-day placeholder card inside the LazyColumn.
    internal val emptyDayItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.padding(horizontal = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 20 dp inset comes from this Box, not from EmptyCard, so the placeholder stays
            // indented from the list edges like a content row.
            EmptyCard("这一天没有课程")
        }
    }

    // RowScope lambdas: trailing chevron of a list row.
    // Two distinct lambda constants, one per call site.
    internal val trailingChevron1: @Composable RowScope.() -> Unit = {
        Chevron()
    }

    /**
     * Same body as trailingChevron1, so any change to the chevron must be made in both.
     */
    internal val trailingChevron2: @Composable RowScope.() -> Unit = {
        Chevron()
    }

    // Simple composable lambdas: previous/next week arrow icons.
    internal val previousWeekIcon: @Composable () -> Unit = {
        Icon(imageVector = CampusIcons.arrowBack, contentDescription = "上一周", modifier = Modifier.size(18.dp))
    }

    /**
     * Reuses the back arrow turned 180 degrees so it points forward. Its own contentDescription
     * keeps screen readers from announcing both week buttons alike.
     */
    internal val nextWeekIcon: @Composable () -> Unit = {
        Icon(
            imageVector = CampusIcons.arrowBack,
            contentDescription = "下一周",
            modifier = Modifier
                .size(18.dp)
                .rotate(180f),
        )
    }

}

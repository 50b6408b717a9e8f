/*
 * Stores the selected tab's ordinal in from, replacing any earlier value.
 */
package dev.campus.hub.ui

import androidx.compose.runtime.MutableIntState

internal suspend fun selectFromTab(selected: CampusTab, from: MutableIntState) {
  from.intValue = selected.ordinal
}

/*
 * Holds two empty RowScope composable lambdas as fields, so every use shares one instance.
 */
package dev.campus.hub.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComponentsKt {
  @JvmField
  val emptyRowContent1: @Composable RowScope.() -> Unit = {
  }

  @JvmField
  val emptyRowContent2: @Composable RowScope.() -> Unit = {
  }
}

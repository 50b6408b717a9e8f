/*
 * Scales a chosen tab up to 1.16 in 90 ms, then springs it back to 1.
 */
package dev.campus.hub.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun animatePopTab(chosen: Boolean, pop: Animatable<Float, AnimationVector1D>) {
  if (!chosen) return
  pop.animateTo(1.16f, tween(durationMillis = 90))
  // A damping ratio of 0.45 lets the scale bounce past 1 before it settles.
  pop.animateTo(
    targetValue = 1f,
    animationSpec = spring(dampingRatio = 0.45f, stiffness = 500f),
  )
}

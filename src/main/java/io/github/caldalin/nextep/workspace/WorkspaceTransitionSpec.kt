package io.github.caldalin.nextep.workspace

import android.view.animation.PathInterpolator

/** Shared duration and easing for workspace transitions. */
internal object WorkspaceTransitionSpec {
  const val DURATION_MS = 300L
  /**
   * Control points of a cubic Bezier from (0,0) to (1,1): a quick start that settles into the end.
   */
  val interpolator: PathInterpolator = PathInterpolator(0.22f, 0f, 0.12f, 1f)
}

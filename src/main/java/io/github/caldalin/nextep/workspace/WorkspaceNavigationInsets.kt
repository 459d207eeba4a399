package io.github.caldalin.nextep.workspace

/** The navigation bar insets that the workspace keeps clear, in pixels; all zero in full-display mode. */
internal data class WorkspaceNavigationInsets(
  val left: Int = 0,
  val top: Int = 0,
  val right: Int = 0,
  val bottom: Int = 0,
)

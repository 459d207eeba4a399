package io.github.caldalin.nextep.workspace

import kotlin.math.roundToInt

/**
 * Splits the display into the workspace areas, in pixels of the natural orientation: a top bar of
 * [topHeight] across the area inside the navigation insets, and below it the sidebar of
 * [sidebarWidth] on [sidebarSide] beside the content area. A rotated display keeps this split and
 * records the rotation, since the panel is projected rather than laid out again.
 */
internal data class WorkspaceGeometry(
  val screenWidth: Int,
  val screenHeight: Int,
  val topHeight: Int,
  val sidebarWidth: Int,
  val sidebarSide: SidebarSide,
  val navigationInsets: WorkspaceNavigationInsets,
  val displayRotation: Int = 0,
) {
  val availableWidth: Int get() = screenWidth - navigationInsets.left - navigationInsets.right
  val availableHeight: Int get() = screenHeight - navigationInsets.top - navigationInsets.bottom

  /** The sidebar runs from under the top bar to the bottom of the available area. */
  val sidebarLogicalHeight: Int get() = availableHeight - topHeight

  val contentWidth: Int get() = availableWidth - sidebarWidth
  val contentHeight: Int get() = sidebarLogicalHeight

  /** The uniform scale that fits the whole available display into the content area. */
  val contentScale: Float
    get() = minOf(contentWidth / availableWidth.toFloat(), contentHeight / availableHeight.toFloat())

  fun rotatedTo(rotation: Int): WorkspaceGeometry = copy(displayRotation = rotation)

  companion object {
    private const val TOP_HEIGHT_DP = 48

    /**
     * The top bar is 48 dp high; the sidebar is as wide as one of its three stacked slots needs to
     * show the available display at its aspect ratio, plus one gap of one dp.
     */
    fun forDisplay(
      physicalWidth: Int,
      physicalHeight: Int,
      densityScale: Float,
      navigationInsets: WorkspaceNavigationInsets,
      displayRotation: Int = 0,
    ): WorkspaceGeometry {
      val gap = densityScale.toInt().coerceAtLeast(1)
      val availableWidth = physicalWidth - navigationInsets.left - navigationInsets.right
      val availableHeight = physicalHeight - navigationInsets.top - navigationInsets.bottom
      require(availableWidth > 0 && availableHeight > 0)
      val topHeight = (TOP_HEIGHT_DP * densityScale).roundToInt()
      val slotHeight = (availableHeight - topHeight - gap * 2) / 3f
      return WorkspaceGeometry(
        screenWidth = physicalWidth,
        screenHeight = physicalHeight,
        topHeight = topHeight,
        sidebarWidth = (slotHeight * availableWidth / availableHeight).roundToInt() + gap,
        sidebarSide = SidebarSide.RIGHT,
        navigationInsets = navigationInsets,
        displayRotation = displayRotation,
      )
    }
  }
}

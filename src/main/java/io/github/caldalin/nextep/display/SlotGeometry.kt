package io.github.caldalin.nextep.display

/** The size and density of the display that a workspace slot records and shows scaled down. */
internal data class SlotGeometry(val width: Int, val height: Int, val densityDpi: Int) {
  companion object {
    fun forRecordedDisplay(width: Int, height: Int, densityDpi: Int): SlotGeometry {
      require(width > 0 && height > 0 && densityDpi > 0)
      return SlotGeometry(width, height, densityDpi)
    }
  }
}

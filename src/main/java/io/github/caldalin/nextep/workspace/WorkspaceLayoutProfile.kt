/*
 * Describes a recorded workspace layout. From a display geometry, density and gap, it derives a
 * canvas, a source rectangle covering the whole canvas and three sidebar slots, and turns all of
 * it into a comma-separated string and back. create builds a profile for a live display. rotatedTo
 * and geometry(side) give variants of it, and previewTransform maps the source into a view. decode
 * accepts only strings that re-encode to themselves, so every stored derived field must match what
 * this code computes now.
 */
package io.github.caldalin.nextep.workspace

import android.util.DisplayMetrics
import io.github.caldalin.nextep.display.SlotGeometry

internal data class WorkspaceLayoutProfile(
  val geometry: WorkspaceGeometry,
  val densityDpi: Int,
  val gapPixels: Int,
) {
  init {
    // A failed check throws IllegalArgumentException, which decode turns into null. A sidebar
    // wider than the gap keeps each slot's width positive.
    require(densityDpi > 0 && gapPixels > 0)
    require(geometry.sidebarWidth > gapPixels)
  }

  /**
   * Both sided copies are built once per instance, and geometry(side) returns one of them rather
   * than the profile's own geometry.
   */
  private val leftGeometry = geometry.copy(sidebarSide = SidebarSide.LEFT)
  private val rightGeometry = geometry.copy(sidebarSide = SidebarSide.RIGHT)

  val canvas = SlotGeometry.forRecordedDisplay(
    width = geometry.availableWidth,
    height = geometry.availableHeight,
    densityDpi = densityDpi,
  )

  val slots: List<Slot> = run {
    // The sidebar height minus two gaps is split three ways, and the floor of 3 keeps each slot at
    // least one pixel high. The remainder goes one pixel each to the first slots. With content 100
    // the heights are 34, 33 and 33, and the tops are 0, 34 + gap and 67 + 2 × gap.
    val content = (geometry.sidebarLogicalHeight - gapPixels * 2).coerceAtLeast(3)
    val height = content / 3
    val remainder = content % 3
    (0 until 3).map { index ->
      Slot(
        width = geometry.sidebarWidth - gapPixels,
        height = height + if (index < remainder) 1 else 0,
        top = index * (height + gapPixels) + minOf(index, remainder),
      )
    }
  }

  val source = Source(0, 0, canvas.width, canvas.height)

  fun geometry(side: SidebarSide): WorkspaceGeometry =
    if (side == SidebarSide.LEFT) leftGeometry else rightGeometry

  /**
   * An unchanged rotation returns this same instance. Otherwise copy reruns init and recomputes
   * canvas and slots from the rotated geometry.
   */
  fun rotatedTo(rotation: Int): WorkspaceLayoutProfile =
    if (rotation == geometry.displayRotation) this
    else copy(geometry = geometry.rotatedTo(rotation))

  fun previewTransform(width: Int, height: Int): PreviewTransform {
    require(width > 0 && height > 0)
    // The scale fits the source inside the view while keeping its aspect ratio, and x and y center
    // it. A 1000×500 source in a 500×500 view gives scale 0.5, scaleX 1.0, scaleY 0.5, x 0 and y
    // 125.
    val scale = minOf(width / source.width.toFloat(), height / source.height.toFloat())
    return PreviewTransform(
      scaleX = canvas.width * scale / width,
      scaleY = canvas.height * scale / height,
      x = (width - source.width * scale) / 2f - source.left * scale,
      y = (height - source.height * scale) / 2f - source.top * scale,
    )
  }

  /**
   * Writes 30 fields. Index 0 is the version and indices 1–19 hold geometry, canvas and source
   * values. Indices 20–28 hold three slots as width, height and top, and index 29 holds the
   * rotation.
   */
  fun encode(): String =
    buildList {
      add(CURRENT_VERSION)
      add(geometry.screenWidth)
      add(geometry.screenHeight)
      add(geometry.topHeight)
      add(geometry.sidebarWidth)
      add(densityDpi)
      add(gapPixels)
      add(geometry.navigationInsets.left)
      add(geometry.navigationInsets.top)
      add(geometry.navigationInsets.right)
      add(geometry.navigationInsets.bottom)
      add(geometry.contentWidth)
      add(geometry.contentHeight)
      add(geometry.contentScale)
      add(canvas.width)
      add(canvas.height)
      add(source.left)
      add(source.top)
      add(source.right)
      add(source.bottom)
      slots.forEach { slot ->
        add(slot.width)
        add(slot.height)
        add(slot.top)
      }
      add(geometry.displayRotation)
    }.joinToString(",")

  data class Slot(val width: Int, val height: Int, val top: Int)

  data class Source(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
  }

  data class PreviewTransform(
    val scaleX: Float,
    val scaleY: Float,
    val x: Float,
    val y: Float,
  )

  companion object {
    const val CURRENT_VERSION = "5"

    fun create(
      width: Int,
      height: Int,
      densityDpi: Int,
      insets: WorkspaceNavigationInsets,
      displayRotation: Int = 0,
    ): WorkspaceLayoutProfile {
      // DENSITY_DEFAULT is 160, so 420 dpi gives a density of 2.625 and a gap of 2 pixels. The gap
      // never goes below 1.
      val density = densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
      return WorkspaceLayoutProfile(
        geometry = WorkspaceGeometry.forDisplay(
          physicalWidth = width,
          physicalHeight = height,
          densityScale = density,
          navigationInsets = insets,
          displayRotation = displayRotation,
        ),
        densityDpi = densityDpi,
        gapPixels = density.toInt().coerceAtLeast(1),
      )
    }

    /**
     * A parse error or failed require inside runCatching yields null. The returns leave decode
     * itself because the lambda is inlined.
     */
    fun decode(encoded: String?): WorkspaceLayoutProfile? = runCatching {
      if (encoded == null) return null
      val parts = encoded.split(',')
      val version = parts.firstOrNull()
      if (version !in setOf("2", "3", "4", CURRENT_VERSION)) return null
      // Versions before the current one have no rotation field, so they have 29 fields and decode
      // with rotation 0.
      if (parts.size != if (version == CURRENT_VERSION) 30 else 29) return null

      // Only the independent inputs are read here, and the derived fields are checked by
      // re-encoding below. The sidebar side is fixed to RIGHT.
      val decoded = WorkspaceLayoutProfile(
        geometry = WorkspaceGeometry(
          screenWidth = parts[1].toInt(),
          screenHeight = parts[2].toInt(),
          topHeight = parts[3].toInt(),
          sidebarWidth = parts[4].toInt(),
          sidebarSide = SidebarSide.RIGHT,
          navigationInsets = WorkspaceNavigationInsets(
            left = parts[7].toInt(),
            top = parts[8].toInt(),
            right = parts[9].toInt(),
            bottom = parts[10].toInt(),
          ),
          displayRotation = if (version == CURRENT_VERSION) parts[29].toInt() else 0,
        ),
        densityDpi = parts[5].toInt(),
        gapPixels = parts[6].toInt(),
      )
      // The codec is strict and canonical: only the exact encoding of the decoded profile is accepted.
      val canonicalFields = decoded.encode().split(',').toMutableList()
      // Copying the stored version and dropping the rotation field lets older strings be compared
      // against the current encoding.
      canonicalFields[0] = parts[0]
      if (version != CURRENT_VERSION) canonicalFields.removeAt(29)
      if (parts[0] == "2") {
        val compatibleCanvas = SlotGeometry.forRecordedDisplay(
          decoded.geometry.screenWidth,
          decoded.geometry.screenHeight,
          decoded.densityDpi,
        )
        // Version 2 recorded the canvas and source from the full screen size.
        canonicalFields[14] = compatibleCanvas.width.toString()
        canonicalFields[15] = compatibleCanvas.height.toString()
        // Indices 14–15 hold the canvas size and 18–19 the source's right and bottom. The source
        // always starts at 0, 0.
        canonicalFields[18] = compatibleCanvas.width.toString()
        canonicalFields[19] = compatibleCanvas.height.toString()
      }
      if (canonicalFields.joinToString(",") != encoded) return null
      when (version) {
        // Version 4 is returned as decoded. Versions 2 and 3 are rebuilt by create, which
        // recomputes the gap from density and uses rotation 0.
        CURRENT_VERSION, "4" -> decoded
        // Older versions are normalized through the runtime factory.
        else -> create(
          width = decoded.geometry.screenWidth,
          height = decoded.geometry.screenHeight,
          densityDpi = decoded.densityDpi,
          insets = decoded.geometry.navigationInsets,
        )
      }
    }.getOrNull()
  }
}

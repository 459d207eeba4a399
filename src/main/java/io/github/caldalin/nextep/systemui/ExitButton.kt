/*
 * Draws the exit glyph for an ActionGlyphButton, using coordinates from a 24-unit grid centred on
 * (12, 12). These coordinates are scaled into the button's circle around cx and cy.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** Draws an exit glyph: an open box with an arrow pointing out of its top-right corner. */
private class ExitButton(context: Context) : ActionGlyphButton(context) {
  override fun drawGlyph(canvas: Canvas, paint: Paint, cx: Float, cy: Float, radius: Float) {
    // For example, radius 12 gives scale 1.15, so grid x 21 lands 10.35 px right of cx.
    val scale = radius * 1.15f / 12f
    paint.strokeWidth = resources.displayMetrics.density * 1.35f

    // An open outline from (9,7) around to (17,15) that leaves the box's top-right corner unclosed
    // for the arrow.
    canvas.drawPath(Path().apply {
      moveTo(cx + (9f - 12f) * scale, cy + (7f - 12f) * scale)
      lineTo(cx + (5f - 12f) * scale, cy + (7f - 12f) * scale)
      lineTo(cx + (5f - 12f) * scale, cy + (21f - 12f) * scale)
      lineTo(cx + (17f - 12f) * scale, cy + (21f - 12f) * scale)
      lineTo(cx + (17f - 12f) * scale, cy + (15f - 12f) * scale)
    }, paint)

    canvas.drawPath(Path().apply {
      // Starts a new subpath at a grid point.
      fun point(x: Float, y: Float) {
        moveTo(cx + (x - 12f) * scale, cy + (y - 12f) * scale)
      }
      point(8f, 14f); lineTo(cx + (11f - 12f) * scale, cy + (17f - 12f) * scale)
      lineTo(cx + (17f - 12f) * scale, cy + (11f - 12f) * scale)
      lineTo(cx + (19f - 12f) * scale, cy + (13f - 12f) * scale)
      lineTo(cx + (21f - 12f) * scale, cy + (3f - 12f) * scale)
      lineTo(cx + (11f - 12f) * scale, cy + (5f - 12f) * scale)
      lineTo(cx + (13f - 12f) * scale, cy + (7f - 12f) * scale)
      // Closes the arrow polygon back to (8,14).
      close()
    }, paint)
  }
}

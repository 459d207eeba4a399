/*
 * Draws a gear glyph by stamping eight rounded-rectangle teeth at 45° steps around the centre,
 * then filling a ring with a hole punched through it using even-odd fill. Sizes scale from radius:
 * at radius 50, outer is 41, each tooth runs from 41 to about 23 from the centre and is about 14
 * wide, and the ring's outer edge at about 28 overlaps the tooth bases.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

private class GearButton(context: Context) : ActionGlyphButton(context) {
    private val ringPath = Path()

    override fun drawGlyph(
        canvas: Canvas,
        paint: Paint,
        cx: Float,
        cy: Float,
        radius: Float,
    ) {
        val outer = radius * .82f
        paint.style = Paint.Style.FILL
        repeat(8) { tooth ->
            canvas.save()
            canvas.rotate(tooth * 45f, cx, cy)
            val halfWidth = outer * .17f
            val cornerRadius = outer * .08f
            canvas.drawRoundRect(cx - halfWidth, cy - outer, cx + halfWidth,
                cy - outer * .56f, cornerRadius, cornerRadius, paint)
            canvas.restore()
        }
        // rewind clears the reused path while keeping its storage; with EVEN_ODD, the inner circle
        // becomes a hole instead of being filled over.
        ringPath.rewind()
        ringPath.fillType = Path.FillType.EVEN_ODD
        ringPath.addCircle(cx, cy, outer * .68f, Path.Direction.CW)
        ringPath.addCircle(cx, cy, outer * .28f, Path.Direction.CW)
        canvas.drawPath(ringPath, paint)
        // The shared paint is left in STROKE style when the method returns.
        paint.style = Paint.Style.STROKE
    }
}

/*
 * Base view for tappable icons: it marks itself clickable, builds one white, round-capped stroke
 * paint whose width scales with screen density, and on every draw passes that paint, the view
 * centre and a size to the subclass's drawGlyph.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Clickable view that draws a stroked glyph centred in its bounds. */
internal abstract class ActionGlyphButton(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(1.8f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init { isClickable = true }

    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The size is 28% of the smallest of width, height and 40dp; a 100x60 px view at density 2
        // gives min(100, 60, 80) = 60, times 0.28 = 16.8 px.
        val artboard = minOf(width.toFloat(), height.toFloat(), dp(40f)) * 0.28f
        drawGlyph(canvas, paint, width / 2f, height / 2f, artboard)
    }

    abstract fun drawGlyph(canvas: Canvas, paint: Paint, cx: Float, cy: Float, radius: Float)
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}

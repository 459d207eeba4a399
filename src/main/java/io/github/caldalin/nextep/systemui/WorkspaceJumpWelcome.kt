/*
 * Draws a centered pill-shaped text label above a floor line, optionally with a brief confetti
 * burst. Construction records the start time and, when animating, builds 28 confetti pieces with
 * random speeds and spin. Each draw call computes the elapsed seconds, paints the confetti while
 * under BURST_SECONDS, then paints the pill and text on top. draw returns true only while the
 * burst is running, so a caller can keep redrawing until it returns false.
 */
package io.github.caldalin.nextep.systemui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import kotlin.math.min
import kotlin.random.Random

internal class WorkspaceJumpWelcome(
    private val message: String,
    private val density: Float,
    animate: Boolean,
) {
    private val startedAt = SystemClock.uptimeMillis()
    /**
     * Every third piece (indices 0, 3, 6…) is a 7dp by 2dp strip, the rest 3.5dp by 3dp; even
     * indices launch from the left and colors cycle through COLORS.
     */
    private val pieces = if (animate) List(28) { index ->
        val large = index % 3 == 0
        Piece(
            fromLeft = index % 2 == 0,
            horizontalSpeed = dp(44f + Random.nextFloat() * 96f),
            liftSpeed = dp(80f + Random.nextFloat() * 92f),
            spin = 160f + Random.nextFloat() * 300f,
            length = dp(if (large) 7f else 3.5f),
            thickness = dp(if (large) 2f else 3f),
            color = COLORS[index % COLORS.size],
        )
    } else {
        emptyList()
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1F424E.toInt()
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
        textSize = dp(14f)
    }
    /**
     * Width at the initial 14dp size; draw scales the text size from this.
     */
    private val labelWidth = label.measureText(message)

    fun draw(canvas: Canvas, width: Float, floor: Float): Boolean {
        val elapsed = (SystemClock.uptimeMillis() - startedAt) / 1000f
        val bursting = pieces.isNotEmpty() && elapsed < BURST_SECONDS
        if (bursting) drawConfetti(canvas, width, floor, elapsed)

        val centerX = width / 2f
        val centerY = floor * 0.53f
        val maxTextWidth = (width - dp(32f)).coerceAtLeast(1f)
        // Shrinks text to fit, e.g. a 400px label with maxTextWidth 200 gets half of 14dp.
        label.textSize = dp(14f) * min(1f, maxTextWidth / labelWidth)
        val visibleTextWidth = min(labelWidth, maxTextWidth)
        val pillHalfWidth = visibleTextWidth / 2f + dp(10f)
        // Capped at half the floor so the pill's height never exceeds the floor value.
        val pillHalfHeight = min(dp(12f), floor / 2f)
        paint.color = 0xFFFFF4DD.toInt()
        canvas.drawRoundRect(
            centerX - pillHalfWidth,
            centerY - pillHalfHeight,
            centerX + pillHalfWidth,
            centerY + pillHalfHeight,
            dp(9f),
            dp(9f),
            paint,
        )
        // Ascent is negative and descent positive, so this offset centers the glyphs vertically on
        // centerY.
        val baseline = centerY - (label.ascent() + label.descent()) / 2f
        canvas.drawText(message, centerX, baseline, label)
        return bursting
    }

    private fun drawConfetti(canvas: Canvas, width: Float, floor: Float, elapsed: Float) {
        // Fades over the final 0.32s: full alpha until about 0.93s, zero at 1.25s.
        val visibility = ((BURST_SECONDS - elapsed) / 0.32f).coerceIn(0f, 1f)
        // Quadratic drop against linear lift gives an arc, e.g. at 0.5s a 100dp/s piece rises 50dp
        // and falls 32.5dp.
        val fall = dp(130f) * elapsed * elapsed
        pieces.forEach { piece ->
            val direction = if (piece.fromLeft) 1f else -1f
            val originX = if (piece.fromLeft) width * 0.12f else width * 0.88f
            val x = originX + direction * piece.horizontalSpeed * elapsed
            val y = floor - piece.liftSpeed * elapsed + fall
            // Pieces above the top or below the floor are skipped; at elapsed 0 every piece sits
            // exactly on the floor.
            if (y !in 0f..floor) return@forEach
            paint.color = piece.color
            paint.alpha = (255 * visibility).toInt()
            // Restoring keeps this piece's translate and rotate from affecting later pieces and
            // the label.
            val saved = canvas.save()
            canvas.translate(x, y)
            canvas.rotate(direction * piece.spin * elapsed)
            canvas.drawRoundRect(
                -piece.length / 2f,
                -piece.thickness / 2f,
                piece.length / 2f,
                piece.thickness / 2f,
                dp(0.7f),
                dp(0.7f),
                paint,
            )
            canvas.restoreToCount(saved)
        }
    }

    private fun dp(value: Float): Float = value * density

    private data class Piece(
        val fromLeft: Boolean,
        val horizontalSpeed: Float,
        val liftSpeed: Float,
        val spin: Float,
        val length: Float,
        val thickness: Float,
        val color: Int,
    )

    private companion object {
        const val BURST_SECONDS = 1.25f
        val COLORS = intArrayOf(
            0xFFCF5E4C.toInt(),
            0xFFEEB847.toInt(),
            0xFF3D967E.toInt(),
            0xFF4A7FC0.toInt(),
            0xFF9568B6.toInt(),
            0xFFE67E9A.toInt(),
        )
    }
}

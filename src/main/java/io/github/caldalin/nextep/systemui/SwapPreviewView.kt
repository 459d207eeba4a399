package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Draws one exchange of two slots: over the stationary background (or the backdrop), the source
 * image moves from [start] to [targetBounds] while the target image moves from [targetBounds] to
 * [sourceBounds], as [progress] goes from 0 to 1.
 */
@SuppressLint("ViewConstructor")
internal class SwapPreviewView(
    context: Context,
    private val source: Bitmap,
    private val target: Bitmap?,
    private val start: RectF,
    private val sourceBounds: RectF,
    private val targetBounds: RectF,
    private val backdrop: Drawable?,
    private val stationaryBackground: Bitmap?,
) : View(context) {
    var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val frame = RectF()

    override fun onDraw(canvas: Canvas) {
        if (stationaryBackground != null && !stationaryBackground.isRecycled) {
            frame.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawBitmap(stationaryBackground, null, frame, paint)
        } else backdrop?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
        target?.takeUnless { it.isRecycled }?.let { canvas.drawBitmap(it, null, lerp(targetBounds, sourceBounds), paint) }
        if (!source.isRecycled) canvas.drawBitmap(source, null, lerp(start, targetBounds), paint)
    }

    /** Frees the images; the view draws nothing of them afterwards. */
    fun release() {
        source.recycle()
        if (target !== source) target?.recycle()
        stationaryBackground?.recycle()
    }

    private fun lerp(from: RectF, to: RectF): RectF {
        fun mix(a: Float, b: Float) = a + (b - a) * progress
        frame.set(mix(from.left, to.left), mix(from.top, to.top), mix(from.right, to.right), mix(from.bottom, to.bottom))
        return frame
    }
}

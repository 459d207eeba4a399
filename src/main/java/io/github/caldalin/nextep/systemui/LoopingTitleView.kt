/*
 * A TextView that, when scrolling is enabled and system animations are on, draws its text as a
 * single line that scrolls left in a continuous loop. Otherwise it falls back to normal TextView
 * drawing. The single-line layout is cached under a key built from the text and paint attributes
 * and rebuilt whenever that key changes. Each frame advances the offset by the elapsed time and
 * schedules the next frame only while the view is marked running and is actually visible.
 */
package io.github.caldalin.nextep.systemui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.view.View
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.max

internal class LoopingTitleView(context: Context) : TextView(context) {
    private var scrolling = false
    private var running = false
    private var line: StaticLayout? = null
    private var lineKey = ""
    private var offset = 0f
    private var lastFrame = 0L

    /**
     * Switching scrolling on or off restarts the loop from offset zero; visible only controls
     * whether frames keep advancing. Clearing lastFrame keeps the first frame after this call from
     * jumping ahead.
     */
    fun setScrolling(enabled: Boolean, visible: Boolean) {
        if (scrolling != enabled) {
            offset = 0f
            line = null
        }
        scrolling = enabled
        running = visible
        lastFrame = 0L
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
            if (!scrolling || !ValueAnimator.areAnimatorsEnabled()) {
                super.onDraw(canvas)
                return
            }
            val text = text?.toString() ?: return
            if (text.isEmpty()) return
            paint.color = currentTextColor

            val key = "$text|${paint.textSize}|${paint.typeface}|${paint.isFakeBoldText}"
            // The layout is exactly as wide as the text's desired width, at least 1px, so it never
            // wraps; rebuilding it also restarts the scroll position.
            if (line == null || lineKey != key) {
                lineKey = key
                val lineWidth = ceil(Layout.getDesiredWidth(text, paint)).toInt().coerceAtLeast(1)
                line = StaticLayout.Builder.obtain(text, 0, text.length, paint, lineWidth)
                    .setIncludePad(false)
                    .setMaxLines(1)
                    .build()
                offset = 0f
            }
            val value = line ?: return

            val textLeft = paddingLeft
            val initial = (width - textLeft - paddingRight).toFloat().coerceAtLeast(0f)
            if (initial <= 0f) return
            val gap = 32f * resources.displayMetrics.density
            // One loop period is the text width plus a gap of 32dp, but never less than the
            // available width. For example, 200px text at density 2 gives 264px, raised to 300 if
            // the view has 300px of room.
            val period = max(value.width.toFloat() + gap, initial)
            val now = SystemClock.uptimeMillis()
            if (running && isShown && windowVisibility == View.VISIBLE) {
                if (lastFrame != 0L) {
                    // Speed is 0.028dp per millisecond, about 28dp per second. The elapsed time is
                    // capped at 64ms so a stalled frame does not cause a jump, and the modulo
                    // keeps the offset within one period.
                    offset = (offset + (now - lastFrame).coerceAtMost(64L) *
                        resources.displayMetrics.density * .028f) % period
                }
                lastFrame = now
                postInvalidateOnAnimation()
            } else lastFrame = 0L

            // Text narrower than the view starts centred, then moves left by the offset.
            val baseline = max(0f, (initial - value.width) / 2f) - offset
            val y = paddingTop + ((height - paddingTop - paddingBottom - value.height) / 2f)
            val clipped = canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            canvas.clipRect(paddingLeft, paddingTop, width - paddingRight,
                height - paddingBottom)
            // Four copies spaced one period apart, from one period before to two after, keep the
            // clipped area covered while the offset wraps.
            for (copy in -1..2) {
                val count = canvas.save()
                canvas.translate(textLeft + baseline + copy * period, y)
                value.draw(canvas)
                canvas.restoreToCount(count)
            }
            canvas.restoreToCount(clipped)
    }

    override fun onDetachedFromWindow() {
        // Resetting the frame time keeps the elapsed-time gap while detached from being applied
        // when the view is attached again.
        lastFrame = 0L
        super.onDetachedFromWindow()
    }
}

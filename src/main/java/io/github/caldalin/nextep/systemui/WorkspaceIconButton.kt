/*
 * A base for clickable, focusable icon buttons that draw subclass-built outline and fill paths,
 * defined in a 24-unit viewport and scaled and centred to the view in the current tint. Subclasses
 * fill the paths and set tint. The setter redraws on change, and the icon shrinks while pressed.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.Button
import kotlin.math.min

abstract class WorkspaceIconButton(
    context: Context,
    stroke: Float,
    private val iconSize: Float = 24f,
    private val offsetX: Float = 0f,
) : View(context) {
    protected val outline = Path()
    protected val fill = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = stroke
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    protected var tint: Int = 0xFFF5FBFF.toInt()
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        isClickable = true
        isFocusable = true
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    /**
     * Redrawing on every state change makes the pressed shrink appear and disappear.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val viewportSize = 24f
        // 48 is the reference size. A 96-pixel square view with iconSize 24 gives 96/48 * 24/24 =
        // 2, or 1.84 while pressed. offsetX uses the same 48-unit scale.
        val scale = min(width, height) / 48f * iconSize / viewportSize * if (isPressed) 0.92f else 1f
        val restore = canvas.save()
        canvas.translate(width / 2f + offsetX * (min(width, height) / 48f), height / 2f)
        canvas.scale(scale, scale)
        // After centring and scaling, shifting by half the viewport puts path point (12, 12) at
        // the view's centre.
        canvas.translate(-viewportSize / 2f, -viewportSize / 2f)
        paint.color = tint
        paint.style = Paint.Style.STROKE
        canvas.drawPath(outline, paint)
        // The fill is drawn over the stroke only when a subclass has added to it.
        if (!fill.isEmpty) {
            paint.style = Paint.Style.FILL
            canvas.drawPath(fill, paint)
        }
        canvas.restoreToCount(restore)
    }
}

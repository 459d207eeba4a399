/*
 * Draws a pill-shaped translucent glass panel in three passes over one rounded rectangle: a dark
 * tint fill, a white vertical sheen, and a thin sweep-gradient rim stroke. Both gradients are
 * rebuilt only in onBoundsChange, so draw reuses them until the size changes. The corner radius is
 * always half the height, and getOutline uses the same shape so shadows and clipping match. The
 * alpha from setAlpha scales all three passes.
 */
package io.github.caldalin.nextep.systemui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

/** Translucent rounded glass fill with a vertical sheen and a sweep-gradient rim. */
class VideoGlassMaterial(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val frame = RectF()
    private val rimFrame = RectF()
    private var sheen: Shader? = null
    private var rim: Shader? = null
    private var opacity = 255
    override fun onBoundsChange(bounds: Rect) {
        frame.set(bounds)
        rimFrame.set(frame)
        // Inset by half the 0.8 dp stroke width, because a stroke is centred on its path; this
        // keeps the rim inside the bounds.
        rimFrame.inset(0.4f * density, 0.4f * density)
        // Empty bounds keep the previous shaders, which is harmless because draw returns early for
        // an empty frame.
        if (bounds.isEmpty) return
        sheen = LinearGradient(
            frame.left, frame.top, frame.left, frame.bottom,
            intArrayOf(Color.argb(72, 255, 255, 255), Color.argb(10, 255, 255, 255), Color.argb(22, 0, 0, 0)),
            floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP
        )
        rim = SweepGradient(
            frame.centerX(), frame.centerY(),
            intArrayOf(
                Color.argb(45, 255, 255, 255), Color.argb(185, 255, 255, 255),
                Color.argb(38, 255, 255, 255), Color.argb(150, 255, 255, 255),
                Color.argb(45, 255, 255, 255)
            ),
            floatArrayOf(0f, 0.20f, 0.47f, 0.72f, 1f)
        )
    }
    override fun draw(canvas: Canvas) {
        if (frame.isEmpty) return
        // Half the height gives semicircular ends; for example, a frame 40 px tall gets a 20 px
        // radius.
        val radius = frame.height() / 2f
        paint.style = Paint.Style.FILL
        paint.shader = null
        // The tint's alpha scales with opacity using integer maths: at opacity 128, 68*128/255
        // gives 34.
        paint.color = Color.argb(68 * opacity / 255, 20, 24, 31)
        canvas.drawRoundRect(frame, radius, radius, paint)

        // Setting WHITE resets alpha to 255 first. The paint alpha then modulates the shader
        // output, so opacity fades the sheen and the rim as well.
        paint.color = Color.WHITE
        paint.alpha = opacity
        paint.shader = sheen
        canvas.drawRoundRect(frame, radius, radius, paint)

        paint.shader = rim
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 0.8f
        canvas.drawRoundRect(rimFrame, radius, radius, paint)
        paint.shader = null
    }
    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, bounds.height() / 2f)
    }
    override fun setAlpha(alpha: Int) { opacity = alpha.coerceIn(0, 255); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/*
 * Shows a tappable icon, drawn from vector paths in a 24-unit box, over a rounded glass
 * background. The background is a ripple whose content is either the translucent material alone or
 * a native blur drawable layered under that material, inset on every side. The cross-window blur
 * setting is read and a listener registered on attach, and the listener is removed on detach; each
 * real change of the setting rebuilds the background. setIcon rebuilds the paths and onDraw fills
 * the glyph path and strokes the outline path.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import io.github.caldalin.nextep.logging.NeXtepLog
import java.util.function.Consumer
import kotlin.math.min
import kotlin.math.roundToInt

class VideoGlassButton(context: Context, initialIcon: Icon) : View(context) {
    enum class Icon { PLAY, PAUSE, PLAY_PAUSE, FIT, FILL, RETURN, CLOSE, MORE, OPEN_PLAYER }

    private val density = resources.displayMetrics.density
    private val material = VideoGlassMaterial(density)

    private val windowManager = context.getSystemService(WindowManager::class.java)
    private var icon = initialIcon
    private val glyph = Path()
    private val outline = Path()
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var nativeBlur: Drawable? = null
    private var blurEnabled = false
    private var observingBlur = false
    private var blurFailureReported = false
    /**
     * Registered with the main executor, so it runs on the UI thread; comparing with the cached
     * flag skips redundant rebuilds.
     */
    private val blurChanged = Consumer<Boolean> { enabled ->
        // Rebuild only when the blur state actually changes.
        if (blurEnabled != enabled) {
            blurEnabled = enabled
            rebuildBackground()
        }
    }

    init {
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        isClickable = true
        isFocusable = true
        updateGlyph()
        // Runs before attach, so the blur condition fails and the background starts as material
        // alone.
        rebuildBackground()
    }

    fun setIcon(value: Icon) {
        // Repeating the current icon skips the path rebuild and redraw.
        if (icon == value) return
        icon = value
        updateGlyph()
        invalidate()
    }

    /**
     * Both paths are cleared first, so each icon draws only its own shapes; RETURN uses both a
     * stroked frame and a filled inner block.
     */
    private fun updateGlyph() {
        glyph.reset()
        outline.reset()
        when (icon) {
            Icon.PLAY -> glyph.apply { moveTo(8f, 4f); lineTo(20f, 12f); lineTo(8f, 20f); close() }
            Icon.PAUSE -> {
                glyph.addRect(6.5f, 4f, 10f, 20f, Path.Direction.CW)
                glyph.addRect(14f, 4f, 17.5f, 20f, Path.Direction.CW)
            }
            // Play triangle followed by two pause bars.
            Icon.PLAY_PAUSE -> {
                glyph.apply { moveTo(3f, 5f); lineTo(12f, 12f); lineTo(3f, 19f); close() }
                glyph.addRect(15f, 5f, 17.5f, 19f, Path.Direction.CW)
                glyph.addRect(20f, 5f, 22.5f, 19f, Path.Direction.CW)
            }
            Icon.FILL -> outline.apply {
                moveTo(9f, 4f); lineTo(4f, 4f); lineTo(4f, 9f)
                moveTo(15f, 4f); lineTo(20f, 4f); lineTo(20f, 9f)
                moveTo(4f, 15f); lineTo(4f, 20f); lineTo(9f, 20f)
                moveTo(20f, 15f); lineTo(20f, 20f); lineTo(15f, 20f)
            }
            Icon.FIT -> {
                outline.addRoundRect(2f, 4f, 22f, 20f, 1f, 1f, Path.Direction.CW)
                outline.addRect(7f, 5f, 17f, 19f, Path.Direction.CW)
            }
            Icon.RETURN -> {
                outline.addRoundRect(2f, 4f, 22f, 20f, 2f, 2f, Path.Direction.CW)
                glyph.addRoundRect(12f, 11f, 19f, 17f, 0.8f, 0.8f, Path.Direction.CW)
            }
            Icon.CLOSE -> outline.apply { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }
            // Three dots of radius 1.6 at x = 5, 12 and 19 on the centre line.
            Icon.MORE -> for (x in floatArrayOf(5f, 12f, 19f)) glyph.addCircle(x, 12f, 1.6f, Path.Direction.CW)
            Icon.OPEN_PLAYER -> outline.apply {
                moveTo(4f, 11f); lineTo(4f, 4f); lineTo(11f, 4f)
                moveTo(20f, 13f); lineTo(20f, 20f); lineTo(13f, 20f)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The icon side is capped at 20dp, e.g. density 2 gives 40px, so a 96px view draws it
        // offset by 28px with scale 40/24 ≈ 1.67; the 2-unit stroke scales too, to about 3.3px.
        val size = min(dp(20).toFloat(), min(width.toFloat(), height.toFloat()))
        // Before layout the view is 0×0, so nothing is drawn.
        if (size <= 0f) return
        val save = canvas.save()
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        val scale = size / 24f
        canvas.scale(scale, scale)
        glyphPaint.style = Paint.Style.FILL
        canvas.drawPath(glyph, glyphPaint)
        glyphPaint.style = Paint.Style.STROKE
        canvas.drawPath(outline, glyphPaint)
        canvas.restoreToCount(save)
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runCatching {
            blurEnabled = windowManager?.isCrossWindowBlurEnabled == true
            windowManager?.addCrossWindowBlurEnabledListener(context.mainExecutor, blurChanged)
            // Set only after registration returns, so detach unregisters only a listener that was
            // actually added.
            observingBlur = windowManager != null
        }.onFailure(::reportBlurFailure)
        // Deferred so the rebuild sees the window attached; the check skips it if the view
        // detached before the post ran.
        post { if (isAttachedToWindow) rebuildBackground() }
    }

    override fun onDetachedFromWindow() {
        if (observingBlur) {
            runCatching { windowManager?.removeCrossWindowBlurEnabledListener(blurChanged) }
            observingBlur = false
        }
        clearNativeBlur()
        super.onDetachedFromWindow()
    }

    private fun rebuildBackground() {
        clearNativeBlur()
        // Blur is attempted only when enabled, attached and hardware accelerated; otherwise blur
        // is null.
        val blur = if (blurEnabled && isAttachedToWindow && isHardwareAccelerated) runCatching {
            // With no view root the lambda yields null, so only the material is used.
            val rootInfo = View::class.java.getMethod("getViewRootImpl").invoke(this) ?: return@runCatching null
            val drawable = rootInfo.javaClass
                .getMethod("createBackgroundBlurDrawable")
                .invoke(rootInfo) as? Drawable
            drawable?.also {
                // Stored before the radius setters so the failure path can hide and clear it.
                nativeBlur = it
                it.javaClass.getMethod("setBlurRadius", Int::class.javaPrimitiveType)
                    .invoke(it, dp(12))
                it.javaClass.getMethod("setCornerRadius", Float::class.javaPrimitiveType)
                    .invoke(it, 18f * density)
            }
        }.onFailure {
            clearNativeBlur()
            reportBlurFailure(it)
        }.getOrNull() else null
        // The blur is the lower layer and the material is drawn over it.
        val layers = arrayOf(blur ?: material, material)
        val content = if (blur != null) LayerDrawable(layers) else material
        // Limits the ripple to the same 18dp rounded rectangle; only its shape matters, not its
        // white colour.
        val mask = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 18 * density
            setColor(Color.WHITE)
        }
        // A 6dp inset on each side leaves a 36dp glass surface inside the 48dp minimum size.
        background = InsetDrawable(
            RippleDrawable(
                ColorStateList.valueOf(Color.argb(48, 255, 255, 255)),
                content,
                mask,
            ),
            dp(6),
            dp(6),
            dp(6),
            dp(6),
        )
    }

    private fun clearNativeBlur() {
        nativeBlur?.let { drawable ->
            drawable.setVisible(false, false)
            // Radius zero stops the blur; a reflection failure here is ignored.
            runCatching { drawable.javaClass.getMethod("setBlurRadius", Int::class.javaPrimitiveType).invoke(drawable, 0) }
        }
        nativeBlur = null
    }

    private fun reportBlurFailure(error: Throwable) {
        // Only the first failure per button is logged.
        if (!blurFailureReported) {
            blurFailureReported = true
            NeXtepLog.warn(
                "control_video_glass",
                "Native background blur unavailable; keeping translucent glass",
                error,
            )
        }
    }

    /**
     * Rounds to whole pixels, e.g. 6 at density 2.75 gives 16.5, which rounds to 17.
     */
    private fun dp(value: Int) = (value * density).roundToInt()
}

/*
 * Draws one recent-task card: a rounded snapshot preview sized to the snapshot's aspect ratio, the
 * app icon overlapping its lower edge, and a padlock badge at the icon's top-right corner.
 * setSnapshot stores the ratio that onMeasure uses to size the preview, and isLocked toggles the
 * badge and the spoken state. onMeasure fixes every child's size and onLayout stacks them from the
 * bottom up, so both must agree on the icon's height.
 */
package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class PortraitRecentTaskCard(context: Context, icon: Drawable) : FrameLayout(context) {
    private val preview = ImageView(context)
    private val appIcon = ImageView(context)
    /**
     * Snapshot width divided by height; starts as the display's short side over its long side and
     * is replaced by each snapshot's ratio in setSnapshot.
     */
    private var snapshotAspect: Float
    /**
     * Shows the badge and sets a spoken lock state when true; the early return skips redundant
     * updates.
     */
    var isLocked: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            lockBadge.visibility = if (value) View.VISIBLE else View.INVISIBLE
            stateDescription = if (value) AppLanguage.string(context, R.string.control_task_locked) else null
        }
    /**
     * Padlock drawn on a 16-by-16 grid that onDraw scales to the badge's measured size; hidden
     * from accessibility because isLocked reports the state on the card itself.
     */
    private val lockBadge = object : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        init {
            visibility = View.INVISIBLE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        override fun onDraw(canvas: Canvas) {
            canvas.save()
            canvas.scale(width / 16f, height / 16f)
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(26, 43, 61)
            canvas.drawCircle(8f, 8f, 8f, paint)
            paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.3f
            canvas.drawArc(5.8f, 3.5f, 10.2f, 9f, 180f, 180f, false, paint)
            canvas.drawRoundRect(4.6f, 7.1f, 11.4f, 12.2f, 1.2f, 1.2f, paint)
            canvas.restore()
        }
    }
    val hasSnapshot: Boolean
        get() = preview.drawable != null

    /**
     * A null bitmap clears the preview but keeps the last aspect ratio; a new bitmap is shown at
     * once, and layout is requested only when its ratio differs from the stored one.
     */
    fun setSnapshot(bitmap: Bitmap?) {
        val next = bitmap?.let { it.width.toFloat() / it.height }
            ?.also { preview.setImageBitmap(bitmap) }
        if (next == null) {
            if (hasSnapshot) preview.setImageDrawable(null)
            return
        }
        if (snapshotAspect == next) return
        snapshotAspect = next
        requestLayout()
    }

    init {
        val metrics = resources.displayMetrics
        // Example: a 1080 by 2400 display gives 1080 / 2400 = 0.45 in either orientation; the
        // coercion keeps a zero dimension from dividing by zero.
        snapshotAspect = min(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1).toFloat() /
            max(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        preview.scaleType = ImageView.ScaleType.FIT_CENTER
        preview.background = GradientDrawable().apply {
            setColor(Color.rgb(43, 48, 56))
            cornerRadius = dp(8).toFloat()
        }
        preview.outlineProvider = ViewOutlineProvider.BACKGROUND
        preview.clipToOutline = true
        preview.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Copies the icon through its constant state so changes to this card's drawable don't
        // reach other holders of the same icon; the shared one is used when no constant state
        // exists.
        appIcon.setImageDrawable(icon.constantState?.newDrawable()?.mutate() ?: icon)
        appIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        appIcon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(preview)
        addView(appIcon)
        addView(lockBadge)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            dp(144) else MeasureSpec.getSize(heightMeasureSpec)
        // Example at density 2 with no height limit: height 288, icon 64, preview height 288 - 32
        // = 256, preview width 256 * 0.45 = 115, so the card asks for 115 px wide.
        val iconSize = dp(32).coerceAtMost(height)
        val previewHeight = (height - iconSize / 2).coerceAtLeast(1)
        val previewWidth = (previewHeight * snapshotAspect)
            .roundToInt().coerceAtLeast(1)
        val fixedWidth = max(previewWidth, iconSize)
        // If the parent allows only 100 px, width becomes 100, the preview shrinks to 100 by 222
        // below, and the icon plate stays 64.
        val width = resolveSize(fixedWidth, widthMeasureSpec)
        val iconPlate = min(width, iconSize)
        val fittedPreviewWidth = min(width, previewWidth)
        // When less width is available than the snapshot needs, shrink the height too so the
        // aspect ratio holds and the preview stays anchored to the overlapping icon.
        val fittedPreviewHeight = if (fittedPreviewWidth < previewWidth) {
            (fittedPreviewWidth / snapshotAspect).roundToInt()
                .coerceIn(0, previewHeight)
        } else previewHeight
        preview.measure(
            MeasureSpec.makeMeasureSpec(fittedPreviewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fittedPreviewHeight, MeasureSpec.EXACTLY),
        )
        appIcon.measure(
            MeasureSpec.makeMeasureSpec(iconPlate, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconPlate, MeasureSpec.EXACTLY),
        )
        // The badge is 15 dp but never larger than the icon plate.
        val badgeSize = MeasureSpec.makeMeasureSpec(min(dp(15), iconPlate), MeasureSpec.EXACTLY)
        lockBadge.measure(badgeSize, badgeSize)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val previewLeft = (width - preview.measuredWidth) / 2
        // The preview's bottom edge sits at the icon's vertical centre, so the icon covers the
        // preview with its upper half.
        val previewBottom = height - appIcon.measuredHeight / 2
        val previewTop = previewBottom - preview.measuredHeight
        preview.layout(previewLeft, previewTop, previewLeft + preview.measuredWidth, previewBottom)
        val iconLeft = (width - appIcon.measuredWidth) / 2
        val iconTop = height - appIcon.measuredHeight
        appIcon.layout(iconLeft, iconTop, iconLeft + appIcon.measuredWidth, height)
        // The badge's top-right corner sits 3 dp outside the icon's top-right corner, clamped
        // inside the card.
        val badgeRight = min(width, appIcon.right + dp(3))
        val badgeTop = (iconTop - dp(3)).coerceAtLeast(0)
        lockBadge.layout(badgeRight - lockBadge.measuredWidth, badgeTop, badgeRight, badgeTop + lockBadge.measuredHeight)
    }

    /**
     * Converts dp to pixels, truncating the fraction.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

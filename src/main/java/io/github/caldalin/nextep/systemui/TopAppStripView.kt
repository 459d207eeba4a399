package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage

/**
 * The control area's functions page: a horizontally scrolling strip of the workspace's functions,
 * the video action that captures the side app's video or releases it. While the page is shown,
 * the header's monitor controls are selected.
 */
@SuppressLint("ViewConstructor")
internal class TopAppStripView(
    context: Context,
    private val header: WorkspaceHeaderPager,
) : HorizontalScrollView(context) {
    private val row = LinearLayout(context)
    private val videoAction = TextView(context)
    private var onVideoActionRequested: (() -> Unit)? = null
    private var onControlsChanged: (() -> Unit)? = null
    private var canCapture = false
    private var embedded = false

    init {
        isHorizontalScrollBarEnabled = false
        videoAction.gravity = Gravity.CENTER
        videoAction.setTextColor(Color.WHITE)
        videoAction.setOnClickListener { onVideoActionRequested?.invoke() }
        row.addView(videoAction, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        renderVideoAction()
    }

    fun setOnVideoActionRequested(callback: () -> Unit) {
        onVideoActionRequested = callback
    }

    fun setOnControlsChanged(callback: () -> Unit) {
        onControlsChanged = callback
    }

    /** The strip starts no app drag of its own. */
    fun isInternalAppDragActive(): Boolean = false

    /** Whether the strip itself can still scroll toward [direction] at the point ([x], [y]). */
    fun canScrollHorizontallyAt(x: Float, y: Float, direction: Int): Boolean =
        Rect(0, 0, width, height).contains(x.toInt(), y.toInt()) && canScrollHorizontally(direction)

    fun setVideoActionState(canCapture: Boolean, embedded: Boolean) {
        if (this.canCapture == canCapture && this.embedded == embedded) return
        this.canCapture = canCapture
        this.embedded = embedded
        renderVideoAction()
        onControlsChanged?.invoke()
    }

    fun setMonitorControlsSelected(selected: Boolean) = header.setControlsSelected(selected)

    private fun renderVideoAction() {
        videoAction.text = AppLanguage.string(
            context,
            if (embedded) R.string.control_video_release else R.string.control_video_capture,
        )
        videoAction.isEnabled = embedded || canCapture
        videoAction.alpha = if (videoAction.isEnabled) 1f else 0.5f
    }
}

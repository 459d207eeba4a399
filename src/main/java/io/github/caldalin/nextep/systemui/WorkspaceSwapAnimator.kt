/*
 * Overlays an animated preview on a host FrameLayout, runs the caller's move once the last preview
 * frame is committed, then keeps the overlay up until the live UI reports ready or a time cap
 * passes. A generation counter ties every posted callback to one run: cancel() bumps it, so stale
 * animator, frame-commit and polling callbacks return early. cancel() also removes the overlay and
 * fires the stored onFinished, so each successful run ends by calling it exactly once.
 */
package io.github.caldalin.nextep.systemui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.animation.PathInterpolator
import android.widget.FrameLayout

import io.github.caldalin.nextep.config.WorkspaceConfigContract
import io.github.caldalin.nextep.logging.NeXtepLog

/**
 * Runs one cancellable exchange preview, invokes the move when the preview
 * has finished and then hands off to the live frame.
 */
class WorkspaceSwapAnimator(private val context: Context) {
    /**
     * Cleared once the animation ends, while overlay stays set through the handoff wait.
     */
    private var animator: ValueAnimator? = null
    private var overlay: SwapPreviewView? = null
    private var completion: (() -> Unit)? = null
    /**
     * Incremented by every cancel() and every animate() that reaches the animated path; callbacks
     * compare it with their captured token.
     */
    private var generation = 0

    /**
     * Stays true through both the animation and the live-frame wait, until cancel() detaches the
     * overlay.
     */
    val isRunning: Boolean
        get() = overlay != null

    fun animate(
        source: Bitmap?,
        target: Bitmap?,
        start: RectF,
        sourceBounds: RectF,
        targetBounds: RectF,
        host: FrameLayout,
        backdrop: Drawable?,
        stationaryBackground: Bitmap?,
        durationMs: Int,
        returningHome: Boolean,
        move: () -> Boolean,
        isLiveReady: () -> Boolean,
        onFinished: () -> Unit,
    ) {
        // Cancelling first finishes any previous run, including its onFinished, before this one
        // starts.
        cancel()
        val attached = host.isAttachedToWindow
        val accelerated = host.isHardwareAccelerated
        val hasBounds = !start.isEmpty && !sourceBounds.isEmpty && !targetBounds.isEmpty
        // Fallback path: without an attached, accelerated host, a source image and non-empty
        // bounds, the move runs at once with no preview.
        if (!attached || !accelerated || source == null || !hasBounds) {
            source?.recycle()
            // Skipped when both names refer to the same bitmap, so it is not recycled twice.
            if (target !== source) target?.recycle()
            stationaryBackground?.recycle()
            try {
                move()
            } finally {
                // finally guarantees onFinished even if move throws, though the exception still
                // propagates.
                onFinished()
            }
            return
        }
        // Pre-increment makes this run's token differ from the value cancel() left behind.
        val token = ++generation
        val preview = SwapPreviewView(
            context = context,
            source = source,
            target = target,
            start = start,
            sourceBounds = sourceBounds,
            targetBounds = targetBounds,
            backdrop = backdrop,
            stationaryBackground = stationaryBackground,
        )
        val added = runCatching { host.addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
            .onFailure { error -> NeXtepLog.warn("workspace_swap", "Preview host unavailable", error) }
        if (added.isFailure) {
            // The bitmaps now belong to the preview, so releasing it is the only cleanup before
            // the immediate move.
            preview.release()
            try {
                move()
            } finally {
                onFinished()
            }
            return
        }
        overlay = preview
        completion = onFinished
        val value = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = WorkspaceConfigContract.normalizeSwapAnimationDurationMs(durationMs)
            interpolator = PathInterpolator(0.22f, 0f, 0.12f, 1f)
            addUpdateListener {
                preview.progress = it.animatedValue as Float
                preview.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(completedAnimation: Animator) {
                    // ValueAnimator.cancel() also reports onAnimationEnd; because cancel() bumps
                    // generation first, that end is ignored here.
                    if (generation != token) return
                    animator = null
                    preview.progress = 1f
                    // Waits until the frame drawn at progress 1 is committed, then posts, so the
                    // move happens after the final preview frame is on screen.
                    preview.viewTreeObserver.registerFrameCommitCallback {
                        preview.post {
                            if (generation != token) return@post
                            val moved = runCatching { move() }
                                .onFailure { error ->
                                    NeXtepLog.warn("workspace_swap", "Exchange callback failed", error)
                                }
                                .getOrDefault(false)
                            // move() can re-enter this class (cancel or a new animate), so the
                            // token is checked again before continuing.
                            if (generation != token) return@post
                            if (!moved) {
                                // A false or thrown move ends the run immediately, removing the
                                // overlay and calling onFinished.
                                this@WorkspaceSwapAnimator.cancel()
                            } else {
                                val minimum = if (returningHome) HOME_HANDOFF_DELAY_MS else MIN_HANDOFF_DELAY_MS
                                awaitLiveFrame(preview, token, SystemClock.uptimeMillis(), minimum, isLiveReady)
                            }
                        }
                    }
                    // Forces a draw so the frame-commit callback above has a frame to fire on.
                    preview.invalidate()
                }
            })
        }
        value.start()
        animator = value
    }

    private fun awaitLiveFrame(preview: SwapPreviewView, token: Int, movedAt: Long, minimumDelayMs: Long, isLiveReady: () -> Boolean) {
        if (generation != token) return
        val elapsed = SystemClock.uptimeMillis() - movedAt
        // The readiness probe only runs after the minimum delay; an exception counts as not ready.
        // Example: returning home, a probe that is true at 200 ms is ignored until 380 ms.
        val ready = elapsed >= minimumDelayMs && runCatching { isLiveReady() }.getOrDefault(false)
        // Without readiness, polling continues each animation frame until 600 ms, then the overlay
        // is dropped anyway.
        if (ready || elapsed >= MAX_HANDOFF_DELAY_MS) {
            if (!ready) NeXtepLog.warn("workspace_swap", "Live frame handoff timed out")
            preview.postOnAnimation {
                if (generation == token) cancel()
            }
        } else {
            preview.postOnAnimation {
                awaitLiveFrame(preview, token, movedAt, minimumDelayMs, isLiveReady)
            }
        }
    }

    fun cancel() {
        // Bumping first invalidates every pending callback before any state is torn down.
        generation++
        animator?.cancel()
        animator = null
        val preview = overlay
        val callback = completion
        overlay = null
        // Fields are cleared before the callback runs, so a re-entrant cancel() from it finds
        // nothing to remove or invoke.
        completion = null
        if (preview != null) {
            runCatching {
                (preview.parent as? FrameLayout)?.removeView(preview)
            }
            preview.release()
        }
        callback?.invoke()
    }

    /**
     * Handoff timing after the move, in milliseconds: the minimum wait for normal and home moves,
     * and the hard cap.
     */
    private companion object {
        const val MIN_HANDOFF_DELAY_MS = 80L
        const val HOME_HANDOFF_DELAY_MS = 380L
        const val MAX_HANDOFF_DELAY_MS = 600L
    }
}

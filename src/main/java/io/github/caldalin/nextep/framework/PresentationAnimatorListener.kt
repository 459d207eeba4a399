package io.github.caldalin.nextep.framework

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

import io.github.caldalin.nextep.logging.NeXtepLog

/**
 * Listener for surface presentation animations, responsible for managing animation lifecycle
 * and ensuring the correct final presentation settings are applied.
 */
internal class PresentationAnimatorListener(
    private val taskId: Int,
    private val animator: ValueAnimator,
    private val presentation: TaskSurfaceCompat.ActivePresentation,
) : AnimatorListenerAdapter() {

    /**
     * Called when the animation ends. Determines if this was the current animation for this task,
     * and if so, applies the final presentation state and cleans up.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Only handle cleanup if this was the registered animator for this task
        if (!TaskSurfaceCompat.presentationAnimators.remove(taskId, animator)) return
        // Identity check: a newer presentation for this task replaced ours, so applying this final
        // frame would overwrite it.
        if (TaskSurfaceCompat.activePresentations.get(taskId) !== presentation) return

        // Apply final presentation frame, logging any failure
        runCatching { TaskSurfaceCompat.applyPresentation(presentation) }.onFailure { error -> NeXtepLog.warn("task_surface_animation", "Final frame apply failed taskId=$taskId", error) }

        // If this was a restoring animation, remove it from active presentations
        if (presentation.restoring) TaskSurfaceCompat.activePresentations.remove(taskId, presentation)
    }
}

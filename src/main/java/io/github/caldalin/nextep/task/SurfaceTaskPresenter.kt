/*
 * Implements MainTaskPresenter by forwarding each call to TaskSurfaceCompat, and adds two variants
 * that animate from fullscreen or back to it.
 */
package io.github.caldalin.nextep.task

import io.github.caldalin.nextep.framework.TaskSurfaceCompat
import io.github.caldalin.nextep.workspace.WorkspaceGeometry

internal class SurfaceTaskPresenter : MainTaskPresenter {
    /**
     * The coordinator calls this instead of present when animateFromFullscreen is requested.
     */
    fun presentFromFullscreen(taskId: Int, geometry: WorkspaceGeometry): Result<Unit> {
        return TaskSurfaceCompat.present(taskId, geometry, animateFromFullscreen = true)
    }

    /**
     * Chosen by restoreForeground only when animateToFullscreen is set and this presenter is the
     * active one.
     */
    fun restoreToFullscreen(taskId: Int): Result<Unit> {
        return TaskSurfaceCompat.restore(taskId, animateToFullscreen = true)
    }

    override fun present(taskId: Int, geometry: WorkspaceGeometry): Result<Unit> {
        return TaskSurfaceCompat.present(taskId, geometry)
    }

    override fun restore(taskId: Int): Result<Unit> = TaskSurfaceCompat.restore(taskId)

    override fun reapply(taskId: Int, geometry: WorkspaceGeometry): Result<Unit> {
        return TaskSurfaceCompat.reapply(taskId, geometry)
    }
}

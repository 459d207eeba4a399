/*
 * Contract for showing a task with workspace geometry, reapplying geometry to it, and restoring
 * it.
 */
package io.github.caldalin.nextep.task

import io.github.caldalin.nextep.workspace.WorkspaceGeometry

internal interface MainTaskPresenter {
    fun present(taskId: Int, geometry: WorkspaceGeometry): Result<Unit>

    fun restore(taskId: Int): Result<Unit>

    fun reapply(taskId: Int, geometry: WorkspaceGeometry): Result<Unit>
}

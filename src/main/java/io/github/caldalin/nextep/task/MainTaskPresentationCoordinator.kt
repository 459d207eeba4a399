/*
 * Keeps track of which Display 0 fullscreen task is currently shown through SurfaceTaskPresenter,
 * and moves that presentation from one task to another. Each entry point gets a TaskSnapshot from
 * TaskRepository. The home package is not presented; it is reported through onHomePresented, and
 * systemui is refused or ignored. For any other task the fullscreen bounds override is cleared,
 * the task is handed to the surface presenter, and on success the task is recorded and the
 * previously presented task is restored. reconcileForeground compares a task list with the
 * recorded state and then restores, presents or reapplies. presentedTaskId and activePresenter are
 * written together on success and cleared together on restore.
 */
package io.github.caldalin.nextep.task

import android.content.Context
import android.graphics.Rect
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.framework.TaskSurfaceCompat
import io.github.caldalin.nextep.framework.WindowContainerTransactionCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.TaskRepository.TaskSnapshot
import io.github.caldalin.nextep.trigger.TriggerBroadcastContract
import io.github.caldalin.nextep.workspace.WorkspaceGeometry

internal class MainTaskPresentationCoordinator(context: Context) {
    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val applicationContext = context.applicationContext ?: context
    private val taskRepository = TaskRepository(applicationContext)
    private val surfacePresenter = SurfaceTaskPresenter()
    /**
     * Set together with presentedTaskId after a successful presentation and cleared together with
     * it in restoreForeground; a null here makes restoreForeground a no-op success.
     */
    private var activePresenter: MainTaskPresenter? = null
    private var presentedTaskId: Int? = null
    /**
     * Makes onHomePresented fire once per arrival of home; it is reset to false whenever a
     * non-home task reaches the presentation step.
     */
    private var homePresented = false

    var onHomePresented: (() -> Unit)? = null

    fun presentForeground(
        geometry: WorkspaceGeometry,
        animateFromFullscreen: Boolean = false,
    ): Result<Unit> {
        val task = taskRepository.foregroundTask()
            ?: return Result.failure(IllegalStateException("No foreground Display 0 task"))
        return presentTask(task, geometry, animateFromFullscreen)
    }

    fun presentTask(taskId: Int, geometry: WorkspaceGeometry): Result<Unit> {
        val task = taskRepository.findTask(taskId)
            ?: return Result.failure(IllegalStateException("Task $taskId is unavailable"))
        return presentTask(task, geometry)
    }

    private fun presentTask(
        task: TaskSnapshot,
        geometry: WorkspaceGeometry,
        animateFromFullscreen: Boolean = false,
    ): Result<Unit> {
        // A task that is not a main fullscreen task is never presented; if it is the one currently
        // presented it is restored, otherwise nothing changes and success is returned.
        if (!task.isMainFullscreen) return restoreForMove(task.taskId)
        return presentTask(
            task,
            geometry,
            TriggerBroadcastContract.resolveHomePackage(applicationContext),
            animateFromFullscreen,
        )
    }

    private fun presentTask(
        task: TaskSnapshot,
        geometry: WorkspaceGeometry,
        homePackage: String,
        animateFromFullscreen: Boolean = false,
    ): Result<Unit> {
        // Home gets no surface work and no state change, so a task presented earlier stays
        // recorded.
        if (task.component.packageName == homePackage) {
            NeXtepLog.info("main_task_presenter", "Foreground task is HOME; Launcher owns transform")
            notifyHomePresented()
            return Result.success(Unit)
        }
        if (task.component.packageName == "com.android.systemui") {
            return Result.failure(IllegalStateException("Unsafe foreground task ${task.component.packageName}"))
        }

        // When the same task is already on the surface presenter, only the geometry is reapplied,
        // and bounds clearing and restoring the previous task are skipped.
        if (presentedTaskId == task.taskId && activePresenter === surfacePresenter) {
            return surfacePresenter.reapply(task.taskId, geometry)
        }

        homePresented = false
        val cleared = clearFullscreenBounds(task)
        // mapCatching turns a getOrThrow failure into a failed Result, and a failed bounds clear
        // skips presentation entirely.
        val result = cleared.mapCatching {
            if (animateFromFullscreen) {
                surfacePresenter.presentFromFullscreen(task.taskId, geometry).getOrThrow()
            } else {
                surfacePresenter.present(task.taskId, geometry).getOrThrow()
            }
        }
        // State changes only on success, so a failed presentation leaves the previously recorded
        // task in place.
        if (result.isSuccess) {
            val previous = presentedTaskId
            val previousPresenter = activePresenter
            presentedTaskId = task.taskId
            activePresenter = surfacePresenter
            // Example: task 12 is presented and presenting 15 succeeds, so the state becomes 15
            // and then 12 is restored; a failed restore is only logged and the result stays
            // successful.
            if (previous != null && previous != task.taskId && previousPresenter != null) {
                previousPresenter.restore(previous).onFailure {
                    NeXtepLog.warn("main_task_presenter", "Previous task release failed taskId=$previous", it)
                }
            }
        }
        return result
    }

    fun reconcileForeground(geometry: WorkspaceGeometry): Result<Unit> {
        return reconcileForeground(geometry, taskRepository.runningTasks())
    }

    /**
     * runCatching is inline, so the early returns below leave reconcileForeground directly, and
     * any getOrThrow failure becomes a failed Result.
     */
    fun reconcileForeground(geometry: WorkspaceGeometry, tasks: List<TaskSnapshot>): Result<Unit> = runCatching {
        // The first Display 0 entry in list order is treated as the foreground task.
        val task = tasks.firstOrNull { it.displayId == 0 }
            ?: error("No foreground Display 0 task")
        val homePackage = TriggerBroadcastContract.resolveHomePackage(applicationContext)
        if (task.component.packageName == homePackage) {
            restoreForeground().getOrThrow()
            notifyHomePresented()
            return Result.success(Unit)
        }
        if (task.component.packageName == "com.android.systemui") return Result.success(Unit)
        // A non-fullscreen foreground keeps the presented task only while the list still shows it
        // as main fullscreen; if it is missing or changed, it is restored.
        if (!task.isMainFullscreen) {
            presentedTaskId?.let { current ->
                val currentTask = tasks.firstOrNull { it.taskId == current }
                if (currentTask?.isMainFullscreen != true) restoreForeground().getOrThrow()
            }
            return Result.success(Unit)
        }
        // After this restore presentedTaskId is null, so the branch below presents the new
        // foreground task.
        presentedTaskId?.let { current ->
            if (current != task.taskId) restoreForeground().getOrThrow()
        }

        if (presentedTaskId == null || presentedTaskId != task.taskId) {
            presentTask(task, geometry, homePackage).getOrThrow()
        } else {
            // Same task still in front: only the geometry is reapplied.
            checkNotNull(activePresenter) { "Main presenter state is incomplete" }
                .reapply(task.taskId, geometry)
                .getOrThrow()
        }
    }

    fun restoreForMove(taskId: Int): Result<Unit> {
        return if (presentedTaskId == taskId) restoreForeground() else Result.success(Unit)
    }

    fun currentTaskId(): Int? = presentedTaskId

    /**
     * The animated path is used only when the surface presenter is the active one; any other
     * presenter gets a plain restore.
     */
    fun restoreForeground(animateToFullscreen: Boolean = false): Result<Unit> {
        val taskId = presentedTaskId ?: return Result.success(Unit)
        val presenter = activePresenter ?: return Result.success(Unit)
        val restored = if (animateToFullscreen && presenter === surfacePresenter) {
            surfacePresenter.restoreToFullscreen(taskId)
        } else {
            presenter.restore(taskId)
        }
        return restored.mapCatching {
            // State is cleared only if it still names this task and presenter, so a presentation
            // recorded while restore ran is not wiped.
            if (presentedTaskId == taskId && activePresenter === presenter) {
                presentedTaskId = null
                activePresenter = null
            }
        }
    }

    private fun notifyHomePresented() {
        if (homePresented) return
        homePresented = true
        onHomePresented?.invoke()
    }

    private fun clearFullscreenBounds(task: TaskSnapshot): Result<Unit> {
        // A task with a prepared promotion keeps its bounds untouched.
        if (TaskSurfaceCompat.hasPreparedPromotion(task.taskId)) return Result.success(Unit)
        // The mode is resolved by name, with 1 as the fallback when resolution returns null.
        val fullscreenMode = ActivityTaskManagerCompat.resolveWindowingMode(
            "WINDOWING_MODE_FULLSCREEN",
        ) ?: 1
        if (!task.vendorWindowed && task.displayId == 0 &&
            task.windowingMode == fullscreenMode
        ) {
            NeXtepLog.info("main_task_bounds", "Clearing fullscreen bounds override taskId=${task.taskId}")
            // An empty Rect is applied through the task's window container token when one exists;
            // otherwise the task is resized by id.
            return task.token?.let { WindowContainerTransactionCompat.applyTaskBounds(it, Rect()) }
                ?: ActivityTaskManagerCompat.resizeTask(task.taskId, Rect())
        }
        return Result.success(Unit)
    }

    /**
     * Compares against the constant 1 rather than the resolved fullscreen mode used in
     * clearFullscreenBounds.
     */
    private val TaskSnapshot.isMainFullscreen: Boolean
        get() = !vendorWindowed && displayId == 0 && windowingMode == WINDOWING_MODE_FULLSCREEN

    private companion object {
        const val WINDOWING_MODE_FULLSCREEN = 1
    }
}

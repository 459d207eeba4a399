/*
 * Reads running tasks through ActivityManager and recent tasks through a reflected call on the
 * activity task manager service, turning each into a small value type. Running tasks pass through
 * snapshot, which drops any task without a component, readable window state or user id. A failure
 * of the whole running query gives an empty list, while recentTasks returns the failure in its
 * Result. foregroundTask and findTask each run a fresh running query, so two calls can see
 * different task lists.
 */
package io.github.caldalin.nextep.task

import android.app.ActivityManager
import android.app.TaskInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.framework.TaskInfoCompat

/** Reads running and recent tasks from the activity task manager. */
internal class TaskRepository(private val context: Context) {
    data class TaskSnapshot(
        val taskId: Int,
        val userId: Int,
        val component: ComponentName,
        val displayId: Int,
        val windowingMode: Int,
        val vendorWindowed: Boolean,
        /** The task's WindowContainerToken, or null when the framework does not give one. */
        val token: Any?,
    )

    data class RecentTask(
        val taskId: Int,
        val userId: Int,
        val baseComponent: ComponentName,
        val baseIntent: Intent,
    )

    /** Running tasks, the most recently active first. */
    fun runningTasks(): List<TaskSnapshot> = runCatching {
        /**
         * The !! makes a missing service throw inside runCatching, so that case also ends as an
         * empty list.
         */
        context.getSystemService(ActivityManager::class.java)!!.getRunningTasks(MAX_TASKS)
            .mapNotNull(::snapshot)
    }.getOrDefault(emptyList())

    /**
     * Display 0 is the default display, so a task on any other display is never returned here.
     */
    fun foregroundTask(): TaskSnapshot? = runningTasks().firstOrNull { it.displayId == 0 }

    fun findTask(taskId: Int): TaskSnapshot? = runningTasks().firstOrNull { it.taskId == taskId }

    fun recentTasks(userId: Int): Result<List<RecentTask>> = runCatching {
        // getRecentTasks is called by reflection with arguments (maximum count, flags 0, userId),
        // and the returned object's getList gives the task list.
        val service = ActivityTaskManagerCompat.service()
        val slice = service.javaClass.getMethod(
            "getRecentTasks",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        ).invoke(service, MAX_TASKS, 0, userId)
        @Suppress("UNCHECKED_CAST")
        val tasks = slice.javaClass.getMethod("getList").invoke(slice) as List<ActivityManager.RecentTaskInfo>
        tasks.mapNotNull { task ->
            val component = task.baseIntent.component ?: task.baseActivity ?: return@mapNotNull null
            // When the userId field cannot be read, the requested userId stands in.
            RecentTask(task.taskId, userOf(task) ?: userId, component, task.baseIntent)
        }
    }

    private fun snapshot(task: ActivityManager.RunningTaskInfo): TaskSnapshot? {
        // The top activity is preferred, so a task shows the activity currently on top rather than
        // the one that started it.
        val component = task.topActivity ?: task.baseActivity ?: return null
        val state = TaskInfoCompat.readWindowState(task) ?: return null
        // Unlike in recentTasks, an unreadable userId drops the whole task, while a token that
        // cannot be read only leaves the token null.
        return TaskSnapshot(
            taskId = task.taskId,
            userId = userOf(task) ?: return null,
            component = component,
            displayId = state.displayId,
            windowingMode = state.windowingMode,
            vendorWindowed = state.vendorWindowed,
            token = runCatching { TaskInfo::class.java.getField("token").get(task) }.getOrNull(),
        )
    }

    /**
     * Reads the userId field by reflection, and any failure gives null.
     */
    private fun userOf(task: TaskInfo): Int? =
        runCatching { TaskInfo::class.java.getField("userId").getInt(task) }.getOrNull()

    private companion object {
        // Caps both the running and the recent queries.
        const val MAX_TASKS = 256
    }
}

package io.github.caldalin.nextep.systemui

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.hardware.HardwareBuffer
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.task.TaskRepository
import io.github.caldalin.nextep.trigger.TriggerBroadcastContract
import io.github.caldalin.nextep.workspace.SelectedRecentTask
import java.util.concurrent.ConcurrentHashMap

/**
 * The recent tasks that the workspace's recents page lists, with their labels, icons and
 * snapshots. Loads run on the caller's worker thread; snapshots are kept per task and version, and
 * a snapshot change gives the task a new version.
 */
internal class RecentTasksRepository(private val context: Context) {
    data class Entry(val task: SelectedRecentTask, val label: String, val icon: Drawable)

    /** A task's snapshot generation: a change of the task's snapshot makes a new one. */
    data class ThumbnailVersion(val taskId: Int, val generation: Int)

    data class Thumbnail(val bitmap: Bitmap, val version: ThumbnailVersion)

    private val tasks = TaskRepository(context)
    private val generations = ConcurrentHashMap<Int, Int>()
    private val thumbnails = ConcurrentHashMap<Int, Thumbnail>()

    /** The current user's recent tasks, most recent first, without [excluded], home and SystemUI. */
    fun load(excluded: Set<Int>): List<Entry> {
        val packages = context.packageManager
        return recent(excluded).map { task ->
            val info = runCatching { packages.getActivityInfo(task.component, 0) }.getOrNull()
            Entry(
                task,
                info?.loadLabel(packages)?.toString() ?: task.component.packageName,
                info?.loadIcon(packages) ?: packages.defaultActivityIcon,
            )
        }
    }

    /** The listed tasks that are not running in front, which a clear may remove. */
    fun backgroundTaskTargets(excluded: Set<Int>): List<SelectedRecentTask> {
        val front = tasks.runningTasks().filter { it.displayId == 0 }.take(1).map { it.taskId }
        return recent(excluded).filter { it.taskId !in front }
    }

    fun closeTask(task: SelectedRecentTask): Result<Unit> = ActivityTaskManagerCompat.removeTask(task.taskId)
        .onSuccess { forget(task.taskId) }

    fun thumbnailVersion(entry: Entry): ThumbnailVersion =
        ThumbnailVersion(entry.task.taskId, generations[entry.task.taskId] ?: 0)

    fun cachedThumbnail(entry: Entry): Thumbnail? = thumbnails[entry.task.taskId]

    /** Reads the task's snapshot from the window manager, or null when it has none. */
    fun thumbnail(entry: Entry, version: ThumbnailVersion): Thumbnail? =
        snapshot(entry.task.taskId)?.let { Thumbnail(it, version).also { thumbnails[entry.task.taskId] = it } }

    fun onSnapshotChanged(taskId: Int, invalidated: Boolean) {
        generations.merge(taskId, 1, Int::plus)
        if (invalidated) thumbnails.remove(taskId)
    }

    fun clearThumbnails() = thumbnails.clear()

    private fun recent(excluded: Set<Int>): List<SelectedRecentTask> {
        val hidden = setOf(TriggerBroadcastContract.resolveHomePackage(context), "com.android.systemui")
        return tasks.recentTasks(ActivityManager.getCurrentUser()).getOrThrow()
            .filter { it.taskId !in excluded && it.baseComponent.packageName !in hidden }
            .map { SelectedRecentTask(it.taskId, it.userId, it.baseComponent) }
    }

    companion object {
        /** The task's snapshot from the window manager as a new bitmap, or null when it has none. */
        fun snapshot(taskId: Int): Bitmap? = runCatching {
            val service = ActivityTaskManagerCompat.service()
            val snapshot = service.javaClass.getMethod(
                "getTaskSnapshot",
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            ).invoke(service, taskId, false) ?: return null
            val buffer = snapshot.javaClass.getMethod("getHardwareBuffer").invoke(snapshot) as HardwareBuffer
            val colorSpace = snapshot.javaClass.getMethod("getColorSpace").invoke(snapshot) as android.graphics.ColorSpace
            Bitmap.wrapHardwareBuffer(buffer, colorSpace)
        }.getOrNull()
    }

    private fun forget(taskId: Int) {
        generations.remove(taskId)
        thumbnails.remove(taskId)
    }
}

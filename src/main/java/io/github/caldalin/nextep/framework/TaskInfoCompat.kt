/*
 * Reads TaskInfo and UserHandle members outside the public API by reflection, catching every
 * failure so that callers get null for anything this framework lacks. Field reads go through
 * ControlVideoReflect.field, and method reads go through public getMethod lookups.
 */
package io.github.caldalin.nextep.framework

import android.app.TaskInfo
import android.graphics.Rect
import android.os.UserHandle
import io.github.caldalin.nextep.systemserver.ControlVideoReflect

/** Reads the hidden TaskInfo and UserHandle members by reflection; absent members read as null. */
internal object TaskInfoCompat {
    data class WindowState(
        val displayId: Int,
        val windowingMode: Int,
        /** The task is in a windowing mode that the framework does not define (a vendor window). */
        val vendorWindowed: Boolean,
        val bounds: Rect,
    )

    /**
     * Modes treated as framework-defined; any other windowing mode sets vendorWindowed.
     */
    private val frameworkModes = setOf(0, 1, 2, 5, 6)

    fun readWindowState(task: TaskInfo): WindowState? = runCatching {
        val windowConfiguration = field(task.configuration, "windowConfiguration") ?: return null
        val mode = windowConfiguration.javaClass.getMethod("getWindowingMode").invoke(windowConfiguration) as Int
        val bounds = windowConfiguration.javaClass.getMethod("getBounds").invoke(windowConfiguration) as Rect
        /**
         * The bounds are copied into a new Rect, not shared with the configuration. A missing
         * displayId field reads as null, the cast to Int throws, and runCatching returns null for
         * the whole state.
         */
        WindowState(field(task, "displayId") as Int, mode, mode !in frameworkModes, Rect(bounds))
    }.getOrNull()

    fun activityType(task: TaskInfo): Int? =
        runCatching { TaskInfo::class.java.getMethod("getActivityType").invoke(task) as Int }.getOrNull()

    /**
     * as? yields null both when the field is missing and when it holds no Boolean.
     */
    fun isVisible(task: TaskInfo): Boolean? = field(task, "isVisible") as? Boolean

    fun userIdentifier(user: UserHandle): Int? =
        runCatching { UserHandle::class.java.getMethod("getIdentifier").invoke(user) as Int }.getOrNull()

    private fun field(owner: Any, name: String): Any? =
        runCatching { ControlVideoReflect.field(owner, name) }.getOrNull()
}

package io.github.caldalin.nextep.framework

import android.graphics.Rect

/** Calls IActivityTaskManager through ActivityTaskManager.getService() by reflection. */
internal object ActivityTaskManagerCompat {
    fun service(): Any = Class.forName("android.app.ActivityTaskManager")
        .getMethod("getService")
        .invoke(null) ?: error("No activity task manager")

    fun removeTask(taskId: Int): Result<Unit> = runCatching {
        val service = service()
        val removed = service.javaClass.getMethod("removeTask", Int::class.javaPrimitiveType)
            .invoke(service, taskId) as Boolean
        check(removed) { "Task $taskId was not removed" }
    }

    /** An empty [bounds] clears the task's bounds override. */
    fun resizeTask(taskId: Int, bounds: Rect): Result<Unit> = runCatching {
        val service = service()
        service.javaClass.getMethod(
            "resizeTask",
            Int::class.javaPrimitiveType,
            Rect::class.java,
            Int::class.javaPrimitiveType,
        ).invoke(service, taskId, bounds.takeUnless { it.isEmpty }, 0)
    }

    /** The value of the WindowConfiguration constant [name], or null when this framework lacks it. */
    fun resolveWindowingMode(name: String): Int? = runCatching {
        Class.forName("android.app.WindowConfiguration").getField(name).getInt(null)
    }.getOrNull()
}

/*
 * Keeps short-lived content-share scopes, keyed by task id, and hooks activity launching in the
 * system server so that matching launches are redirected. install hooks the resolver, every
 * compatible startActivityInner overload and, optionally, LaunchParamsController.calculate. begin
 * may only be called once the required hooks are in place. begin registers a scope that lasts 15
 * seconds unless renewResolverHandoff extends it or the returned Closeable removes it first. Both
 * hookers call match on each launch, and the reflection helpers read private fields and
 * zero-argument methods anywhere in a class hierarchy.
 */
package io.github.caldalin.nextep.systemserver

import android.app.ActivityOptions
import android.os.SystemClock
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.TaskRepository
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

internal object ContentShareLaunchPolicy {
    internal data class Scope(val taskId: Int, val packageName: String, val userId: Int, @Volatile var expires: Long)

    internal val scopes = ConcurrentHashMap<Int, Scope>()
    @Volatile
    private var ready = false

    fun install(module: XposedModule, loader: ClassLoader) {
        ContentShareResolverHook.install(module, loader)
        val boundaries = loader.loadClass("com.android.server.wm.ActivityStarter")
            .declaredMethods
            .filter { method ->
                method.name == "startActivityInner" &&
                    method.parameterTypes.count { it.name == "com.android.server.wm.ActivityRecord" } >= 2 &&
                    method.parameterTypes.contains(ActivityOptions::class.java)
            }
        // If no overload fits, this throws before ready is set, so later begin calls fail too.
        check(boundaries.isNotEmpty()) { "No compatible share activity launch boundary" }
        boundaries.forEach { method ->
            val records = method.parameterTypes.indices
                .filter { method.parameterTypes[it].name == "com.android.server.wm.ActivityRecord" }
            val optionsIndex = method.parameterTypes.indexOf(ActivityOptions::class.java)
            method.isAccessible = true
            module.hook(method).intercept(ActivityStartHooker(records, optionsIndex))
        }
        // ready is set once the required hooks exist; failures in the geometry hooks below are
        // only logged and leave it true.
        ready = true
        runCatching {
            val calculate = loader.loadClass("com.android.server.wm.LaunchParamsController")
                .declaredMethods
                .filter { method ->
                    method.name == "calculate" && method.parameterTypes.any {
                        it.name == "com.android.server.wm.ActivityRecord"
                    } && method.parameterTypes.any {
                        it.name.endsWith("LaunchParamsController\$LaunchParams")
                    }
                }
            calculate.forEach { method ->
                val records = method.parameterTypes.indices
                    .filter { method.parameterTypes[it].name == "com.android.server.wm.ActivityRecord" }
                val optionsIndex = method.parameterTypes.indexOf(ActivityOptions::class.java)
                // When there are several LaunchParams parameters, the last one is taken as the
                // output to overwrite.
                val outputIndex = method.parameterTypes.indexOfLast {
                    it.name.endsWith("LaunchParamsController\$LaunchParams")
                }
                method.isAccessible = true
                module.hook(method).intercept(
                    LaunchParamsHooker(records, optionsIndex, this, outputIndex),
                )
            }
        }.onFailure { NeXtepLog.warn("content_drag", "Optional share launch geometry hook unavailable", it) }
    }

    fun begin(task: TaskRepository.TaskSnapshot): Closeable {
        check(ready) { "Share launch policy is unavailable" }
        val now = SystemClock.uptimeMillis()
        scopes.entries.removeIf { it.value.expires <= now }
        // A null userId throws here. Example: now 1000 gives expires 16000, so the scope matches
        // launches until uptime reaches that value.
        val scope = Scope(task.taskId, task.component.packageName, checkNotNull(task.userId), now + 15_000L)
        scopes[task.taskId] = scope
        // remove(key, value) removes only an equal scope, so an earlier Closeable does not drop a
        // scope that a later begin for the same task put in its place.
        return Closeable { scopes.remove(task.taskId, scope) }
    }

    fun renewResolverHandoff(taskId: Int, userId: Int) {
        // Does nothing when the task has no scope or the user differs; otherwise the deadline
        // moves to 15 seconds from now.
        scopes[taskId]?.takeIf { it.userId == userId }?.expires =
            SystemClock.uptimeMillis() + 15_000L
    }

    internal fun match(record: Any, source: Any?, options: ActivityOptions?): Scope? {
        // No launch matches while the workspace bridge reports no active geometry.
        SystemServerWorkspaceBridge.observedActiveGeometry() ?: return null
        val packageName = field(record, "packageName") as? String ?: return null
        val userId = (field(record, "mUserId") ?: field(record, "userId")) as? Int ?: return null
        val now = SystemClock.uptimeMillis()
        val active = scopes.values.filter {
            it.packageName == packageName && it.userId == userId && it.expires > now
        }
        if (active.isEmpty()) return null
        // Gives the task that actually holds the source record, read through getTask and mTaskId;
        // it is null when there is no source or reflection fails.
        val actualTask = source?.let { call(it, "getTask") }?.let { field(it, "mTaskId") as? Int }
        val requestedTask = options?.let { call(it, "getLaunchTaskId") as? Int }
        // Without a task hint, only a single pending scope launched by the same package qualifies.
        return active.firstOrNull { it.taskId == actualTask || it.taskId == requestedTask }
            ?: active.singleOrNull()?.takeIf { source == null && field(record, "launchedFromPackage") == packageName }
    }

    /**
     * Searches the class and its superclasses for a declared field; first throws
     * NoSuchElementException when no class declares it.
     */
    internal fun member(target: Any, name: String) =
        generateSequence(target.javaClass) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }
            .first()
            .apply { isAccessible = true }

    /**
     * Returns null instead of throwing when the field is absent or cannot be read.
     */
    internal fun field(target: Any, name: String): Any? =
        runCatching { member(target, name).get(target) }.getOrNull()

    /**
     * Finds a zero-argument method anywhere in the hierarchy and invokes it, yielding null on any
     * failure.
     */
    private fun call(target: Any, name: String): Any? =
        runCatching<Any?> {
            val method = generateSequence(target.javaClass) { it.superclass }
                .mapNotNull { runCatching { it.getDeclaredMethod(name) }.getOrNull() }
                .first()
                .apply { isAccessible = true }
            method.invoke(target)
        }.getOrNull()
}

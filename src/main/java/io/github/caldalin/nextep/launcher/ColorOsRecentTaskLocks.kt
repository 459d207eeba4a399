/*
 * Answers ordered broadcasts by reading and changing the ColorOS launcher's per-app recent-task
 * lock state through reflection, and by removing selected unlocked recent tasks. The constructor
 * resolves the manager binding and isLocking right away and fails if either is missing; the lock
 * and unlock methods are looked up only on first use. register must run once with a host context
 * before the receiver can answer. installObserver wraps a static method on the manager's class
 * and, after it returns, calls the contract's change notification, but only once register has
 * stored a context.
 */
package io.github.caldalin.nextep.launcher

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.framework.TaskInfoCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.TaskRepository
import io.github.caldalin.nextep.workspace.RecentTaskLockContract
import io.github.caldalin.nextep.workspace.SelectedRecentTask
import java.lang.reflect.Modifier

internal class ColorOsRecentTaskLocks(
    classLoader: ClassLoader,
) {
    private val handlerType = classLoader.loadClass("com.oplus.quickstep.applock.IAppLockDataHandler")
    /**
     * The manager method is invoked with a null receiver below, so it must be static; data is then
     * read from the instance it returns.
     */
    private val binding = RecentTaskLockBinding.resolve(handlerType, classLoader::loadClass)
        ?: error("No compatible ColorOS recent task lock manager")
    /**
     * The return type is checked to be primitive boolean so the `as Boolean` cast in isLocked
     * cannot fail on type.
     */
    private val isLocking = handlerType.getMethod(
        "isLocking",
        String::class.java,
        String::class.java,
    ).also { check(it.returnType == Boolean::class.javaPrimitiveType) }

    // ColorOS lock manager method: (packageName, userId, baseIntent, notify)
    private val lock by lazy {
        binding.manager.returnType.getDeclaredMethod(
            "l",
            String::class.java,
            Int::class.javaPrimitiveType,
            Intent::class.java,
            Boolean::class.javaPrimitiveType,
        ).also { check(!Modifier.isStatic(it.modifiers)); it.isAccessible = true }
    }

    // ColorOS unlock manager method: (userId, packageName, flag, notify)
    private val unlock by lazy {
        binding.manager.returnType.getDeclaredMethod(
            "p",
            Int::class.javaPrimitiveType,
            String::class.java,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
        ).also {
            check(!Modifier.isStatic(it.modifiers) && it.returnType == Void.TYPE)
            it.isAccessible = true
        }
    }
    /**
     * Set by register and read by the observer hook; while it is null, change notifications are
     * skipped.
     */
    private var context: Context? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(host: Context, intent: Intent) {
            // Results travel back through setResultExtras and resultCode, which only ordered
            // broadcasts carry, so other broadcasts are ignored.
            if (!isOrderedBroadcast || !LauncherPackageResolver.isCurrentHome(host)) return
            if (!RecentTaskLockContract.isFrom(host, this, "com.android.systemui")) return
            val raw = intent.getParcelableArrayListExtra(RecentTaskLockContract.TARGETS, Bundle::class.java) ?: return
            if (raw.isEmpty() || raw.size > RecentTaskLockContract.MAX_TARGETS) return
            val targets = raw.mapNotNull(RecentTaskLockContract::decode)
            // A batch with any entry that fails to decode is dropped whole, so every result array
            // lines up index for index with the request.
            if (targets.size != raw.size) return
            // Any failure here, from reflection or a task lookup, is only logged, and the result
            // code is never set, so the sender does not get the success code.
            runCatching {
                val manager = checkNotNull(binding.manager.invoke(null))
                val data = checkNotNull(binding.data.invoke(manager))
                fun isLocked(target: SelectedRecentTask): Boolean =
                    isLocking.invoke(data, target.component.packageName, target.userId.toString()) as Boolean

                if (intent.action == RecentTaskLockContract.TOGGLE) {
                    // single() throws unless exactly one task was sent, so a toggle request with
                    // several tasks fails.
                    val task = targets.single()
                    // Re-reads recents to confirm that the task id, user and component still
                    // match, and to get the current baseIntent that the lock call needs.
                    val current = TaskRepository(host).recentTasks(task.userId).getOrThrow().firstOrNull {
                        it.taskId == task.taskId && it.userId == task.userId && it.baseComponent == task.component
                    } ?: error("Recent task identity changed")
                    val locked = isLocked(task)
                    if (locked) unlock.invoke(manager, task.userId, task.component.packageName, false, true)
                    else lock.invoke(manager, task.component.packageName, task.userId, current.baseIntent, true)
                    // For example, if locked was true, the unlock call must leave isLocked false
                    // or the request fails.
                    check(isLocked(task) != locked) { "ColorOS did not change the lock state" }
                }
                // A toggle falls through to the else branch, so its reply carries the single
                // task's new lock state.
                val bundle = Bundle()
                if (intent.action == RecentTaskLockContract.CLEAR) {
                    bundle.putBooleanArray(RecentTaskLockContract.REMOVED, clearUnlocked(host, targets, ::isLocked))
                } else bundle.putBooleanArray(RecentTaskLockContract.LOCKED, BooleanArray(targets.size) { isLocked(targets[it]) })
                setResultExtras(bundle)
                resultCode = RecentTaskLockContract.RESULT_OK
            }.onFailure { NeXtepLog.warn("recent_task_lock", "Native lock request failed", it) }
        }
    }

    fun installObserver(module: XposedModule) {
        val method = binding.manager.declaringClass.getDeclaredMethod("d")
        check(Modifier.isStatic(method.modifiers) && method.returnType == Void.TYPE)
        method.isAccessible = true
        module.hook(method).intercept { chain ->
            chain.proceed().also {
                // Errors from the notification are swallowed so they cannot break the wrapped
                // call.
                context?.let { host -> runCatching { RecentTaskLockContract.notifyChanged(host) } }
            }
        }
    }

    fun register(host: Context) {
        // A second call is ignored, so the receiver is never registered twice.
        if (context != null) return
        val filter = IntentFilter(RecentTaskLockContract.QUERY)
            .apply {
                addAction(RecentTaskLockContract.TOGGLE)
                addAction(RecentTaskLockContract.CLEAR)
            }
        // Only senders holding this permission can reach the receiver; it is exported so
        // broadcasts from other apps can arrive.
        host.registerReceiver(
            receiver,
            filter,
            RecentTaskLockContract.PERMISSION,
            null,
            Context.RECEIVER_EXPORTED,
        )
        context = host
    }

    private fun clearUnlocked(
        host: Context,
        targets: List<SelectedRecentTask>,
        isLocked: (SelectedRecentTask) -> Boolean,
    ): BooleanArray {
        val tasks = TaskRepository(host)
        // A target counts as eligible only if its exact task id, user and component are still in
        // that user's recents.
        val eligible = targets.map { it.userId }.distinct()
            .flatMap { tasks.recentTasks(it).getOrThrow() }
            .mapTo(hashSetOf()) { SelectedRecentTask(it.taskId, it.userId, it.baseComponent) }
        val activityManager = checkNotNull(host.getSystemService(ActivityManager::class.java))
        val running = activityManager.getRunningTasks(256)
        // Tasks still shown somewhere are kept; hidden tasks on the default display are not.
        val currentTaskIds = running
            .filterNot { TaskInfoCompat.isVisible(it) == false && TaskInfoCompat.readWindowState(it)?.displayId == 0 }
            .mapTo(hashSetOf()) { it.taskId }
        // The top task of the default display is always kept.
        running.firstOrNull { TaskInfoCompat.readWindowState(it)?.displayId == 0 }?.let {
            currentTaskIds += it.taskId
        }
        // Each removal is still attempted after a failure; the final check then throws, so the
        // receiver sends no reply.
        var failed = false
        return BooleanArray(targets.size) { index ->
            val target = targets[index]
            val selected = target in eligible &&
                target.taskId !in currentTaskIds &&
                !isLocked(target)
            // Tasks that are not eligible, are still current, or are locked report false and are
            // left in place.
            if (!selected) return@BooleanArray false
            ActivityTaskManagerCompat.removeTask(target.taskId).onFailure {
                failed = true
                NeXtepLog.warn("recent_task_lock", "Unable to clear recent taskId=${target.taskId}", it)
            }.isSuccess
        }.also { check(!failed) { "Could not clear all eligible recent tasks" } }
    }
}

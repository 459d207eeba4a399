/*
 * Intercepts the system's startActivityAsCaller handoff for ACTION_SEND and ACTION_SEND_MULTIPLE
 * intents, then either lets the launch proceed, reruns it as another user, or cancels it. The
 * decision comes from extras on the intent that started the calling resolver activity. Under the
 * service's mGlobalLock, it finds that activity's record through the reflected static lookup and
 * builds an Origin from the record's task, user, package, launcher and uid.
 * TargetedShareResolverPolicy must then authorize the handoff, and ContentShareLaunchPolicy renews
 * it. The member and call helpers read fields and call zero-argument methods anywhere in the
 * superclass chain.
 */
package io.github.caldalin.nextep.systemserver

import android.app.ActivityManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.multiapp.TargetedShareResolverPolicy
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge

object ContentShareResolverHook {
    fun install(module: XposedModule, loader: ClassLoader) {
        val atmService = loader.loadClass("com.android.server.wm.ActivityTaskManagerService")
        val activityRecord = loader.loadClass("com.android.server.wm.ActivityRecord")
        // The first name in the list that exists with a single IBinder parameter and returns the
        // record wins; firstNotNullOf throws if neither is present, so install fails early.
        val forToken = arrayOf("isInAnyTask", "forTokenLocked")
            .firstNotNullOf { name ->
                activityRecord.declaredMethods.firstOrNull {
                    it.name == name && it.parameterTypes.contentEquals(arrayOf(IBinder::class.java)) &&
                        it.returnType == activityRecord
                }
            }.apply { isAccessible = true }
        // START_CANCELED is read by reflection and becomes the hooked method's return value
        // whenever a targeted handoff is rejected.
        val cancelled = ActivityManager::class.java.getDeclaredField("START_CANCELED")
            .apply { isAccessible = true }.getInt(null)
        // Only overloads that take an Intent and an IBinder and end with an int parameter are
        // hooked, because that trailing int is what gets rewritten.
        val methods = atmService.declaredMethods.filter {
            it.name == "startActivityAsCaller" && Intent::class.java in it.parameterTypes &&
                IBinder::class.java in it.parameterTypes && it.parameterTypes.lastOrNull() == Int::class.javaPrimitiveType
        }
        check(methods.isNotEmpty()) { "No compatible system resolver handoff" }
        methods.forEach { method ->
            val intentIndex = method.parameterTypes.indexOf(Intent::class.java)
            val callerIndex = method.parameterTypes.indexOf(IBinder::class.java)
            method.isAccessible = true
            module.hook(method).intercept { chain ->
                val intent = chain.args[intentIndex] as? Intent ?: return@intercept chain.proceed()
                if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
                    return@intercept chain.proceed()
                }
                // targeted starts true if the incoming intent carries the task-id extra. It also
                // becomes true once the resolver's source intent does, and it decides between
                // cancelling and passing through when no user is authorized.
                var targeted = intent.hasExtra("io.github.caldalin.nextep.extra.CONTENT_SHARE_TASK_ID")
                // Resolves the user the drop authorized from the calling resolver record
                val result = runCatching {
                    // If any of these lookups returns null, the result is null without an
                    // exception, so an unmarked launch proceeds unchanged.
                    val manager = chain.thisObject ?: return@runCatching null
                    val lock = member(manager, "mGlobalLock") ?: return@runCatching null
                    synchronized(lock) {
                        val caller = chain.args[callerIndex] as? IBinder ?: return@runCatching null
                        // The lookup method is static, so the receiver is null.
                        val record = forToken.invoke(null, caller) ?: return@runCatching null
                        val sourceIntent = member(record, "intent") as? Intent ?: return@runCatching null
                        if (!sourceIntent.hasExtra("io.github.caldalin.nextep.extra.CONTENT_SHARE_TASK_ID")) {
                            return@runCatching null
                        }
                        targeted = true
                        // An exception thrown here or at the checkNotNull below becomes a failed
                        // result, and targeted is already true, so the launch is cancelled and the
                        // exception is logged.
                        checkNotNull(SystemServerWorkspaceBridge.observedActiveGeometry()) { "Workspace left" }
                        val task = call(record, "getTask")
                        val app = member(record, "app")
                        // A missing task or user becomes -1. callerMatchesResolver is true only
                        // when the record's app uid equals the binder calling uid, so a null app
                        // gives false.
                        val origin = TargetedShareResolverPolicy.Origin(
                            taskId = task?.let { member(it, "mTaskId") as? Int } ?: -1,
                            userId = (member(record, "mUserId") ?: member(record, "userId")) as? Int
                                ?: -1,
                            packageName = member(record, "packageName") as? String,
                            launchedFromSystemUi =
                                member(record, "launchedFromPackage") == "com.android.systemui",
                            callerMatchesResolver = app?.let { member(it, "mUid") == Binder.getCallingUid() } == true,
                        )
                        // A null return counts as a rejection. A non-null return is the user that
                        // replaces the trailing int argument.
                        val authorized = TargetedShareResolverPolicy.authorizeHandoff(
                            marked = sourceIntent.getBooleanExtra(
                                "io.github.caldalin.nextep.extra.BYPASS_MULTI_APP_CHOOSER",
                                false,
                            ),
                            action = sourceIntent.action,
                            taskId = sourceIntent.getIntExtra(
                                "io.github.caldalin.nextep.extra.CONTENT_SHARE_TASK_ID",
                                -1,
                            ),
                            userId = sourceIntent.getIntExtra(
                                "io.github.caldalin.nextep.extra.TARGET_USER_ID",
                                -1,
                            ),
                            packageName = sourceIntent.`package`,
                            resolvedPackage = intent.component?.packageName ?: intent.`package`,
                            origin = origin,
                        )
                        checkNotNull(authorized) { "Share resolver identity no longer matches the drop" }
                        ContentShareLaunchPolicy.renewResolverHandoff(origin.taskId, authorized)
                        authorized
                    }
                }
                val targetUser = result.getOrNull()
                // For example, if the incoming intent has the task-id extra but mGlobalLock cannot
                // be read, the result is null while targeted is true, so the launch returns
                // START_CANCELED.
                if (targetUser == null && targeted) {
                    NeXtepLog.warn(
                        "content_drag",
                        "Rejected mismatched share resolver handoff",
                        result.exceptionOrNull(),
                    )
                    return@intercept cancelled
                }
                if (targetUser == null) return@intercept chain.proceed()
                // The trailing int argument is the user the launch runs as
                val args = chain.args.toTypedArray()
                val requestedUser = args.last()
                args[args.lastIndex] = targetUser
                NeXtepLog.info(
                    "content_drag",
                    "Share resolver handoff user=$targetUser requestedUser=$requestedUser",
                )
                chain.proceed(args)
            }
        }
        NeXtepLog.info("content_drag", "System resolver user routing installed")
    }

    /**
     * Returns the value of the first field with this name found from the runtime class upward. It
     * returns null when no class declares one. Lookups are not cached.
     */
    private fun member(target: Any, name: String): Any? =
        generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }
            .firstOrNull()?.apply { isAccessible = true }?.get(target)

    /**
     * Only a zero-argument method is found. It is invoked on target, and null is returned if no
     * class in the chain declares it.
     */
    private fun call(target: Any, name: String): Any? =
        generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredMethod(name) }.getOrNull() }
            .firstOrNull()?.apply { isAccessible = true }?.invoke(target)
}

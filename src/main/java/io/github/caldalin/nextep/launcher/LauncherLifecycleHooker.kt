/*
 * Hooks a launcher activity lifecycle method so that, after the original call returns, the
 * activity gets an onConfigurationChanged hook, is reported to LauncherRuntime as resumed, and
 * registers recent-task locks when that helper is given. Each step runs under its own HookGuard
 * label.
 */
package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.content.res.Configuration
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.xposed.HookGuard
import java.lang.reflect.Method

internal class LauncherLifecycleHooker(
    private val module: XposedModule,
    private val recentTaskLocks: ColorOsRecentTaskLocks? = null,
) : XposedInterface.Hooker {
    // Methods whose configuration hook is already installed
    private val configurationMethods = mutableSetOf<Method>()

    override fun intercept(chain: XposedInterface.Chain): Any? {
        val activity = chain.thisObject as? Activity
        // Proceeds first, so the later steps act on the activity after its original method
        // finishes, and the original result is returned unchanged.
        val result = chain.proceed()
        activity?.let {
            HookGuard.run("launcher_configuration_install") { installConfigurationHook(it) }
            HookGuard.run("launcher_lifecycle") { LauncherRuntime.onHomeResumed(it) }
            HookGuard.run("recent_task_lock") { recentTaskLocks?.register(it.applicationContext) }
        }
        return result
    }

    private fun installConfigurationHook(activity: Activity) {
        if (!LauncherPackageResolver.isWorkspaceSurface(activity)) return
        val method = activity.javaClass.getMethod(
            "onConfigurationChanged",
            Configuration::class.java,
        )
        // Method equality uses declaring class, name and parameters, so activity classes
        // inheriting one onConfigurationChanged share an entry and it is hooked once.
        if (method in configurationMethods) return
        method.isAccessible = true
        module.hook(method).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                (chain.thisObject as? Activity)?.let { current ->
                    HookGuard.run("launcher_configuration") {
                        // Runs before proceed, so transforms are prepared before the activity
                        // handles the new configuration.
                        LauncherTransformController.prepareForConfigurationChange(current)
                    }
                }
                return chain.proceed()
            }
        })
        // Recorded only after hook installation returns, so a failed installation is retried on
        // the next call.
        configurationMethods.add(method)
    }
}

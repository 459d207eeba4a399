/*
 * Installs the module's hooks in the processes the Xposed host reports: onSystemServerStarting
 * hooks system_server classes, and onPackageLoaded chooses a hook set by package name for
 * SystemUI, one video app and two launcher packages. Each install runs in its own HookGuard.run
 * block under a label. Each hook receives the module as its XposedInterface and the process's
 * class loader, through which the hooked framework and app classes are loaded. Most hooks are
 * installed by the feature objects themselves; the layer, application-start and resume hooks are
 * wired here directly.
 */
package io.github.caldalin.nextep

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.view.SurfaceControl
import android.view.View
import io.github.caldalin.nextep.bilibili.BilibiliVideoWindowHook
import io.github.caldalin.nextep.framework.TaskSurfaceCompat
import io.github.caldalin.nextep.launcher.ColorOsHomeReturnTargetHook
import io.github.caldalin.nextep.launcher.ColorOsRecentTaskLocks
import io.github.caldalin.nextep.launcher.ColorOsRecentsCardHook
import io.github.caldalin.nextep.launcher.ColorOsRecentsTouchHook
import io.github.caldalin.nextep.launcher.LauncherAnimationPolicy
import io.github.caldalin.nextep.launcher.LauncherLifecycleHooker
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.systemserver.ContentShareLaunchPolicy
import io.github.caldalin.nextep.systemserver.ControlAreaVideoInputHook
import io.github.caldalin.nextep.systemserver.ControlAreaVideoMediaSessions
import io.github.caldalin.nextep.systemserver.NativeFloatingWindowLayerHooker
import io.github.caldalin.nextep.systemserver.FourFingerGestureHook
import io.github.caldalin.nextep.systemserver.SystemDragShareHook
import io.github.caldalin.nextep.systemserver.WorkspacePanelRotationHook
import io.github.caldalin.nextep.systemserver.WorkspaceSlotNativeLayoutHook
import io.github.caldalin.nextep.systemui.SystemUiRuntime
import io.github.caldalin.nextep.systemui.WorkspacePipMotionHook
import io.github.caldalin.nextep.systemui.WorkspaceRecentsTransitionHook
import io.github.caldalin.nextep.xposed.HookGuard
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

/** The module entry that the host names in META-INF/xposed/java_init.list; it hooks each process. */
class NeXtepModule : XposedModule() {
    override fun onSystemServerStarting(param: XposedModuleInterface.SystemServerStartingParam) {
        // The server's class loader, not the module's, is the one that reaches com.android.server
        // classes.
        val loader = param.classLoader
        NeXtepLog.info("module", "Installing system_server hooks")
        HookGuard.run("workspace_slot_native_layout") { WorkspaceSlotNativeLayoutHook.install(this, loader) }
        HookGuard.run("workspace_panel_rotation") { WorkspacePanelRotationHook.install(this, loader) }
        HookGuard.run("content_share_launch") { ContentShareLaunchPolicy.install(this, loader) }
        HookGuard.run("system_drag_share") { SystemDragShareHook.install(this, loader) }
        HookGuard.run("control_video_sessions") { ControlAreaVideoMediaSessions.install(this, loader) }
        HookGuard.run("four_finger_gesture") { FourFingerGestureHook.install(this, loader) }
        HookGuard.run("control_video_input") { ControlAreaVideoInputHook.install(this, loader) }
        // DisplayContent.assignChildLayers is matched by its exact SurfaceControl.Transaction
        // parameter; when no such method exists, getDeclaredMethod throws NoSuchMethodException
        // inside this guard and no layer hook is set.
        HookGuard.run("control_video_layers") {
            val assign = loader.loadClass("com.android.server.wm.DisplayContent")
                .getDeclaredMethod("assignChildLayers", SurfaceControl.Transaction::class.java)
            hook(assign).intercept(NativeFloatingWindowLayerHooker())
        }
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        NeXtepLog.info("module", "Installing hooks for ${param.packageName}")
        // Packages not named here get no hooks; both launcher package names share one install
        // path.
        when (param.packageName) {
            "com.android.systemui" -> installSystemUi(param.classLoader)
            "tv.danmaku.bili" -> HookGuard.run("bilibili_video") { BilibiliVideoWindowHook.install(this) }
            "com.android.launcher", "com.oplus.launcher" -> installLauncher(param.classLoader)
        }
    }

    private fun installSystemUi(loader: ClassLoader) {
        HookGuard.run("task_surface") { TaskSurfaceCompat.install(this, loader) }
        HookGuard.run("systemui_runtime") {
            // Hooking Instrumentation.callApplicationOnCreate yields the SystemUI Application once
            // its onCreate has run: proceed() goes first, then also() starts SystemUiRuntime and
            // passes the original result on unchanged. The inner HookGuard.run guards that later
            // start, which happens outside the outer install block.
            val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
            hook(onCreate).intercept { chain ->
                chain.proceed().also {
                    (chain.getArg<Any?>(0) as? Application)?.let { HookGuard.run("systemui_runtime") { SystemUiRuntime.start(it) } }
                }
            }
        }
        HookGuard.run("workspace_pip_motion") { WorkspacePipMotionHook.install(this, loader) }
        HookGuard.run("workspace_recents_handoff") { WorkspaceRecentsTransitionHook.install(this, loader) }
    }

    private fun installLauncher(loader: ClassLoader) {
        // Built before the lifecycle hook, which receives it; if construction or installObserver
        // fails inside the guard, the assignment never happens, recentTaskLocks stays null and the
        // lifecycle hooker is given null.
        var recentTaskLocks: ColorOsRecentTaskLocks? = null
        HookGuard.run("recent_task_lock") {
            recentTaskLocks = ColorOsRecentTaskLocks(loader).also { it.installObserver(this) }
        }
        HookGuard.run("launcher_lifecycle") {
            // performResume is looked up on Activity by these exact parameter types, boolean and
            // String.
            val resume = Activity::class.java.getDeclaredMethod(
                "performResume",
                Boolean::class.javaPrimitiveType,
                String::class.java,
            )
            hook(resume).intercept(LauncherLifecycleHooker(this, recentTaskLocks))
        }
        HookGuard.run("launcher_recents_touch") { ColorOsRecentsTouchHook.install(this, loader) }
        HookGuard.run("launcher_recents_card") { ColorOsRecentsCardHook.install(this, loader) }
        HookGuard.run("launcher_home_return") {
            // The icon anchor resolver is built from View and a class lookup through the
            // launcher's loader, then handed to the home-return hook.
            val anchor = LauncherAnimationPolicy.iconAnchorResolver(View::class.java, loader::loadClass)
            ColorOsHomeReturnTargetHook.install(this, loader, anchor)
        }
    }
}

/*
 * Hooks the window manager's asynchronous rotation controller so three SystemUI panel windows
 * rotate seamlessly. install resolves system_server classes and private fields by reflection, then
 * intercepts accept(WindowState). Before the original runs, a matching window gets its
 * forced-seamless flag set. Afterwards, the controller's transition mode and the window's queued
 * operation action are logged. Any reflection failure is reported once, and the original call
 * still proceeds.
 */
package io.github.caldalin.nextep.systemserver

import android.view.WindowManager
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import java.util.concurrent.atomic.AtomicBoolean

internal object WorkspacePanelRotationHook {
    /**
     * Titles must match exactly and are checked only with the SystemUI package name, so a window
     * with the same title from another package is left alone.
     */
    private val titles = setOf(
        "NeXtepTopBar",
        "NeXtepSidebar",
        "NeXtepContentPanel",
    )

    /**
     * Shared by every hook call; compareAndSet lets only the first failure be logged, even when
     * accept runs on several threads.
     */
    private val reportedFailure = AtomicBoolean(false)

    fun install(
        module: XposedModule,
        loader: ClassLoader,
    ) {
        // Resolved once at install; a missing class, field or method throws out of install before
        // any hook is placed.
        val windowState = loader.loadClass("com.android.server.wm.WindowState")
        val rotationController = loader.loadClass("com.android.server.wm.AsyncRotationController")
        val operation =
            loader.loadClass("com.android.server.wm.AsyncRotationController\$Operation")
        val attrs = windowState.getDeclaredField("mAttrs").apply { isAccessible = true }
        val forcedSeamless =
            windowState.getDeclaredField("mForceSeamlesslyRotate").apply { isAccessible = true }
        val token = windowState.getDeclaredField("mToken").apply { isAccessible = true }
        val targetWindowTokens = rotationController
            .getDeclaredField("mTargetWindowTokens")
            .apply { isAccessible = true }
        val transitionOperation = rotationController
            .getDeclaredField("mTransitionOp")
            .apply { isAccessible = true }
        val action =
            operation.getDeclaredField("mAction").apply { isAccessible = true }
        val accept =
            rotationController.getDeclaredMethod("accept", windowState)
                .apply { isAccessible = true }

        module.hook(accept).intercept { chain ->
            val window = chain.args.firstOrNull() ?: return@intercept chain.proceed()
            // Our own SystemUI panels are marked for seamless rotation before the controller sees them.
            val title = try {
                val params = attrs.get(window) as? WindowManager.LayoutParams
                val title = params?.title?.toString()
                if (params?.packageName == "com.android.systemui" && title in titles) {
                    forcedSeamless.setBoolean(window, true)
                    title
                } else {
                    null
                }
            } catch (failure: Throwable) {
                reportFailure(failure)
                null
            }
            // Runs after the flag is set so the original accept sees it, and runs even when
            // inspection failed, because title is then null.
            val result = chain.proceed()
            if (title != null) {
                try {
                    // Without a receiver, the original result is returned and nothing is logged.
                    val controller = chain.thisObject ?: return@intercept result
                    // The operation is looked up by the window's token; a missing entry logs
                    // action=null rather than failing.
                    val operationValue = (targetWindowTokens.get(controller) as? Map<*, *>)
                        ?.get(token.get(window))
                    NeXtepLog.info(
                        "workspace_panel_rotation",
                        "Native panel rotation title=$title " +
                            "mode=${transitionOperation.getInt(controller)} " +
                            "action=${operationValue?.let { action.getInt(it) }}",
                    )
                } catch (failure: Throwable) {
                    reportFailure(failure)
                }
            }
            result
        }
    }

    private fun reportFailure(failure: Throwable) {
        if (reportedFailure.compareAndSet(false, true)) {
            NeXtepLog.warn(
                "workspace_panel_rotation",
                "Panel seamless rotation unavailable; using native handling",
                failure,
            )
        }
    }
}

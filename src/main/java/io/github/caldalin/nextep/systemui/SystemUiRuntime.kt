package io.github.caldalin.nextep.systemui

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.MainTaskPresentationCoordinator
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceGeometry

/**
 * The module's state in SystemUI. It follows the workspace's active flag, and while the workspace
 * is active shows the foreground task in the content area and keeps it there as tasks change.
 */
internal object SystemUiRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var coordinator: MainTaskPresentationCoordinator? = null
    private val observer = RecentTasksObserver(::onTasksChanged) { _, _ -> }
    @Volatile private var active = false

    /** Runs once SystemUI's application exists; later calls do nothing. */
    fun start(context: Context) {
        if (this.context != null) return
        val application = context.applicationContext ?: context
        this.context = application
        coordinator = MainTaskPresentationCoordinator(application)
        SystemServerWorkspaceBridge.startGeometryObservation(application)
        // Posted so that the bridge's own observer has read the new state first.
        SystemServerWorkspaceBridge.observeWorkspaceActive(application, handler) { handler.post(::update) }
        update()
    }

    fun isWorkspaceActive(): Boolean = active

    /** The workspace geometry that card animations place tasks into, while it is active. */
    fun cardAnimationGeometry(): WorkspaceGeometry? = SystemServerWorkspaceBridge.observedActiveGeometry()

    fun onTasksChanged() {
        handler.post {
            val geometry = cardAnimationGeometry() ?: return@post
            if (!active) return@post
            coordinator?.reconcileForeground(geometry)?.onFailure {
                NeXtepLog.warn("systemui_runtime", "Unable to keep the main task in the workspace", it)
            }
        }
    }

    private fun update() {
        val context = context ?: return
        val nowActive = SystemServerWorkspaceBridge.isWorkspaceActive(context)
        if (nowActive == active) return
        active = nowActive
        val coordinator = coordinator ?: return
        val result = if (nowActive) {
            observer.start()
            cardAnimationGeometry()?.let { coordinator.presentForeground(it, animateFromFullscreen = true) }
        } else {
            observer.stop()
            coordinator.restoreForeground(animateToFullscreen = true)
        }
        result?.onFailure { NeXtepLog.warn("systemui_runtime", "Main task presentation failed", it) }
    }
}

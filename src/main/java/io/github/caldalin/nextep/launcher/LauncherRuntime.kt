package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.util.WeakHashMap

/** Keeps the home screen placed in the workspace content area while the workspace is active. */
internal object LauncherRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private val observed = WeakHashMap<Activity, ContentObserver>()

    fun onHomeResumed(activity: Activity) {
        if (!LauncherPackageResolver.isWorkspaceSurface(activity)) return
        val context = activity.applicationContext
        SystemServerWorkspaceBridge.startGeometryObservation(context)
        // Posted so that the bridge's own observer has read the new state first.
        observed.getOrPut(activity) {
            SystemServerWorkspaceBridge.observeWorkspaceActive(context, handler) {
                handler.post { if (!activity.isDestroyed) apply(activity) }
            }
        }
        apply(activity)
    }

    private fun apply(activity: Activity) =
        LauncherTransformController.apply(activity, SystemServerWorkspaceBridge.observedActiveGeometry())
}

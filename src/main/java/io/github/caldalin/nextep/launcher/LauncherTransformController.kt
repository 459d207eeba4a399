package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.view.View
import io.github.caldalin.nextep.workspace.SidebarSide
import io.github.caldalin.nextep.workspace.WorkspaceGeometry
import java.lang.ref.WeakReference

/**
 * Shows the home screen inside the workspace content area by scaling and moving the launcher's
 * root view, and tells the animation hooks which transform is in force.
 */
internal object LauncherTransformController {
    @Volatile private var root: WeakReference<View>? = null
    @Volatile private var transform: TouchCoordinateMapper.Transform? = null

    /** The transform that puts the available display area onto the content area. */
    fun transformFor(geometry: WorkspaceGeometry): TouchCoordinateMapper.Transform {
        val insets = geometry.navigationInsets
        val scale = geometry.contentScale
        val left = insets.left + if (geometry.sidebarSide == SidebarSide.LEFT) geometry.sidebarWidth else 0
        val top = insets.top + geometry.topHeight
        return TouchCoordinateMapper.Transform(scale, scale, left - insets.left * scale, top - insets.top * scale)
    }

    /** Applies [geometry] to the activity's root view, or restores the root when it is null. */
    fun apply(activity: Activity, geometry: WorkspaceGeometry?) {
        val view = activity.window?.decorView ?: return
        val next = geometry?.let(::transformFor)
        view.pivotX = 0f
        view.pivotY = 0f
        view.scaleX = next?.scaleX ?: 1f
        view.scaleY = next?.scaleY ?: 1f
        view.translationX = next?.translationX ?: 0f
        view.translationY = next?.translationY ?: 0f
        root = WeakReference(view)
        transform = next
    }

    /** Whether the workspace transform is in force, for [root] when one is given. */
    fun canUseWorkspaceAnimations(root: View? = null): Boolean {
        val current = this.root?.get() ?: return false
        return transform != null && (root == null || root === current)
    }

    fun currentAnimationTransform(): TouchCoordinateMapper.Transform? =
        transform?.takeIf { canUseWorkspaceAnimations() }

    /** The launcher lays out the new configuration untransformed; the transform follows after. */
    fun prepareForConfigurationChange(activity: Activity) {
        if (transform == null) return
        apply(activity, null)
        activity.window?.decorView?.post { LauncherRuntime.onHomeResumed(activity) }
    }
}

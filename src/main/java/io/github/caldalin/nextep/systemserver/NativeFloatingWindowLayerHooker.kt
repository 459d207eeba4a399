package io.github.caldalin.nextep.systemserver

import android.view.SurfaceControl
import io.github.caldalin.nextep.workspace.FloatingPipLayer
import io.github.libxposed.api.XposedInterface

/**
 * Runs after a display assigns its child layers, so the control-area video controller prepares
 * its embedding on the same transaction, and tells the controller where a floating PiP task sits
 * in the layer order that this pass assigned.
 */
class NativeFloatingWindowLayerHooker : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        val result = chain.proceed()
        val transaction = chain.args.firstOrNull() as? SurfaceControl.Transaction ?: return result
        chain.thisObject?.let { ControlAreaVideoController.prepare(it, transaction, this) }
        return result
    }

    /**
     * The pinned task's surface with the surface it was last layered relative to and that layer,
     * or null while it is layered among its siblings.
     */
    fun pinnedMotionLayer(container: Any): FloatingPipLayer? {
        val surface = ControlVideoReflect.call(container, "getSurfaceControl") as? SurfaceControl
        val anchor = ControlVideoReflect.field(container, "mLastRelativeToLayer") as? SurfaceControl
        val layer = ControlVideoReflect.field(container, "mLastLayer") as? Int ?: 0
        if (surface == null || anchor == null || !surface.isValid || !anchor.isValid || layer <= 0) return null
        return FloatingPipLayer(surface, anchor, layer)
    }
}

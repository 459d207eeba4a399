/*
 * Blocks a drag-share window only when the workspace is active, the policy is enabled, and the
 * window is on the default display and belongs to the portal package.
 */
package io.github.caldalin.nextep.systemserver

import android.view.Display

internal object SystemDragSharePolicy {
    const val PORTAL_PACKAGE = "com.oplus.contentportal"
    private val portalWindows = setOf(
        "ContentPortal-DragEventReceiver",
        "ContentPortalWindow",
    )

    /**
     * The title must be one of the two portal window names; a null package or title never matches.
     */
    fun shouldBlock(
        workspaceActive: Boolean,
        enabled: Boolean,
        displayId: Int,
        packageName: String?,
        title: String?,
    ): Boolean = workspaceActive &&
        enabled &&
        displayId == Display.DEFAULT_DISPLAY &&
        packageName == PORTAL_PACKAGE &&
        title in portalWindows
}

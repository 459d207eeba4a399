package io.github.caldalin.nextep.systemui

/**
 * Workspace content that is told the rotation applied by [WorkspacePanelHost]
 * during layout.
 */
internal fun interface WorkspacePanelRotationContent {
    /**
     * Called on every layout pass, even when the rotation is unchanged.
     */
    fun onPanelRotationChanged(rotationDegrees: Float)
}

/*
 * WorkspacePanelHost calls request from its setters, measure from onMeasure, and canDraw before
 * each draw. A request therefore stays pending until a measure pass with matching bounds applies
 * it.
 */
package io.github.caldalin.nextep.systemui

/**
 * Holds a requested frame that is applied once measure sees matching bounds.
 * Drawing is allowed only while the applied frame equals the requested one.
 */
internal class WorkspacePanelProjection {
    @Volatile private var requested: Frame? = null
    @Volatile private var applied: Frame? = null

    fun request(width: Int, height: Int, rotation: Float): Boolean {
        val target = Frame(width, height, rotation)
        val changed = requested != target
        if (changed) requested = target
        // Returns false only when the same frame is already requested and applied, so no relayout
        // is needed.
        return changed || applied != target
    }

    fun measure(parentWidth: Int, parentHeight: Int): Frame {
        // A request whose size differs from the parent is ignored, and the previous applied frame
        // is kept.
        requested?.takeIf { it.width == parentWidth && it.height == parentHeight }?.let { applied = it }
        // On the first measure with no usable request, an unrotated frame of the parent size is
        // adopted.
        return applied ?: Frame(parentWidth, parentHeight, 0f).also { applied = it }
    }

    fun canDraw(parentWidth: Int, parentHeight: Int): Boolean {
        val value = applied ?: return false
        return value == requested && value.width == parentWidth && value.height == parentHeight
    }

    data class Frame(
        val width: Int,
        val height: Int,
        val rotation: Float,
    ) {
        /**
         * Any non-zero rotation swaps the dimensions.
         */
        val logicalWidth: Int get() = if (rotation == 0f) width else height
        val logicalHeight: Int get() = if (rotation == 0f) height else width
    }
}

package io.github.caldalin.nextep.workspace

/**
 * Where a native video window's own close button sits, in pixels of that window's root view of
 * rootWidth by rootHeight; it travels between processes as an int array of the six values.
 */
data class ControlAreaVideoButtonBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val rootWidth: Int,
    val rootHeight: Int,
) {
    fun encode(): IntArray = intArrayOf(left, top, width, height, rootWidth, rootHeight)

    companion object {
        /** Null unless the array holds six values with a positive size and root size. */
        fun decode(values: IntArray?): ControlAreaVideoButtonBounds? {
            if (values == null || values.size != 6) return null
            val bounds = ControlAreaVideoButtonBounds(values[0], values[1], values[2], values[3], values[4], values[5])
            return bounds.takeIf { it.width > 0 && it.height > 0 && it.rootWidth > 0 && it.rootHeight > 0 }
        }
    }
}

/*
 * Turns a panel's size, rotation and clip into a viewport in the video's orientation, and centres
 * a source frame in a target size. The two functions share no state.
 */
package io.github.caldalin.nextep.workspace

internal object ControlAreaVideoGeometry {
    data class Viewport(
        val width: Int,
        val height: Int,
        val inverseScaleX: Float,
        val inverseScaleY: Float,
        val clip: Clip,
    )

    data class Clip(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        /**
         * Empty when either side has no extent. After clamping in viewport, right is never below
         * left, so only equal edges can make it empty.
         */
        val isEmpty: Boolean get() = left >= right || top >= bottom
    }

    data class Placement(
        val scale: Float,
        val left: Float,
        val top: Float,
    )

    fun viewport(width: Int, height: Int, panelRotation: Float, clip: Clip): Viewport {
        require(width > 0 && height > 0)
        require(panelRotation == 0f || panelRotation == -90f || panelRotation == 90f)
        val clipLeft = clip.left.coerceIn(0, width)
        val clipTop = clip.top.coerceIn(0, height)
        /**
         * Right and bottom are clamped to at least left and top, so the clip is never inverted.
         */
        val clipRight = clip.right.coerceIn(clipLeft, width)
        val clipBottom = clip.bottom.coerceIn(clipTop, height)
        if (panelRotation == 0f) {
            return Viewport(width, height, 1f, 1f, Clip(clipLeft, clipTop, clipRight, clipBottom))
        }

        // Map the clip into the coordinate space of the rotated video.
        val videoRotatedClip = if (panelRotation > 0f) {
            // For a 100x50 panel at 90 degrees, clip (10,5,90,45) becomes (5,10,45,90) in the
            // rotated 50x100 space.
            Clip(
                left = height - clipBottom,
                top = clipLeft,
                right = height - clipTop,
                bottom = clipRight,
            )
        } else {
            Clip(
                left = clipTop,
                top = width - clipRight,
                right = clipBottom,
                bottom = width - clipLeft,
            )
        }
        /**
         * Width and height swap, so a 100x50 panel gets inverse scales 2 and 0.5.
         */
        return Viewport(
            width = height,
            height = width,
            inverseScaleX = width.toFloat() / height,
            inverseScaleY = height.toFloat() / width,
            clip = videoRotatedClip,
        )
    }

    fun place(
        sourceWidth: Int,
        sourceHeight: Int,
        width: Int,
        height: Int,
        fill: Boolean,
    ): Placement {
        require(sourceWidth > 0 && sourceHeight > 0 && width > 0 && height > 0)
        val horizontal = width.toFloat() / sourceWidth
        val vertical = height.toFloat() / sourceHeight
        // Fill uses the larger ratio and may overflow; fit uses the smaller. For example, 200x100
        // fitted into 100x100 gives scale 0.5, left 0 and top 25.
        val scale = if (fill) maxOf(horizontal, vertical) else minOf(horizontal, vertical)
        return Placement(
            scale = scale,
            left = (width - sourceWidth * scale) / 2f,
            top = (height - sourceHeight * scale) / 2f,
        )
    }
}

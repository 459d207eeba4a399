/*
 * Decides whether a video should be enlarged to fit a panel and to what size, capped at a
 * 1920-pixel longest edge. It also checks, within a small tolerance, whether a reported size
 * already matches the computed one.
 */
package io.github.caldalin.nextep.workspace

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object BilibiliVideoResize {
    const val PACKAGE = "tv.danmaku.bili"
    const val CONNECT = "io.github.caldalin.nextep.action.BILIBILI_VIDEO_RESIZE"
    const val WINDOW = "window"
    const val CHANNEL = "channel"
    const val FIT = 2
    const val FILL = 3
    const val READY = 1
    const val RELEASE = 4

    /**
     * Returns null when any edge is 1 pixel or less, or when the capped scale is under 1.05;
     * otherwise it scales both edges by that scale. Example: a 1280x720 video whose placement
     * scale is 2 is capped at 1920/1280 = 1.5, giving 1920x1080.
     */
    fun target(video: Size, panel: Size, fill: Boolean): Size? {
        if (
            video.width <= 1 || video.height <= 1 ||
            panel.width <= 1 || panel.height <= 1
        ) return null

        val geometry = ControlAreaVideoGeometry.place(
            video.width,
            video.height,
            panel.width,
            panel.height,
            fill,
        )
        val bounded = minOf(
            geometry.scale,
            MAX_EDGE.toFloat() / maxOf(video.width, video.height),
        )
        // Upscales below 5% are not worth a resize.
        if (bounded < 1.05f) return null
        return Size(
            (video.width * bounded).roundToInt(),
            (video.height * bounded).roundToInt(),
        )
    }

    data class Size(
        val width: Int,
        val height: Int,
    ) {
        /**
         * Each edge may differ by 3 pixels or one fortieth of the target edge, whichever is
         * larger; for a width of 1920 that is 48 pixels, and for a width of 100 it is 3.
         */
        fun matches(actualWidth: Int, actualHeight: Int): Boolean =
            abs(actualWidth - width) <= max(3, width / 40) &&
                abs(actualHeight - height) <= max(3, height / 40)
    }

    private const val MAX_EDGE = 1920
}

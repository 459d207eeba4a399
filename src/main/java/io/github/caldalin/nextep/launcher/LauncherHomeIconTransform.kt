/*
 * Maps between launcher and display coordinates with one scale and one offset per axis; toDisplay
 * computes value*scale+offset, and toLauncher inverts that.
 */
package io.github.caldalin.nextep.launcher

class LauncherHomeIconTransform(
    private val scaleX: Float,
    private val scaleY: Float,
    private val offsetX: Float,
    private val offsetY: Float,
) {
    /**
     * Positive finite scales keep the inverse division defined.
     */
    val isValid: Boolean
        get() = scaleX.isFinite() && scaleY.isFinite() && scaleX > 0f && scaleY > 0f &&
            offsetX.isFinite() && offsetY.isFinite()

    fun toDisplayX(x: Float): Float = x * scaleX + offsetX

    fun toDisplayY(y: Float): Float = y * scaleY + offsetY

    fun toLauncherX(x: Float): Float = (x - offsetX) / scaleX

    fun toLauncherY(y: Float): Float = (y - offsetY) / scaleY
}

package io.github.caldalin.nextep.launcher

/** Maps launcher coordinates onto the display while the launcher is shown in the workspace. */
internal object TouchCoordinateMapper {
    /** A point maps to (x * scaleX + translationX, y * scaleY + translationY). */
    data class Transform(
        val scaleX: Float,
        val scaleY: Float,
        val translationX: Float,
        val translationY: Float,
    )
}

/*
 * Builds a gear outline in a 24-unit box: one tooth path is stamped six times around the center
 * and a circle of radius 3.32 is added in the middle.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path

internal class WorkspaceSettingsButton(
    context: Context
) : WorkspaceIconButton(context, 1.75f) {
    init {
        val gear = Path()
        gear.moveTo(8.125f, 5.288f)
        gear.quadTo(8.68f, 4.97f, 9.29f, 4.74f)
        gear.quadTo(9.67f, 4.59f, 9.76f, 4.24f)
        gear.lineTo(10.1f, 3.05f)
        gear.cubicTo(10.23f, 2.52f, 10.71f, 2.14f, 11.26f, 2.14f)
        gear.lineTo(12.74f, 2.14f)
        gear.cubicTo(13.29f, 2.14f, 13.77f, 2.52f, 13.9f, 3.05f)
        gear.lineTo(14.24f, 4.24f)
        gear.quadTo(14.33f, 4.59f, 14.71f, 4.74f)
        gear.quadTo(15.32f, 4.97f, 15.875f, 5.288f)

        // One tooth, repeated six times around the center.
        val arrangement = Matrix()
        repeat(6) { index ->
            arrangement.setRotate(index * 60f, 12f, 12f)
            outline.addPath(gear, arrangement)
        }
        outline.addCircle(12f, 12f, 3.32f, Path.Direction.CW)
    }
}

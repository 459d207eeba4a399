/*
 * Exit icon button that builds its shape into the inherited outline path at construction, with
 * stroke scale 1.85.
 */
package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context

// Exit glyph: a rounded panel open at its top-right corner, with an arrow pointing out of it.
@SuppressLint("ViewConstructor")
class WorkspaceExitButton(context: Context) : WorkspaceIconButton(context, stroke = 1.85f) {
    init {
        outline.apply {
            moveTo(9.15f, 6.85f)
            lineTo(6.15f, 6.85f)
            // The oval spans 6.3 units, so the turn has radius 3.15.
            arcTo(3f, 6.85f, 9.3f, 13.15f, -90f, -90f, false)
            lineTo(3f, 17.85f)
            arcTo(3f, 14.7f, 9.3f, 21f, 180f, -90f, false)
            lineTo(14f, 21f)
            arcTo(10.85f, 14.7f, 17.15f, 21f, 90f, -90f, false)
            lineTo(17.15f, 14.85f)
            // A separate subpath, so the diagonal does not connect to the panel.
            moveTo(9.4f, 14.6f)
            lineTo(20.65f, 3.35f)
            moveTo(13.85f, 3f)
            lineTo(20.15f, 3f)
            // Rounds the arrowhead's corner.
            quadTo(21f, 3f, 21f, 3.85f)
            lineTo(21f, 10.15f)
        }
    }
}

/*
 * Decides whether a window transition is only a rotation of the default display and, if so,
 * returns the rotation it ends at. Callers sort each change into a Kind and pass the list with the
 * transition type to targetRotation, using isMainContent to help with that sorting. Nothing is
 * stored between calls.
 */
package io.github.caldalin.nextep.systemui

import android.view.Display
import android.view.WindowManager

object WorkspaceDisplayRotationPolicy {
    /**
     * Accepted values both for the transition type and for the modes of MAIN_CONTENT,
     * DISPLAY_DECOR and WALLPAPER changes.
     */
    private val rotationModes = setOf(1, 2, 3, 4, 6)

    enum class Kind { MAIN, MAIN_CONTENT, HOME, DISPLAY, DISPLAY_CONTAINER, DISPLAY_DECOR, WALLPAPER, OTHER }

    data class Change(
        val kind: Kind,
        val mode: Int,
        val displayId: Int,
        val startRotation: Int,
        val endRotation: Int,
        val samePhysicalSize: Boolean = true
    ) {
        val rotates: Boolean get() = startRotation != endRotation
    }

    /**
     * The visited set ends the walk on a cycle, so with parents a→b and b→a the loop stops after
     * checking b.
     */
    fun <T : Any> isMainContent(container: T, parents: Map<T, T>, ownsMainContainer: (T) -> Boolean): Boolean {
        val visited = mutableSetOf(container)
        // Walk up the ancestors only; the container itself is not checked.
        var current = parents[container]
        while (current != null && visited.add(current)) {
            if (ownsMainContainer(current)) return true
            current = parents[current]
        }
        return false
    }

    fun targetRotation(type: Int, changes: List<Change>): Int? {
        if (type !in rotationModes || changes.isEmpty()) return null
        // At least one MAIN or MAIN_CONTENT change must take part.
        val hasMain = changes.any {
            it.kind == Kind.MAIN || it.kind == Kind.MAIN_CONTENT
        }
        if (!hasMain) return null

        // Exactly one rotating display change is expected.
        val display = changes.singleOrNull { it.kind == Kind.DISPLAY && it.rotates } ?: return null
        // The display must be a TRANSIT_CHANGE between rotations 0..3 and keep its physical size.
        if (display.mode != WindowManager.TRANSIT_CHANGE ||
            display.startRotation !in 0..3 ||
            display.endRotation !in 0..3 ||
            !display.samePhysicalSize
        ) return null

        // Every change has to stay on the default display and agree with the display rotation.
        val consistent = changes.all { change ->
            change.kind != Kind.OTHER &&
                    change.displayId == Display.DEFAULT_DISPLAY &&
                    when (change.kind) {
                        // These kinds may report rotation -1. Every other kind must be a
                        // TRANSIT_CHANGE and, if it rotates, must end where the display ends: with
                        // the display going 0→1, a HOME change 0→1 passes, but 0→2 fails.
                        Kind.MAIN_CONTENT, Kind.DISPLAY_DECOR, Kind.WALLPAPER ->
                            change.mode in rotationModes &&
                                    change.startRotation in -1..3 &&
                                    change.endRotation in -1..3

                        else -> change.mode == WindowManager.TRANSIT_CHANGE &&
                                (!change.rotates ||
                                        change.startRotation in 0..3 && change.endRotation == display.endRotation)
                    }
        }

        return if (consistent) display.endRotation else null
    }
}

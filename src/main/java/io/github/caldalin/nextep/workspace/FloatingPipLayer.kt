/*
 * Bundles two SurfaceControl handles and an integer offset into one value.
 */
package io.github.caldalin.nextep.workspace

import android.view.SurfaceControl

data class FloatingPipLayer(
    val surface: SurfaceControl,
    val anchor: SurfaceControl,
    val offset: Int
)

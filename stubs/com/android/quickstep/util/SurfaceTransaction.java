/*
 * Stand-in for the launcher's surface transaction builder, which these machines lack: the
 * properties that one animation frame sets on a target's surface.
 */
package com.android.quickstep.util;

import android.graphics.Matrix;
import android.view.SurfaceControl;

public class SurfaceTransaction {
    public static class SurfaceProperties {
        private final SurfaceControl mSurface;
        private final Matrix mMatrix = new Matrix();

        public SurfaceProperties(SurfaceControl surface) {
            mSurface = surface;
        }

        public SurfaceProperties setMatrix(Matrix matrix) {
            mMatrix.set(matrix);
            return this;
        }
    }
}

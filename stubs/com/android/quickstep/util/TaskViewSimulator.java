/*
 * Stand-in for the launcher's recents task simulator, which these machines lack: it places a
 * target's surface for the current frame of a recents animation.
 */
package com.android.quickstep.util;

import android.graphics.Matrix;
import com.android.systemui.shared.system.RemoteAnimationTargetCompat;

public class TaskViewSimulator {
    private final Matrix mMatrix = new Matrix();

    public void onBuildTargetParams(SurfaceTransaction.SurfaceProperties builder, RemoteAnimationTargetCompat app, TransformParams params) {
        builder.setMatrix(mMatrix);
    }
}

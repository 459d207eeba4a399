/*
 * Stand-in for SystemUI's PiP surface helper, which android-all lacks: it writes a PiP leash's
 * bounds and corner radius into a transaction on each frame of a PiP animation. The module hooks
 * both calls to keep a floating PiP in its layer.
 */
package com.android.wm.shell.pip;

import android.graphics.Rect;
import android.view.SurfaceControl;

public class PipSurfaceTransactionHelper {
    public PipSurfaceTransactionHelper setPipTransformations(SurfaceControl leash, SurfaceControl.Transaction tx, Rect bounds) {
        tx.setPosition(leash, bounds.left, bounds.top).setWindowCrop(leash, bounds.width(), bounds.height());
        return this;
    }

    public PipSurfaceTransactionHelper round(SurfaceControl.Transaction tx, SurfaceControl leash, float radius) {
        tx.setCornerRadius(leash, radius);
        return this;
    }
}

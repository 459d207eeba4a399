/*
 * Stand-in for the launcher's obfuscated window animation handle, which these machines lack. A new
 * animation may start from where an earlier one left a window's bounds.
 */
package com.android.quickstep.util.animation;

import android.graphics.RectF;

public class a {
    public final RectF start = new RectF();

    public void connectFromPriorAnimIfNeeded(a prior, RectF bounds) {
        start.set(prior != null ? prior.start : bounds);
    }

    /** The call with default arguments: bit 1 of mask leaves out the prior animation. */
    public static void connectFromPriorAnimIfNeeded$default(a self, a prior, RectF bounds, int mask, Object marker) {
        self.connectFromPriorAnimIfNeeded((mask & 1) != 0 ? null : prior, bounds);
    }
}

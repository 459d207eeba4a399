/*
 * Stand-in for the launcher's floating icon view, which these machines lack: it measures where an
 * icon lies in the drag layer, which an app-close animation flies to.
 */
package com.android.launcher3.views;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.android.launcher3.Launcher;

public class FloatingIconView {
    public static void getLocationBoundsForView(Launcher launcher, View v, boolean isOpening, RectF outRect, Rect outViewBounds) {
        outViewBounds.set(0, 0, v.getWidth(), v.getHeight());
        View parent = v;
        while (parent != null && !(parent instanceof BaseDragLayer)) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        Rect bounds = new Rect();
        if (parent != null) ((BaseDragLayer) parent).getDescendantRectRelativeToSelf(v, bounds, false);
        outRect.set(bounds);
    }
}

/*
 * Stand-in for the launcher's drag layer, which these machines lack: the root of the launcher's
 * content. It lets its touch controllers intercept touches and measures descendants in its own
 * coordinates; the module hooks these methods to hit recents cards where the scaled launcher shows
 * them and to map icon targets to the display.
 */
package com.android.launcher3.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import com.android.launcher3.util.TouchController;
import java.util.ArrayList;
import java.util.List;

public class BaseDragLayer extends FrameLayout {
    public final List<TouchController> mControllers = new ArrayList<>();

    public BaseDragLayer(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        for (TouchController controller : mControllers) {
            if (controller.onControllerInterceptTouchEvent(ev)) return true;
        }
        return false;
    }

    /** Fills r with the descendant's bounds in this layer's coordinates and returns its scale. */
    public float getDescendantRectRelativeToSelf(View descendant, Rect r, boolean includeRootScroll) {
        r.set(0, 0, descendant.getWidth(), descendant.getHeight());
        offsetDescendantRectToMyCoords(descendant, r);
        return 1f;
    }

    public boolean isEventOverView(View view, MotionEvent ev) {
        Rect hit = new Rect();
        getDescendantRectRelativeToSelf(view, hit, false);
        return hit.contains((int) ev.getX(), (int) ev.getY());
    }
}

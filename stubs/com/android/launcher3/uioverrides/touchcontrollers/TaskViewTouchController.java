/*
 * Stand-in for the launcher's recents swipe controller, which these machines lack. On a down it
 * takes the first task card whose hit rect, measured by the drag layer, holds the touch.
 */
package com.android.launcher3.uioverrides.touchcontrollers;

import android.graphics.Rect;
import android.view.MotionEvent;
import com.android.launcher3.util.TouchController;
import com.android.launcher3.views.BaseDragLayer;
import com.android.quickstep.views.TaskView;

public class TaskViewTouchController implements TouchController {
    private final BaseDragLayer mDragLayer;
    private final TaskView[] mTaskViews;
    private final Rect mTaskViewHitRect = new Rect();
    private TaskView mTaskBeingDragged;

    public TaskViewTouchController(BaseDragLayer dragLayer, TaskView... taskViews) {
        mDragLayer = dragLayer;
        mTaskViews = taskViews;
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) return mTaskBeingDragged != null;
        mTaskBeingDragged = null;
        for (TaskView view : mTaskViews) {
            mDragLayer.getDescendantRectRelativeToSelf(view, mTaskViewHitRect, false);
            if (mTaskViewHitRect.contains((int) ev.getX(), (int) ev.getY())) {
                mTaskBeingDragged = view;
                return true;
            }
        }
        return false;
    }
}

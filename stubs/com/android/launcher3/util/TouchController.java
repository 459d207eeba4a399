/*
 * Stand-in for the launcher's touch controller type, which these machines lack: the drag layer
 * asks each controller whether it takes a touch stream.
 */
package com.android.launcher3.util;

import android.view.MotionEvent;

public interface TouchController {
    boolean onControllerInterceptTouchEvent(MotionEvent ev);
}

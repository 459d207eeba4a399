/*
 * Stand-in for the vendor launcher's swipe-home gesture callback, which these machines lack. The
 * module finds its start method by shape: it sets up the spring from the window toward the home
 * target and tells whether the spring runs.
 */
package com.oplus.quickstep.gesture;

import android.graphics.Matrix;
import android.graphics.RectF;
import com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner;
import com.android.quickstep.util.TaskViewSimulator;
import com.android.quickstep.util.TransformParams;

public class SwipeHomeAnimationCallback {
    public final RectF springTarget = new RectF();

    public boolean onSpringStart(RectF target, Matrix homeToWindow, Matrix windowToHome, float progress,
            TransformParams params, TaskViewSimulator simulator, SwipeToHomeAnimRunner.HomeAnimationFactory factory) {
        if (target.isEmpty()) return false;
        springTarget.set(target);
        homeToWindow.mapRect(springTarget);
        return true;
    }
}

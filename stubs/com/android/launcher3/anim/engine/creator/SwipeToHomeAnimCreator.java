/*
 * Stand-in for the vendor launcher's swipe-to-home animation creator, which these machines lack:
 * it builds the spring toward the home target through the gesture callback.
 */
package com.android.launcher3.anim.engine.creator;

import android.graphics.Matrix;
import android.graphics.RectF;
import com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner;

public class SwipeToHomeAnimCreator {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean buildSpringAnimation(SwipeToHomeAnimRunner.Params params, RectF target) {
            return params.getCallbacks().swipeHome.onSpringStart(target, new Matrix(), new Matrix(), 0f,
                    params.getTransformParams(), params.getTaskViewSimulator(), params.getHomeAnimationFactory());
        }
    }
}

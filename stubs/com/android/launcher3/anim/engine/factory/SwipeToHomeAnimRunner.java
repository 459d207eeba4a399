/*
 * Stand-in for the vendor launcher's swipe-to-home animation runner, which these machines lack:
 * its parameters carry the recents simulator, the transition parameters, the gesture callbacks and
 * the factory of the home target.
 */
package com.android.launcher3.anim.engine.factory;

import com.android.quickstep.util.TaskViewSimulator;
import com.android.quickstep.util.TransformParams;
import com.oplus.quickstep.gesture.SwipeHomeAnimationCallback;

public class SwipeToHomeAnimRunner {
    /** Makes the target that a window flies to when the user swipes home. */
    public abstract static class HomeAnimationFactory {
    }

    public static class Callbacks {
        public final SwipeHomeAnimationCallback swipeHome = new SwipeHomeAnimationCallback();
    }

    public static class Params {
        private final TaskViewSimulator taskViewSimulator;
        private final TransformParams transformParams;
        private final Callbacks callbacks;
        private final HomeAnimationFactory homeAnimationFactory;

        public Params(TaskViewSimulator simulator, TransformParams params, Callbacks callbacks, HomeAnimationFactory factory) {
            taskViewSimulator = simulator;
            transformParams = params;
            this.callbacks = callbacks;
            homeAnimationFactory = factory;
        }

        public TaskViewSimulator getTaskViewSimulator() {
            return taskViewSimulator;
        }

        public TransformParams getTransformParams() {
            return transformParams;
        }

        public Callbacks getCallbacks() {
            return callbacks;
        }

        public HomeAnimationFactory getHomeAnimationFactory() {
            return homeAnimationFactory;
        }
    }
}

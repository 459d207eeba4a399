/*
 * Stand-in for the vendor launcher's app transition helper, which these machines lack: it starts
 * the window animations of a recents card launch, an app close toward its icon and the spring to
 * recents, each from the targets of the transition.
 */
package com.android.launcher3.anim;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.android.launcher3.Launcher;
import com.android.launcher3.views.FloatingIconView;
import com.android.quickstep.RemoteAnimationTargets;
import com.android.quickstep.util.SurfaceTransaction;
import com.android.quickstep.util.TaskViewSimulator;
import com.android.quickstep.util.TransformParams;
import com.android.quickstep.util.animation.a;
import com.android.quickstep.views.TaskView;
import com.android.systemui.shared.system.RemoteAnimationTargetCompat;

public class OplusLauncherAppTransitionHelper {
    /** Launches a recents card's task; the window grows from the card's bounds. */
    public a startTaskViewLaunchWindowAnim(TaskView view, RemoteAnimationTargets targets, Rect cardBounds) {
        a animation = new a();
        a.connectFromPriorAnimIfNeeded$default(animation, null, new RectF(cardBounds), 1, null);
        return animation;
    }

    /** Closes an app toward the icon that it was launched from. */
    public a startAppCloseWindowAnim(Launcher launcher, RectF windowBounds, View icon, RemoteAnimationTargets targets,
            boolean fromGesture, boolean animateIcon) {
        RectF iconBounds = new RectF();
        FloatingIconView.getLocationBoundsForView(launcher, icon, false, iconBounds, new Rect());
        getFloatingIconViewWrapper(animateIcon, icon, false, iconBounds, fromGesture, false);
        a animation = new a();
        a.connectFromPriorAnimIfNeeded$default(animation, null, iconBounds, 1, null);
        return animation;
    }

    /** The floating copy of the icon that flies between the window and the icon's bounds. */
    public RectF getFloatingIconViewWrapper(boolean animate, View icon, boolean isOpening, RectF iconBounds,
            boolean fromGesture, boolean hideOriginal) {
        return new RectF(iconBounds);
    }

    /** The spring of a window into recents: each frame places the closing targets' surfaces. */
    public static final class createToRecentsAnimRecord$3 {
        private final TransformParams $transformParams;
        private final TaskViewSimulator simulator;

        public createToRecentsAnimRecord$3(TransformParams transformParams, TaskViewSimulator simulator) {
            $transformParams = transformParams;
            this.simulator = simulator;
        }

        public void onUpdate(RectF bounds, float progress, float radius, float alpha, float scale, float shift) {
            for (RemoteAnimationTargetCompat target : $transformParams.getTargetSet().unfilteredApps) {
                simulator.onBuildTargetParams(new SurfaceTransaction.SurfaceProperties(target.leash), target, $transformParams);
            }
        }
    }
}

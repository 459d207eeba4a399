/*
 * Stand-in for the launcher's transition parameters, which these machines lack: the targets that a
 * recents animation moves.
 */
package com.android.quickstep.util;

import com.android.quickstep.RemoteAnimationTargets;

public class TransformParams {
    private RemoteAnimationTargets mTargetSet;

    public TransformParams setTargetSet(RemoteAnimationTargets targets) {
        mTargetSet = targets;
        return this;
    }

    public RemoteAnimationTargets getTargetSet() {
        return mTargetSet;
    }
}

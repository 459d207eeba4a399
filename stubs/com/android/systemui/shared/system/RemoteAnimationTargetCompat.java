/*
 * Stand-in for the launcher's remote animation target, which these machines lack: one window in a
 * transition, with its surface, whether it opens or closes, its activity type and its task.
 */
package com.android.systemui.shared.system;

import android.app.ActivityManager;
import android.view.SurfaceControl;

public class RemoteAnimationTargetCompat {
    public static final int MODE_CLOSING = 1;

    public final int mode;
    public final int activityType;
    public final SurfaceControl leash;
    public final ActivityManager.RunningTaskInfo taskInfo;

    public RemoteAnimationTargetCompat(int mode, int activityType, SurfaceControl leash, ActivityManager.RunningTaskInfo taskInfo) {
        this.mode = mode;
        this.activityType = activityType;
        this.leash = leash;
        this.taskInfo = taskInfo;
    }
}

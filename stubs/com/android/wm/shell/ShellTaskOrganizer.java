/*
 * Stand-in for SystemUI's shell task organizer, which android-all lacks: the window manager tells
 * it of each task that appears, with the task's surface leash, and of each that vanishes. It keeps
 * the tasks it was told of; the module hooks these two callbacks.
 */
package com.android.wm.shell;

import android.app.ActivityManager;
import android.util.SparseArray;
import android.view.SurfaceControl;

public class ShellTaskOrganizer {
    private final SparseArray<SurfaceControl> mTasks = new SparseArray<>();

    public void onTaskAppeared(ActivityManager.RunningTaskInfo taskInfo, SurfaceControl leash) {
        mTasks.put(taskInfo.taskId, leash);
    }

    public void onTaskVanished(ActivityManager.RunningTaskInfo taskInfo) {
        mTasks.remove(taskInfo.taskId);
    }
}

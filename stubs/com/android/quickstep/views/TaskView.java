/*
 * Stand-in for the launcher's recents task card, which these machines lack: a frame that shows the
 * task's thumbnail view.
 */
package com.android.quickstep.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class TaskView extends FrameLayout {
    private final View thumbnail;

    public TaskView(Context context, View thumbnail) {
        super(context);
        this.thumbnail = thumbnail;
        addView(thumbnail);
    }

    public View getThumbnail() {
        return thumbnail;
    }
}

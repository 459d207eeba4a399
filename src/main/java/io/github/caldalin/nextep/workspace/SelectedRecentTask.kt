package io.github.caldalin.nextep.workspace

import android.content.ComponentName

/** A recent task picked on the workspace, named by its id, user and base component. */
internal data class SelectedRecentTask(val taskId: Int, val userId: Int, val component: ComponentName)

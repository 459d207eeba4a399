package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.content.Context
import io.github.caldalin.nextep.trigger.TriggerBroadcastContract

/** Tells whether this launcher is the current home app and which activity is its home screen. */
internal object LauncherPackageResolver {
    fun isCurrentHome(context: Context): Boolean =
        TriggerBroadcastContract.resolveHomePackage(context) == context.packageName

    fun isWorkspaceSurface(activity: Activity): Boolean {
        val home = TriggerBroadcastContract.resolveHomeActivity(activity) ?: return false
        return home.packageName == activity.packageName && home.name == activity.componentName.className
    }
}

package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import io.github.caldalin.nextep.trigger.TriggerBroadcastContract

/** Tells whether this launcher is the current home app and which activity is its home screen. */
internal object LauncherPackageResolver {
    fun isCurrentHome(context: Context): Boolean =
        TriggerBroadcastContract.resolveHomePackage(context) == context.packageName

    fun isWorkspaceSurface(activity: Activity): Boolean {
        val home = activity.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo ?: return false
        return home.packageName == activity.packageName && home.name == activity.componentName.className
    }
}

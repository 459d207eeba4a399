package io.github.caldalin.nextep.trigger

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

object TriggerBroadcastContract {
    /** The current default home activity, or null when none resolves. */
    fun resolveHomeActivity(context: Context): ActivityInfo? =
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo

    /** The package of the current default home activity, or "" when none resolves. */
    fun resolveHomePackage(context: Context): String = resolveHomeActivity(context)?.packageName.orEmpty()
}

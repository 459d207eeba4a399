package io.github.caldalin.nextep.trigger

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object TriggerBroadcastContract {
    /** The package of the current default home activity, or "" when none resolves. */
    fun resolveHomePackage(context: Context): String =
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName.orEmpty()
}

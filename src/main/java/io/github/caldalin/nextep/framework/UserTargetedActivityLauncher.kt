package io.github.caldalin.nextep.framework

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.UserHandle

/**
 * Every failure, including reflection errors and a missing startActivityAsUser method, is caught
 * by runCatching and returned as a failed Result.
 */
object UserTargetedActivityLauncher {
    /**
     * Launches an activity with an intent targeted at a specific Android user.
     *
     * @param context Context used to start the activity.
     * @param source Intent containing the target activity information and optional target user.
     * @param options Optional ActivityOptions bundle for launching the activity.
     * @return Result indicating whether the activity was started successfully.
     */
    fun start(context: Context, source: Intent, options: Bundle? = null): Result<Unit> = runCatching {
        // Extract the target user from the intent's extras
        val target = source.getParcelableExtra("io.github.caldalin.nextep.extra.TARGET_USER", UserHandle::class.java)

        // Create a copy of the intent without the target user extra
        val intent = Intent(source).apply { removeExtra("io.github.caldalin.nextep.extra.TARGET_USER") }

        // Process target user if specified
        if (target != null) {
            // Get target user's identifier and validate
            val id = checkNotNull(TaskInfoCompat.userIdentifier(target)) { "Unknown target user" }
            // A negative identifier is rejected before any launch, and the failure is returned in
            // the Result rather than thrown.
            check(id >= 0) { "Invalid target user" }
            // Add extras to the intent indicating target user and bypass of multi-app chooser
            intent.putExtra("io.github.caldalin.nextep.extra.TARGET_USER_ID", id)
            // Both extras are only added when a target user is given; the target user extra itself
            // is always stripped from the copy.
            intent.putExtra("io.github.caldalin.nextep.extra.BYPASS_MULTI_APP_CHOOSER", true)
        }

        // Launch the activity
        if (target != null && target != Process.myUserHandle()) {
            // Use hidden Context#startActivityAsUser to launch the activity as the target user
            Context::class.java.getMethod(
                "startActivityAsUser", Intent::class.java, Bundle::class.java, UserHandle::class.java,
            ).invoke(context, intent, options, target)
        } else {
            // Reached with no target or when the target is the calling user, where a plain start
            // is enough.
            context.startActivity(intent, options)
        }
    }
}

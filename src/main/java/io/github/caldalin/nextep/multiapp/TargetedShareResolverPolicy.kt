/*
 * Gates a share handoff to another user: authorizeHandoff checks the launching task recorded in
 * Origin, then targetUserId checks the intent, returning the user id or null.
 */
package io.github.caldalin.nextep.multiapp

import android.content.Intent

/** Decides which user a targeted share opened through the system resolver may be handed off to. */
object TargetedShareResolverPolicy {
    data class Origin(
        val taskId: Int,
        val userId: Int,
        val packageName: String?,
        val launchedFromSystemUi: Boolean,
        val callerMatchesResolver: Boolean,
    )

    fun targetUserId(
        marked: Boolean,
        action: String?,
        targetUser: Int,
        processUser: Int,
        requestedPackage: String?,
        resolvedPackage: String?,
    ): Int? = targetUser.takeIf {
        /**
         * Example: a marked ACTION_SEND with target 10, process 10 and equal non-blank packages
         * gives 10; with process 0 it gives null.
         */
        marked && action in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE) && it >= 0 && it == processUser &&
            !requestedPackage.isNullOrBlank() && requestedPackage == resolvedPackage
    }

    fun authorizeHandoff(
        marked: Boolean,
        action: String?,
        taskId: Int,
        userId: Int,
        packageName: String?,
        resolvedPackage: String?,
        origin: Origin,
    ): Int? {
        // Any failed origin check returns null before the intent is examined.
        if (taskId < 0 || taskId != origin.taskId || !origin.launchedFromSystemUi ||
            !origin.callerMatchesResolver || origin.packageName !in setOf("android", "com.oplus.multiapp")
        ) return null
        // origin.userId serves as processUser, so only the origin's own user can pass.
        return targetUserId(marked, action, userId, origin.userId, packageName, resolvedPackage)
    }
}

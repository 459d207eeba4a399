/*
 * Returns false only for a deactivate request with onlyIfInactive set while currently inactive.
 */
package io.github.caldalin.nextep.trigger

object WorkspaceRecoveryPolicy {
    fun shouldApply(
        requestedActive: Boolean,
        onlyIfInactive: Boolean,
        currentActive: Boolean,
    ): Boolean = requestedActive || !onlyIfInactive || currentActive
}

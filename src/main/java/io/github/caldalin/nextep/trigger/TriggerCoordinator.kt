/*
 * Each request reads the shared active flag, decides the target state and writes it through apply.
 * The callback runs synchronously with APPLIED, SKIPPED or FAILED. If the flag cannot be read, the
 * result is FAILED and nothing is written.
 */
package io.github.caldalin.nextep.trigger

import android.content.Context
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge

/** Applies workspace requests from each trigger to the shared active state. */
object TriggerCoordinator {
    enum class RequestResult { APPLIED, SKIPPED, FAILED }

    /**
     * Writes the inverse of the current flag: when the workspace reads as active, false is
     * written.
     */
    fun requestToggle(context: Context, source: TriggerSource, callback: (RequestResult) -> Unit) {
        val active = runCatching { SystemServerWorkspaceBridge.isWorkspaceActive(context) }
        callback(active.fold({ apply(context, !it, source) }, { RequestResult.FAILED }))
    }

    fun requestSet(
        context: Context,
        requestedActive: Boolean,
        source: TriggerSource,
        onlyIfInactive: Boolean,
        callback: (RequestResult) -> Unit,
    ) {
        val active = runCatching { SystemServerWorkspaceBridge.isWorkspaceActive(context) }
        callback(active.fold({
            // WorkspaceRecoveryPolicy weighs the request, onlyIfInactive and the current state,
            // and when it declines nothing is written.
            if (WorkspaceRecoveryPolicy.shouldApply(requestedActive, onlyIfInactive, it)) {
                apply(context, requestedActive, source)
            } else RequestResult.SKIPPED
        }, { RequestResult.FAILED }))
    }

    /**
     * Both outcomes are logged with the source that asked.
     */
    private fun apply(context: Context, active: Boolean, source: TriggerSource): RequestResult =
        runCatching { SystemServerWorkspaceBridge.setWorkspaceActive(context, active) }.fold({
            NeXtepLog.info("trigger", "Workspace active=$active source=$source")
            RequestResult.APPLIED
        }, {
            NeXtepLog.warn("trigger", "Workspace change failed source=$source", it)
            RequestResult.FAILED
        })
}

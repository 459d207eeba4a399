/*
 * Turns two broadcast actions into TriggerCoordinator calls. goAsync keeps the broadcast open
 * until the coordinator's callback logs the result and finishes it, and unknown actions finish at
 * once.
 */
package io.github.caldalin.nextep.trigger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.caldalin.nextep.logging.NeXtepLog

class WorkspaceControlBrokerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync must run inside onReceive. Each branch must end in finish, either through the
        // callback or directly, or the broadcast stays pending.
        val pendingResult = goAsync()
        val callback: (TriggerCoordinator.RequestResult) -> Unit = { result ->
            NeXtepLog.info("trigger_broker", "SystemUI request completed result=$result")
            pendingResult.finish()
        }

        when (intent.action) {
            "io.github.caldalin.nextep.action.HOST_TOGGLE_REQUEST" -> {
                // Toggles are always attributed to the status-bar gesture, whatever sent the
                // broadcast.
                TriggerCoordinator.requestToggle(
                    context,
                    TriggerSource.TOP_RIGHT_STATUS_BAR_GESTURE,
                    callback,
                )
            }
            "io.github.caldalin.nextep.action.HOST_SET_REQUEST" -> {
                TriggerCoordinator.requestSet(
                    context,
                    requestedActive = intent.getBooleanExtra(
                        "io.github.caldalin.nextep.extra.REQUESTED_ACTIVE",
                        false,
                    ),
                    source = TriggerSource.SYSTEM_RECOVERY,
                    onlyIfInactive = intent.getBooleanExtra(
                        "io.github.caldalin.nextep.extra.ONLY_IF_INACTIVE",
                        false,
                    ),
                    callback = callback,
                )
            }
            else -> pendingResult.finish()
        }
    }
}

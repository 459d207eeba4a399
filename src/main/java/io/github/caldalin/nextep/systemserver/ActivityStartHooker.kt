/*
 * Intercepts an activity-start method and, when a pending content-share scope matches the launch,
 * rewrites the call's arguments before it proceeds. The constructor gives the argument positions
 * of the ActivityRecord parameters and of the ActivityOptions parameter. ContentShareLaunchPolicy
 * decides whether a scope applies and supplies its task id. Any failure is logged, and the call
 * then proceeds with its original arguments.
 */
package io.github.caldalin.nextep.systemserver

import android.app.ActivityOptions
import android.content.Intent
import io.github.libxposed.api.XposedInterface
import io.github.caldalin.nextep.logging.NeXtepLog

internal class ActivityStartHooker(
    private val records: List<Int>,
    private val optionsIndex: Int,
) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        // With no registered scopes, the original call runs untouched and no reflection is done.
        if (ContentShareLaunchPolicy.scopes.isEmpty()) return chain.proceed()
        val rewritten = runCatching {
            val record = chain.args[records[0]] ?: return@runCatching null
            val scope = ContentShareLaunchPolicy.match(
                record,
                chain.args[records[1]],
                chain.args[optionsIndex] as? ActivityOptions,
            ) ?: return@runCatching null
            val options = ActivityOptions.makeBasic()
            options.setLaunchDisplayId(0)
            ActivityOptions::class.java.getMethod("setLaunchWindowingMode", Int::class.javaPrimitiveType)
                .invoke(options, 1)
            ActivityOptions::class.java.getMethod("setLaunchTaskId", Int::class.javaPrimitiveType)
                .invoke(options, scope.taskId)
            // The new options go into a copy of the arguments, but the intent flags below are
            // cleared on the record's own intent object.
            val args = chain.args.toTypedArray()
            args[optionsIndex] = options
            // Drop multi-task, new-document and adjacent-launch flags from the intent.
            (ContentShareLaunchPolicy.field(record, "intent") as? Intent)?.apply {
                flags = flags and (
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                    ).inv()
            }
            args
        }.onFailure { NeXtepLog.warn("content_drag", "Share launch policy unavailable", it) }
            .getOrNull()
        return rewritten?.let(chain::proceed) ?: chain.proceed()
    }
}

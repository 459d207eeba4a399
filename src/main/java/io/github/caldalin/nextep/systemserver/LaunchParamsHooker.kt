/*
 * After the launch-params calculation runs, sets windowing mode 1 and empty bounds on its output
 * params when the launching record matches a content-share scope.
 */
package io.github.caldalin.nextep.systemserver

import android.app.ActivityOptions
import android.graphics.Rect
import io.github.libxposed.api.XposedInterface
import io.github.caldalin.nextep.logging.NeXtepLog

internal class LaunchParamsHooker(
    private val records: List<Int>,
    private val optionsIndex: Int,
    private val policy: ContentShareLaunchPolicy,
    private val outputIndex: Int,
) : XposedInterface.Hooker {
    override fun intercept(chain: XposedInterface.Chain): Any? {
        // The original calculation runs first, so this only overwrites what it produced; the
        // returned result itself is never changed.
        val result = chain.proceed()
        if (!ContentShareLaunchPolicy.scopes.isEmpty()) {
            runCatching {
                val record = chain.args[records.first()] ?: return@runCatching
                val source = records.getOrNull(1)?.let { chain.args[it] }
                // optionsIndex is -1 when the hooked overload has no ActivityOptions parameter.
                val options = optionsIndex.takeIf { it >= 0 }?.let { chain.args[it] as? ActivityOptions }
                policy.match(record, source, options) ?: return@runCatching
                val params = chain.args[outputIndex] ?: return@runCatching
                // A missing mWindowingMode field throws and is logged; a missing mBounds is
                // skipped.
                policy.member(params, "mWindowingMode").setInt(params, 1)
                (policy.field(params, "mBounds") as? Rect)?.setEmpty()
            }.onFailure {
                NeXtepLog.warn("content_drag", "Share launch geometry unavailable", it)
            }
        }
        return result
    }
}

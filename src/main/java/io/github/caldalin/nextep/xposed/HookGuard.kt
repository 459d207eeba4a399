package io.github.caldalin.nextep.xposed

import io.github.caldalin.nextep.logging.NeXtepLog

/** Runs one hook's work so that its failure is logged under [name] and never reaches the host. */
internal object HookGuard {
    fun run(name: String, block: () -> Unit) {
        try {
            block()
        } catch (failure: Throwable) {
            NeXtepLog.error(name, "Hook failed", failure)
        }
    }
}

package io.github.caldalin.nextep.display

class WorkspaceRefreshPolicy {
    /**
     * Zero means no settle window is active until onTaskChanged runs, assuming the caller's clock
     * is past zero.
     */
    private var settleUntil: Long = 0

    fun onTaskChanged(now: Long) {
        // Each task change restarts the 2000 ms window, so a change at 5000 keeps fast refresh
        // until 7000, even if later than an earlier deadline.
        settleUntil = now + SETTLE_WINDOW_MS
    }

    // Refresh fast while recovering or while a task change is still settling.
    fun delayMs(now: Long, pendingRecovery: Boolean = false): Long =
        if (pendingRecovery || now < settleUntil) FAST_INTERVAL_MS else IDLE_INTERVAL_MS

    companion object {
        const val FAST_INTERVAL_MS = 120L
        const val IDLE_INTERVAL_MS = 1_000L
        private const val SETTLE_WINDOW_MS = 2_000L
    }
}

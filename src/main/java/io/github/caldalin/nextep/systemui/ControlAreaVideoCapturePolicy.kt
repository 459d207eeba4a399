/*
 * Decides when to try capturing control-area video for one source at a time, with no threads or
 * clock of its own, since callers pass the current time in. update takes the source state and arms
 * a first attempt 450 ms ahead. nextAutomaticDelay tells the caller how long to wait, and
 * recordAttempt books each try and schedules the next. recordManualReturn blocks automatic
 * attempts for a source until a manual attempt or reset(true) lifts the block.
 */
package io.github.caldalin.nextep.systemui

import io.github.caldalin.nextep.workspace.ControlAreaVideoContract

/**
 * Pure capture cadence for borrowed control-area media.
 *
 * The initial attempt is delayed; later attempts follow a bounded retry
 * cadence. Source changes and manual attempts reset the attempt count.
 */
internal class ControlAreaVideoCapturePolicy {
    var attemptCount = 0
        private set

    private var sourceId = 0L
    private var nextAttemptAt: Long? = null
    private var eligible = false
    private var manuallyReleasedSourceId = 0L

    fun update(
        sourceId: Long,
        available: Boolean,
        embedded: Boolean,
        reason: String?,
        now: Long,
    ) {
        // Only a positive id that differs from the current one switches source, so an id of 0
        // keeps the old source and its count.
        if (sourceId > 0L && this.sourceId != sourceId) {
            this.sourceId = sourceId
            attemptCount = 0
            nextAttemptAt = null
        }
        eligible = sourceId > 0L &&
            available &&
            !embedded &&
            allowsCapture(reason)
        // Once embedded, the count and schedule are cleared, so a later non-embedded update starts
        // over with the 450 ms first attempt.
        if (embedded) {
            attemptCount = 0
            nextAttemptAt = null
        }
        // Arm the next automatic attempt when none is scheduled yet.
        if (
            eligible &&
            sourceId != manuallyReleasedSourceId &&
            attemptCount < MAX_ATTEMPTS &&
            nextAttemptAt == null
        ) {
            nextAttemptAt = now + INITIAL_DELAY_MS
        }
    }

    fun nextAutomaticDelay(now: Long): Long? =
        when {
            !eligible ||
                sourceId == manuallyReleasedSourceId ||
                attemptCount >= MAX_ATTEMPTS -> null
            else -> nextAttemptAt?.let { (it - now).coerceAtLeast(0L) }
        }

    fun recordAttempt(sourceId: Long, automatic: Boolean, now: Long): Boolean {
        if (automatic) {
            // An automatic try counts only for the current source and only once its scheduled time
            // has come; otherwise nothing changes and false is returned.
            if (sourceId != this.sourceId || nextAutomaticDelay(now) != 0L) return false
        } else {
            this.sourceId = sourceId
            if (manuallyReleasedSourceId == sourceId) manuallyReleasedSourceId = 0L
            attemptCount = 0
        }

        // The delay depends on the attempt just made: after attempts 1, 2 and 3 the next comes
        // 750, 1500 and 3000 ms later, and after the fourth nextAttemptAt stays null while
        // MAX_ATTEMPTS stops update from arming it again.
        val attemptIndex = attemptCount
        attemptCount += 1
        nextAttemptAt = if (attemptCount < MAX_ATTEMPTS) {
            now + RETRY_DELAYS_MS[attemptIndex]
        } else {
            null
        }
        return true
    }

    fun recordManualReturn(sourceId: Long) {
        if (sourceId > 0L) {
            manuallyReleasedSourceId = sourceId
        }
        // The schedule is cleared even for a non-positive id; in that case the next eligible
        // update arms a new attempt.
        nextAttemptAt = null
    }

    fun reset(clearManualReturn: Boolean) {
        sourceId = 0L
        attemptCount = 0
        nextAttemptAt = null
        eligible = false
        if (clearManualReturn) manuallyReleasedSourceId = 0L
    }

    companion object {
        private const val MAX_ATTEMPTS = 4
        private const val INITIAL_DELAY_MS = 450L
        private val RETRY_DELAYS_MS = longArrayOf(750L, 1500L, 3000L)

        /**
         * Capture is allowed when there is no handoff reason or the source
         * is only reported as not ready yet.
         */
        fun allowsCapture(reason: String?): Boolean =
            reason == null || reason == ControlAreaVideoContract.REASON_NOT_READY
    }
}

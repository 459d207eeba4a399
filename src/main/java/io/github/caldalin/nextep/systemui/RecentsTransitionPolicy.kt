package io.github.caldalin.nextep.systemui

/** Tells which task an opening transition starts, so that its card animates into the workspace. */
internal object RecentsTransitionPolicy {
    private val launchers = listOf("com.android.launcher", "com.oplus.launcher")

    /**
     * The exact task the shell named, when it is among [candidates]; otherwise the one candidate,
     * when it was opened from recents: from the launcher's overview, from history, or by a remote
     * open that a launcher requested. Null when the transition starts no task that it can tell.
     */
    fun openingTask(
        exactTask: Int?,
        candidates: List<Int>,
        fromOverview: Boolean,
        launchedFromHistory: Boolean,
        remoteOpenRequested: (String) -> Boolean,
    ): Int? {
        if (exactTask != null) return exactTask.takeIf { it in candidates }
        val single = candidates.singleOrNull() ?: return null
        return single.takeIf { fromOverview || launchedFromHistory || launchers.any(remoteOpenRequested) }
    }
}

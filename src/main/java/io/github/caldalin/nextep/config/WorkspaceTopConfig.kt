package io.github.caldalin.nextep.config

/** The settings that the workspace reads in SystemUI. */
data class WorkspaceTopConfig(
    val fourFingerGestureBlacklist: Set<String> = emptySet(),
    val fourFingerGestureBlockGames: Boolean = false,
    val fourFingerGestureEnabled: Boolean = true,
)

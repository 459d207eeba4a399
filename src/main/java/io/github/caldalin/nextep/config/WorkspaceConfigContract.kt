/*
 * Shared key names and defaults for the workspace settings in Settings.Global, with the read
 * helpers that the settings app and the hooked SystemUI and system_server code call. A switch is
 * an int where only 1 counts as on. An unset switch falls back to its entry in switches, and the
 * numeric settings fall back to a default the caller passes.
 */
package io.github.caldalin.nextep.config

import android.content.ContentResolver
import android.provider.Settings

/**
 * The settings app writes the workspace settings to Settings.Global under these keys, and SystemUI
 * and system_server read them there.
 */
object WorkspaceConfigContract {
    /**
     * Readers fall back to defaults for any key they cannot find, so renaming a key drops the
     * value stored under the old name.
     */
    const val BLOCK_SYSTEM_DRAG_SHARE = "nextep_workspace_block_system_drag_share_v1"
    const val RETURN_AFTER_SHARING = "nextep_workspace_return_after_sharing_v1"
    const val NAVIGATION_BUTTONS = "nextep_workspace_navigation_buttons_v1"
    const val AUTOMATIC_VIDEO_CAPTURE = "nextep_workspace_automatic_video_capture_v1"
    const val AUTO_MINIMIZE_MAIN_ON_TOP_APP_SWITCH = "nextep_workspace_auto_minimize_main_v1"
    const val APP_SEARCH = "nextep_workspace_app_search_v1"
    const val FROST_STRENGTH = "nextep_workspace_frost_strength_v1"
    const val SWAP_ANIMATION_DURATION_MS = "nextep_workspace_swap_animation_duration_ms_v1"
    const val HEADER_PAGES = "nextep_workspace_header_pages_v1"
    const val HEADER_ORDER = "nextep_workspace_header_order_v1"

    /** Each switch's key and its value when never set. */
    val switches = mapOf(
        BLOCK_SYSTEM_DRAG_SHARE to true,
        RETURN_AFTER_SHARING to true,
        NAVIGATION_BUTTONS to false,
        AUTOMATIC_VIDEO_CAPTURE to false,
        AUTO_MINIMIZE_MAIN_ON_TOP_APP_SWITCH to false,
        APP_SEARCH to true,
    )

    const val DEFAULT_SWAP_ANIMATION_DURATION_MS = 300
    const val DEFAULT_FROST_STRENGTH = 50

    /**
     * -20 gives 0, 300 stays 300, 2500 gives 1000.
     */
    fun normalizeSwapAnimationDurationMs(durationMs: Int): Long = durationMs.coerceIn(0, 1000).toLong()

    /**
     * A key not in switches defaults to 0, off; a stored 2 also reads as off, since only 1
     * matches.
     */
    fun isEnabled(resolver: ContentResolver, key: String): Boolean =
        Settings.Global.getInt(resolver, key, if (switches[key] == true) 1 else 0) == 1

    fun readInt(resolver: ContentResolver, key: String, default: Int): Int = Settings.Global.getInt(resolver, key, default)

    /**
     * Either string is null when never written, and resolve receives it as it is.
     */
    fun readHeaderContent(resolver: ContentResolver): WorkspaceHeaderContent = WorkspaceHeaderContent.resolve(
        Settings.Global.getString(resolver, HEADER_PAGES),
        orderId = Settings.Global.getString(resolver, HEADER_ORDER),
    )
}

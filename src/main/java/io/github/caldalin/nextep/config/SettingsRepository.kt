/*
 * Reads and writes the workspace settings in Settings.Global through the context's
 * ContentResolver, taking every key, default and read rule from WorkspaceConfigContract so that
 * this writer and the hooked readers agree. Switches are stored as 1 or 0, the two numbers are
 * clamped before they are written, and the header choice is stored as two strings.
 */
package io.github.caldalin.nextep.config

import android.content.Context
import android.provider.Settings
import io.github.caldalin.nextep.config.WorkspaceConfigContract as Contract

/** Stores the settings screen's choices where the workspace reads them (see WorkspaceConfigContract). */
class SettingsRepository(context: Context) {
    private val resolver = context.contentResolver

    private fun put(key: String, value: Boolean) = Settings.Global.putInt(resolver, key, if (value) 1 else 0)

    fun isEnabled(key: String): Boolean = Contract.isEnabled(resolver, key)

    /**
     * require throws IllegalArgumentException for keys outside Contract.switches, so the numeric
     * and header keys cannot be overwritten with 0 or 1 here.
     */
    fun setEnabled(key: String, enabled: Boolean) {
        require(key in Contract.switches)
        put(key, enabled)
    }

    fun setBlockSystemDragShareEnabled(enabled: Boolean) = setEnabled(Contract.BLOCK_SYSTEM_DRAG_SHARE, enabled)

    fun setReturnAfterSharingEnabled(enabled: Boolean) = setEnabled(Contract.RETURN_AFTER_SHARING, enabled)

    fun setNavigationButtonsEnabled(enabled: Boolean) = setEnabled(Contract.NAVIGATION_BUTTONS, enabled)

    fun setAutomaticVideoCaptureEnabled(enabled: Boolean) = setEnabled(Contract.AUTOMATIC_VIDEO_CAPTURE, enabled)

    fun setAutoMinimizeMainOnTopAppSwitch(enabled: Boolean) =
        setEnabled(Contract.AUTO_MINIMIZE_MAIN_ON_TOP_APP_SWITCH, enabled)

    fun setAppSearchEnabled(enabled: Boolean) = setEnabled(Contract.APP_SEARCH, enabled)

    fun frostStrength(): Int = Contract.readInt(resolver, Contract.FROST_STRENGTH, Contract.DEFAULT_FROST_STRENGTH)

    /**
     * Clamped to 0..100 before storing: 140 is written as 100, -5 as 0.
     */
    fun setFrostStrength(strength: Int) {
        Settings.Global.putInt(resolver, Contract.FROST_STRENGTH, strength.coerceIn(0, 100))
    }

    fun swapAnimationDurationMs(): Int =
        Contract.readInt(resolver, Contract.SWAP_ANIMATION_DURATION_MS, Contract.DEFAULT_SWAP_ANIMATION_DURATION_MS)

    fun setSwapAnimationDurationMs(durationMs: Int) {
        // Normalization yields a Long already clamped to 0..1000, so toInt() loses nothing: 1500
        // is stored as 1000.
        val normalized = Contract.normalizeSwapAnimationDurationMs(durationMs).toInt()
        Settings.Global.putInt(resolver, Contract.SWAP_ANIMATION_DURATION_MS, normalized)
    }

    fun headerContent(): WorkspaceHeaderContent = Contract.readHeaderContent(resolver)

    fun setHeaderContent(content: WorkspaceHeaderContent) {
        // Written as two separate keys; readHeaderContent joins them again through
        // WorkspaceHeaderContent.resolve.
        Settings.Global.putString(resolver, Contract.HEADER_PAGES, content.id)
        Settings.Global.putString(resolver, Contract.HEADER_ORDER, content.orderId)
    }
}

/*
 * Keeps a workspace layout profile for the default display current, and publishes it when it
 * changes. Each refresh reads the display's real size, density and rotation. It then takes the
 * first of these that applies: the cached profile rotated, a profile stored under a key built from
 * mode, size, density and rotation, an older comma-separated snapshot, or a fresh measurement of
 * the navigation-bar insets. updateSnapshot is the only place that replaces the profile and
 * publishes it to SystemServerWorkspaceBridge. saveSnapshot writes it to device-protected
 * preferences, capped at MAX_PROFILES entries. A display listener and the navigation-mode setter
 * refresh and post onChanged on the main thread only when the snapshot changed.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.SidebarSide
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceGeometry
import io.github.caldalin.nextep.workspace.WorkspaceLayoutProfile
import io.github.caldalin.nextep.workspace.WorkspaceNavigationInsets
import kotlin.math.roundToInt

internal class WorkspaceViewport(
    private val context: Context,
    private val onChanged: () -> Unit,
) {
    /**
     * Device-protected storage can be read before the user unlocks the device. When it can't be
     * opened, preferences is null and every read and write below is skipped through the safe
     * calls.
     */
    private val preferences = runCatching {
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences("nextep_viewport_profiles_v1", Context.MODE_PRIVATE)
    }.onFailure { NeXtepLog.warn("workspace_viewport", "Viewport storage unavailable", it) }.getOrNull()
    private val handler = Handler(Looper.getMainLooper())
    private var cached: Snapshot? = null
    private var cachedKey: String? = null
    private var profile: WorkspaceLayoutProfile? = null
    /**
     * The navigation mode persists across instances and defaults to full-display (no buttons) when
     * nothing is stored.
     */
    private var navigationButtonsEnabled =
        preferences?.getBoolean(MODE_KEY, false) ?: false
    private var pendingRotation: Int? = null
    private var pendingRotationUntil = 0L
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending notification before a
     * new one is posted, coalescing bursts into one onChanged call.
     */
    private val notifyChanged = Runnable { onChanged() }
    private val displayManager = context.getSystemService(DisplayManager::class.java)

    init {
        runCatching {
            displayManager?.registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) = Unit
                override fun onDisplayRemoved(displayId: Int) = Unit
                // Only the default display matters, and nothing happens before the first refresh
                // has cached a snapshot. Snapshot is a data class, so the inequality check
                // compares values and skips notifying when a display event changed nothing that is
                // measured.
                override fun onDisplayChanged(displayId: Int) {
                    if (displayId == Display.DEFAULT_DISPLAY && cached != null) {
                        val rotatedBefore = cached
                        refresh()
                        if (cached != rotatedBefore) {
                            handler.removeCallbacks(notifyChanged)
                            handler.post(notifyChanged)
                        }
                    }
                }
            }, handler)
        }.onFailure {
            NeXtepLog.warn("workspace_viewport", "Display rotation listener unavailable", it)
        }
    }

    fun geometry(side: SidebarSide, refreshMetrics: Boolean = false) =
        layout(refreshMetrics).geometry(side)

    /**
     * Every path through refresh either calls updateSnapshot, which sets profile, or returns
     * because a snapshot is already cached, so the checkNotNull holds after refresh runs.
     */
    fun layout(refreshMetrics: Boolean = false): WorkspaceLayoutProfile {
        if (refreshMetrics || cached == null) refresh()
        return checkNotNull(profile)
    }

    /**
     * Lets a caller apply a rotation before the display reports it. The null key means nothing is
     * saved, and the next refresh re-evaluates storage. No onChanged is posted here.
     */
    fun projectRotation(rotation: Int) {
        val projected = layout().rotatedTo(rotation)
        // The projected rotation wins until the display reports it, or for at most one second.
        pendingRotation = rotation
        pendingRotationUntil = SystemClock.uptimeMillis() + 1_000L
        updateSnapshot(
            Snapshot(
                width = projected.geometry.screenWidth,
                height = projected.geometry.screenHeight,
                density = projected.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat(),
                navigationInsets = projected.geometry.navigationInsets,
                displayRotation = rotation,
            ),
            null,
            projected,
        )
    }

    fun setNavigationButtonsEnabled(enabled: Boolean) {
        if (navigationButtonsEnabled == enabled) return
        val previous = cached
        navigationButtonsEnabled = enabled
        runCatching {
            preferences?.edit()?.also { editor ->
                editor.putBoolean(MODE_KEY, enabled)
                // Turning buttons on drops every stored buttons profile so insets are measured
                // again. MODE_KEY survives because it lacks BUTTONS_PREFIX.
                if (enabled) {
                    preferences?.all?.keys
                        ?.filter { it.startsWith(BUTTONS_PREFIX) }
                        ?.forEach(editor::remove)
                }
            }?.apply()
        }.onFailure { NeXtepLog.warn("workspace_viewport", "Unable to save navigation mode", it) }
        // Clearing the key defeats the same-key early return in refresh, and forceMeasure skips
        // the rotate-the-cached-profile shortcut, so the new mode takes effect.
        cachedKey = null
        refresh(forceMeasure = true)
        if (cached != previous) {
            handler.removeCallbacks(notifyChanged)
            handler.post(notifyChanged)
        }
    }

    private fun refresh(forceMeasure: Boolean = false) {
        val metrics = context.resources.displayMetrics
        val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
        val displayRotation = display?.rotation ?: Surface.ROTATION_0
        // The projected rotation stays in force until the display agrees with it or its deadline
        // passes. For example, projecting rotation 1 at uptime 1000 makes a refresh at 1500 use 1
        // even though the display still reports 0.
        if (pendingRotation == displayRotation || SystemClock.uptimeMillis() >= pendingRotationUntil) {
            pendingRotation = null
        }
        val rotation = pendingRotation ?: displayRotation
        // Starts from the resource metrics and is overwritten with the full real size when
        // getRealSize succeeds.
        val realSize = Point(metrics.widthPixels, metrics.heightPixels)
        runCatching { display?.getRealSize(realSize) }
        val width = realSize.x
        val height = realSize.y
        val prefix = if (navigationButtonsEnabled) BUTTONS_PREFIX else FULL_PREFIX
        val current = cached
        val currentProfile = profile
        // This shortcut applies when density matches and the size is the same pair of numbers in
        // either orientation. For example, cached 1080x2400 and now 2400x1080 both give min 1080
        // and max 2400. The existing profile is then rotated instead of reading storage.
        if (
            !forceMeasure &&
            current != null &&
            currentProfile != null &&
            current.density == metrics.density &&
            current.width.coerceAtMost(current.height) == width.coerceAtMost(height) &&
            current.width.coerceAtLeast(current.height) == width.coerceAtLeast(height)
        ) {
            val rotated = currentProfile.rotatedTo(rotation)
            updateSnapshot(
                Snapshot(
                    width = rotated.geometry.screenWidth,
                    height = rotated.geometry.screenHeight,
                    density = current.density,
                    navigationInsets = rotated.geometry.navigationInsets,
                    displayRotation = rotation,
                ),
                "$prefix${rotated.geometry.screenWidth}:${rotated.geometry.screenHeight}:" +
                    "${metrics.densityDpi}:$rotation",
                rotated,
            )
            return
        }
        // For example, full mode, 1080x2400, 440 dpi, rotation 0 gives "full_v1:1080:2400:440:0".
        val key = "$prefix$width:$height:${metrics.densityDpi}:$rotation"
        if (cachedKey == key && cached != null) return
        val stored = runCatching { preferences?.getString(key, null) }.getOrNull()
        // A stored profile is used only if its screen size matches the current real size. In full
        // mode it also needs zero insets, so inset-bearing data is never reused there.
        WorkspaceLayoutProfile.decode(stored)?.takeIf {
            it.geometry.screenWidth == width &&
                it.geometry.screenHeight == height &&
                (navigationButtonsEnabled || it.geometry.navigationInsets == WorkspaceNavigationInsets())
        }?.let { saved ->
            val rotated = saved.copy(
                geometry = saved.geometry.copy(displayRotation = rotation),
            )
            updateSnapshot(
                Snapshot(
                    width = rotated.geometry.screenWidth,
                    height = rotated.geometry.screenHeight,
                    density = rotated.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat(),
                    navigationInsets = rotated.geometry.navigationInsets,
                    displayRotation = rotation,
                ),
                key,
                rotated,
            )
            // Rewrites the entry when its stored text differs from the rotation-adjusted profile's
            // encoding.
            if (stored != rotated.encode()) saveSnapshot(key)
            return
        }
        // Falls back to the older comma-separated format. A valid one becomes a profile in
        // updateSnapshot and is saved over the same key in the new encoding.
        val decoded = runCatching { Snapshot.decode(stored, navigationButtonsEnabled, rotation) }.getOrNull()
        if (decoded != null) {
            updateSnapshot(decoded, key)
            saveSnapshot(key)
            return
        }
        runCatching {
            // A missing WindowManager throws here, as does a size of 1 or less, and either sends
            // control to the full-display fallback.
            val windowMetrics = context.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics
            check(width > 1 && height > 1)
            Snapshot(
                width = width,
                height = height,
                density = metrics.density,
                navigationInsets = if (navigationButtonsEnabled) {
                    // Ignoring visibility yields the navigation-bar size even while the bar is
                    // hidden.
                    val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
                    WorkspaceNavigationInsets(insets.left, insets.top, insets.right, insets.bottom)
                } else {
                    WorkspaceNavigationInsets()
                },
                displayRotation = rotation,
            )
        }.onSuccess { snapshot ->
            updateSnapshot(snapshot, key)
            saveSnapshot(key)
            NeXtepLog.info("workspace_viewport", "Recorded buttons=$navigationButtonsEnabled key=$key viewport=$snapshot")
        }.onFailure {
            // The fallback is neither saved nor keyed, so a later refresh cannot return early on
            // the same key and will try to measure again.
            NeXtepLog.warn("workspace_viewport", "Window metrics unavailable; using full-display fallback", it)
            updateSnapshot(
                Snapshot(
                    width = width,
                    height = height,
                    density = metrics.density,
                    navigationInsets = WorkspaceNavigationInsets(),
                    displayRotation = rotation,
                ),
                null,
            )
        }
    }

    /**
     * The profile is rebuilt, from saved or from the snapshot, and published only when the
     * snapshot differs or no profile exists. Density goes back to dpi, for example 2.75 × 160 =
     * 440. cached and cachedKey are updated in all cases.
     */
    private fun updateSnapshot(snapshot: Snapshot, key: String?, saved: WorkspaceLayoutProfile? = null) {
        if (cached != snapshot || profile == null) {
            profile = saved ?: WorkspaceLayoutProfile.create(
                snapshot.width,
                snapshot.height,
                (snapshot.density * DisplayMetrics.DENSITY_DEFAULT).roundToInt(),
                snapshot.navigationInsets,
                snapshot.displayRotation,
            )
            SystemServerWorkspaceBridge.publishLayout(context, checkNotNull(profile))
        }
        cached = snapshot
        cachedKey = key
    }

    /**
     * Requires profile to be set, so it is called only after updateSnapshot.
     */
    private fun saveSnapshot(key: String) {
        runCatching {
            // The current key is excluded from the count, so overwriting it frees no slot. With 16
            // other keys, 16 − 16 + 1 = 1 entry is removed, leaving 15 plus this one.
            preferences?.edit()?.also { editor ->
                val stored = (preferences?.all?.keys ?: emptySet())
                    .filter {
                        (it.startsWith(BUTTONS_PREFIX) || it.startsWith(FULL_PREFIX)) && it != key
                    }
                // Drop the oldest entries so that at most MAX_PROFILES profiles remain, this one included.
                stored.take((stored.size - MAX_PROFILES + 1).coerceAtLeast(0)).forEach(editor::remove)
                editor.putString(key, checkNotNull(profile).encode())
                editor.apply()
            }
        }.onFailure { NeXtepLog.warn("workspace_viewport", "Unable to save viewport profile", it) }
    }

    private data class Snapshot(
        val width: Int,
        val height: Int,
        val density: Float,
        val navigationInsets: WorkspaceNavigationInsets,
        val displayRotation: Int,
    ) {
        companion object {
            fun decode(
                encoded: String?,
                navigationButtonsEnabled: Boolean,
                displayRotation: Int,
            ): Snapshot? = runCatching {
                // Expects exactly width, height, density and the left, top, right and bottom
                // insets. Any other field count, or a null string, yields null.
                val fields = encoded?.split(',')?.takeIf { it.size == 7 } ?: return null
                Snapshot(
                    width = fields[0].toInt(),
                    height = fields[1].toInt(),
                    density = fields[2].toFloat(),
                    navigationInsets = WorkspaceNavigationInsets(
                        left = fields[3].toInt(),
                        top = fields[4].toInt(),
                        right = fields[5].toInt(),
                        bottom = fields[6].toInt(),
                    ),
                    displayRotation = displayRotation,
                ).also { snapshot ->
                    val insets = snapshot.navigationInsets
                    // Each check throws inside runCatching, so an invalid snapshot decodes to
                    // null. Insets must be non-negative and leave more than one pixel on each
                    // axis. Non-zero insets are rejected unless buttons mode is on.
                    check(snapshot.width > 1 && snapshot.height > 1)
                    check(snapshot.density.isFinite() && snapshot.density > 0f)
                    check(listOf(insets.left, insets.top, insets.right, insets.bottom).all { it >= 0 })
                    check(insets.left.toLong() + insets.right < snapshot.width - 1L)
                    check(insets.top.toLong() + insets.bottom < snapshot.height - 1L)
                    check(navigationButtonsEnabled || insets == WorkspaceNavigationInsets())
                }
            }.getOrNull()
        }
    }

    /**
     * The prefixes keep stored profiles for the two navigation modes apart.
     */
    private companion object {
        const val MODE_KEY = "navigation_buttons_enabled"
        const val BUTTONS_PREFIX = "buttons_v1:"
        const val FULL_PREFIX = "full_v1:"
        const val MAX_PROFILES = 16
    }
}

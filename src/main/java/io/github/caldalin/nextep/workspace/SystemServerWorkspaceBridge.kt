/*
 * Stores the layout as an encoded string and the active flag as 1 or 0 under two Settings.Global
 * keys, so one process can write and another can read or observe them. startGeometryObservation
 * registers a single observer on both keys that recomputes a cached geometry.
 * observedActiveGeometry therefore returns null until that method has run, and again whenever the
 * flag is off or the layout cannot be decoded.
 */
package io.github.caldalin.nextep.workspace

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Carries the workspace state between processes through Settings.Global: SystemUI publishes the
 * layout and the active flag, and system_server observes them.
 */
internal object SystemServerWorkspaceBridge {
  private const val LAYOUT = "nextep_workspace_layout_v1"
  private const val ACTIVE = "nextep_workspace_active_v1"

  /**
   * Written by refresh on the main looper, and once on the caller's thread, and read without a
   * lock.
   */
  @Volatile private var observed: WorkspaceGeometry? = null
  private var observer: ContentObserver? = null

  fun publishLayout(context: Context, profile: WorkspaceLayoutProfile) {
    Settings.Global.putString(context.contentResolver, LAYOUT, profile.encode())
  }

  fun setWorkspaceActive(context: Context, active: Boolean) {
    Settings.Global.putInt(context.contentResolver, ACTIVE, if (active) 1 else 0)
  }

  /**
   * A missing key reads as 0, so the workspace counts as inactive.
   */
  fun isWorkspaceActive(context: Context): Boolean =
    Settings.Global.getInt(context.contentResolver, ACTIVE, 0) == 1

  /**
   * The caller owns the returned observer, which is registered on the active key only.
   */
  fun observeWorkspaceActive(context: Context, handler: Handler, onChange: () -> Unit): ContentObserver =
    object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) = onChange()
    }.also {
      context.contentResolver.registerContentObserver(Settings.Global.getUriFor(ACTIVE), false, it)
    }

  /** The geometry of the published layout while the workspace is active, else null. */
  fun observedActiveGeometry(): WorkspaceGeometry? = observed

  @Synchronized
  fun startGeometryObservation(context: Context) {
    // With @Synchronized, this makes repeated calls register the observer only once.
    if (observer != null) return
    val refresh = {
      observed = if (isWorkspaceActive(context)) {
        // A missing or undecodable layout gives null even while the workspace is active.
        WorkspaceLayoutProfile.decode(Settings.Global.getString(context.contentResolver, LAYOUT))?.geometry
      } else null
    }
    observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) = refresh()
    }.also {
      context.contentResolver.registerContentObserver(Settings.Global.getUriFor(LAYOUT), false, it)
      context.contentResolver.registerContentObserver(Settings.Global.getUriFor(ACTIVE), false, it)
    }
    // The first refresh runs at once, so the cache holds the current state before any change
    // arrives.
    refresh()
  }
}

/*
 * Moves a video surface owned by another app into a host surface and back again, working inside
 * the window manager. findSources walks a display's pinned tasks and overlay windows to build
 * candidate sources. applyDock hangs a source surface under a dock surface, then scales, positions
 * and crops the dock to fit the host. restore puts the surface back under its native parent and
 * layer and clears every docking field, and restoreDeadHost runs that under the window lock when
 * the host's binder dies.
 */
package io.github.caldalin.nextep.systemserver

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.view.SurfaceControl
import android.view.WindowManager
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoGeometry
import java.util.function.Consumer

/**
 * All docking state is process-wide; fields marked volatile are the ones meant to be read from
 * other threads.
 */
object ControlAreaVideoController {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var host: Host? = null
    private var embedded: Embedded? = null
    private var floatingPip: Source? = null
    @Volatile private var nativePlayback: NativePlayback? = null
    @Volatile private var nativeInputCrop: SurfaceControl? = null
    @Volatile private var inputHandles: List<Any> = emptyList()
    @Volatile private var pipEmbedded = false
    /**
     * Cleared together with the host when the host's binder dies.
     */
    private var captureRequested = false

    /**
     * Acts only if the dead binder is still the current host's session, so a late death notice for
     * a replaced host does nothing. restoreNow runs before the host surface is released, so the
     * source leaves the dock that hangs under that surface first. Any failure is logged rather
     * than thrown.
     */
    private fun restoreDeadHost(binder: IBinder) {
        runCatching {
            withWindowLock {
                if (host?.session != binder) return@withWindowLock
                restoreNow()
                host?.surface?.release()
                host = null
                captureRequested = false
                requestTraversal()
            }
        }.onFailure { NeXtepLog.warn("control_video", "Dead video host restoration unavailable", it) }
    }

    private fun probeHostPlayback() {
        probeNativePlayback(true)
    }

    /**
     * Returns null for tasks, secure sources, any other package, a missing context or owner uid,
     * or a container whose mClient is not an IInterface; a failing constructor also gives null.
     */
    private fun resizeLink(source: Source): BilibiliResizeLink? {
        if (source.task || source.secure || source.packageName != "tv.danmaku.bili") return null
        val activityContext = context ?: return null
        val uid = source.ownerUid ?: return null
        val client = runCatching { ControlVideoReflect.field(source.container, "mClient") }.getOrNull()
            as? IInterface ?: return null
        return runCatching {
            BilibiliResizeLink(activityContext, handler, uid, client.asBinder())
        }.getOrNull()
    }

    private fun applyDock(current: Embedded, target: Host, transaction: SurfaceControl.Transaction) {
        val source = current.source
        // A PiP container that owns its surface is offset by its own bounds.
        val containerOffset = if (source.pip && source.surfaceOwner === source.container) {
            android.graphics.Point(source.bounds.left, source.bounds.top)
        } else {
            (ControlVideoReflect.field(source.surfaceOwner, "mLastSurfacePosition") as? Point)?.let(::Point)
                ?: Point().also { ControlVideoReflect.call(source.surfaceOwner, "getRelativePosition", it) }
        }
        // Only window sources carry surface insets; a nonzero left or top inset shifts the offset
        // by the container's own transform of those insets.
        if (!source.task) {
            val surfaceInsets = checkNotNull(
                ControlVideoReflect.field(
                    checkNotNull(attrs(source.container)),
                    "surfaceInsets",
                ) as? Rect
            )
            if (surfaceInsets.left != 0 || surfaceInsets.top != 0) {
                val offset = Point()
                ControlVideoReflect.callRequired(
                    source.container, "transformSurfaceInsetsPosition", offset, surfaceInsets,
                )
                containerOffset.offset(offset.x, offset.y)
            }
        }
        // Sizes are clamped to at least 1 so placement never divides by an empty source.
        val sourceWidth = source.bounds.width().coerceAtLeast(1)
        val sourceHeight = source.bounds.height().coerceAtLeast(1)
        val placement = ControlAreaVideoGeometry.place(
            sourceWidth,
            sourceHeight,
            target.width,
            target.height,
            target.fillViewport,
        )
        val ratio = placement.scale
        // A non-finite or non-positive scale throws here, before the transaction is touched.
        check(ratio.isFinite() && ratio > 0f)
        // The order matters: the dock goes under the host, then the source goes under the dock, so
        // the dock's matrix and crop apply to the source.
        transaction.reparent(current.dock, checkNotNull(target.surface))
        transaction.reparent(source.surface, current.dock)
        // The PiP chrome stays hidden while the video is docked.
        source.pipChrome?.takeIf { it.isValid }?.let { transaction.setVisibility(it, false) }
        // Inside the dock the source sits at layer 0; the dock is layer 1 under the host.
        transaction.setLayer(source.surface, 0)
        transaction.setLayer(current.dock, 1)
        // Example: offset (100, 50), source 1000x500, ratio 0.5, placement (20, 10) gives position
        // (-30, -15); the crop (100, 50, 1100, 550), scaled by 0.5, lands at 20..520 by 10..260.
        ControlVideoReflect.callRequired(transaction, "setMatrix", current.dock, ratio, 0f, 0f, ratio)
        // Scale the dock and shift it so the source's origin lands on the placement origin.
        transaction.setPosition(
            current.dock,
            placement.left - containerOffset.x * ratio,
            placement.top - containerOffset.y * ratio,
        )
        // Crop the dock to the source bounds in the source's own coordinates.
        transaction.setCrop(
            current.dock,
            Rect(
                containerOffset.x,
                containerOffset.y,
                containerOffset.x + sourceWidth,
                containerOffset.y + sourceHeight,
            ),
        )
        transaction.setVisibility(current.dock, true)
    }

    /**
     * Runs even when nothing is docked, so fields and input hooks are reset in every case.
     */
    private fun restore(transaction: SurfaceControl.Transaction) {
        embedded?.let { current ->
            if (current.source.surface.isValid) {
                val source = current.source
                val owner = source.surfaceOwner
                // Prefers the owner's current native parent and falls back to the parent saved
                // when docking; either must still be valid.
                val parent = nativeParent(owner)?.takeIf(SurfaceControl::isValid)
                    ?: current.fallbackParent.takeIf(SurfaceControl::isValid)
                // Put the surface back under its original parent and layer.
                transaction.reparent(source.surface, parent)
                // Restores the last relative layer when its anchor surface is still valid,
                // otherwise the plain last layer, which defaults to 0 when neither accessor yields
                // an Int.
                runCatching {
                    val relativeTo = (
                        ControlVideoReflect.call(owner, "getLastRelativeLayer")
                            ?: ControlVideoReflect.field(owner, "mLastRelativeToLayer")
                        ) as? SurfaceControl
                    val layer = ((
                        ControlVideoReflect.call(owner, "getLastLayer")
                            ?: ControlVideoReflect.field(owner, "mLastLayer")
                        ) as? Int) ?: 0
                    if (relativeTo != null && relativeTo.isValid) {
                        ControlVideoReflect.callRequired(
                            transaction, "setRelativeLayer", source.surface, relativeTo, layer,
                        )
                    } else {
                        transaction.setLayer(source.surface, layer)
                    }
                }.onFailure {
                    // Any reflection failure leaves the source at layer 0 under its parent.
                    transaction.setLayer(source.surface, 0)
                }
            }
            // PiP chrome hidden by applyDock gets back the container's current visibility.
            current.source?.pipChrome?.takeIf { it.isValid }?.let {
                transaction.setVisibility(it, visible(current.source.container))
            }
        }
        // The resize link and chrome are closed before the fields that hold them are cleared.
        embedded?.resize?.close()
        embedded?.chrome?.close()
        // A reference to the old embedding is kept so its dock can be detached and released after
        // the state is cleared.
        val closing = embedded
        embedded = null
        floatingPip = null
        nativePlayback = null
        nativeInputCrop = null
        inputHandles = emptyList()
        ControlAreaVideoInputHook.setFloatingPipInputAnchor(null, transaction = transaction)
        pipEmbedded = false
        ControlAreaVideoInputHook.restoreAll(transaction)
        closing?.let {
            // Each cleanup step has its own runCatching so one failure does not skip the rest.
            runCatching { if (it.dock.isValid) transaction.reparent(it.dock, null) }
            runCatching { it.dock.release() }
            runCatching { requestInputUpdate() }
        }
    }

    /**
     * Builds, applies and closes its own transaction; afterCommit runs on the committing thread
     * once the transaction is committed.
     */
    private fun restoreNow(afterCommit: (() -> Unit)? = null) {
        SurfaceControl.Transaction().use { transaction ->
            restore(transaction)
            if (afterCommit != null) {
                transaction.addTransactionCommittedListener(Runnable::run, afterCommit)
            }
            transaction.apply()
        }
    }

    private fun findSources(display: Any): List<Source> {
        // Insertion order is kept, so the root pinned task found first also comes first in the
        // result.
        val tasks = LinkedHashMap<Any, MutableList<Any>>()
        val activeTasks = mutableListOf<Source>()
        val displayArea = ControlVideoReflect.call(display, "getDefaultTaskDisplayArea")
        displayArea?.let { ControlVideoReflect.call(it, "getRootPinnedTask") }
            ?.let { root -> addPinnedTask(tasks, root) }
        ControlVideoReflect.callRequired(display, "forAllWindows", Consumer<Any> { window ->
            val attributes = attrs(window) ?: return@Consumer
            if (!visible(window)) return@Consumer
            // Non-overlay windows only attach to a pinned task through their activity; they never
            // become sources on their own.
            if (attributes.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                val activity = ControlVideoReflect.field(window, "mActivityRecord")
                if (activity != null) {
                    val task = ControlVideoReflect.call(window, "getTask")
                        ?: ControlVideoReflect.call(activity, "getTask")
                        ?: return@Consumer
                    addPinnedTask(tasks, task, window)
                }
                return@Consumer
            }
            // Overlay windows become standalone sources only for external packages that
            // videoPackage accepts.
            val owner = attributes.packageName?.takeIf { externalPackage(it) }
                ?: return@Consumer
            if (!videoPackage(owner)) return@Consumer
            source(window, owner, pip = false, task = false, windows = listOf(window))
                ?.let(activeTasks::add)
        }, true)
        // If no pinned task was reached through the display area or the windows, all tasks are
        // scanned as a fallback.
        if (tasks.isEmpty()) {
            ControlVideoReflect.call(display, "forAllTasks", Consumer<Any> { task -> addPinnedTask(tasks, task) }, true)
        }
        // A task's own windows are merged with windows attached during the walk, and duplicates
        // are removed.
        val pictureInPicture = tasks.mapNotNull { (task, attached) ->
            val windows = (windows(task) + attached).distinct()
            // The first non-starting window of an external package owns the task.
            val owner = windows.firstNotNullOfOrNull { window ->
                attrs(window)
                    ?.takeIf { it.type != WindowManager.LayoutParams.TYPE_APPLICATION_STARTING }
                    ?.packageName
                    ?.takeIf { externalPackage(it) }
            }
            owner?.let { source(task, it, pip = true, task = true, windows = windows) }
        }
        // PiP task sources come before overlay window sources.
        return pictureInPicture + activeTasks
    }

    /**
     * Ignores tasks that are not PiP; a PiP task is keyed by its root when that root is also PiP,
     * so nested tasks share one entry.
     */
    private fun addPinnedTask(
        tasks: MutableMap<Any, MutableList<Any>>,
        task: Any,
        window: Any? = null,
    ) {
        if (isPip(task)) {
            val root = ControlVideoReflect.call(task, "getRootTask")
                ?.takeIf { isPip(it) }
                ?: task
            tasks.getOrPut(root) { mutableListOf() }.also { if (window != null) it.add(window) }
        }
    }

}

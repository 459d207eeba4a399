/*
 * Keeps the single process-wide record of which window container is feeding the control-area
 * video, and publishes the resulting video state. The record is held through weak references and
 * numbered by a generation counter. Window-manager internals are reached only through reflection
 * on the stored service object, and each helper silently does nothing when a link in that chain is
 * missing. State is published on the main looper, and code that needs the window manager's global
 * lock runs through withWindowLock.
 */
package io.github.caldalin.nextep.systemserver

import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.SurfaceControl
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoContract
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import java.lang.ref.WeakReference

internal object ControlAreaVideoController {

    private const val TAG = "control_video"

    /**
     * Main-looper handler; publish always delivers state through it, so delivery happens after the
     * caller returns.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var service: Any? = null
    private var context: Context? = null
    private var embedded: Embedded? = null
    private var host: Host? = null
    private var lastState: ControlAreaVideoState? = null
    private var lastDiagnosticState: String? = null
    private var observedSource: WeakReference<Any>? = null
    private var observedSourceSurface: WeakReference<SurfaceControl>? = null
    private var observedSourceWasPip = false
    /**
     * Starts at 0, and sourceId reserves 0 for "no source", so real sources are numbered from 1.
     */
    private var sourceGeneration = 0L

    /**
     * Volatile so that a replaced list is seen by threads other than the writer without locking.
     */
    @Volatile
    private var inputHandles: List<Any> = emptyList()

    private data class Host(
        val session: IBinder,
        val surface: SurfaceControl?,
        val width: Int,
        val height: Int,
        val active: Boolean,
        val fillViewport: Boolean,
        val nativeInput: Boolean,
        val controlsVisible: Boolean,
        val death: IBinder.DeathRecipient,
    )

    private data class Embedded(
        val source: Source,
        val dock: SurfaceControl,
        val fallbackParent: SurfaceControl,
        val resize: BilibiliResizeLink?,
        val chrome: NativeVideoWindowControls.ChromeLease = NativeVideoWindowControls.ChromeLease(),
    )

    /**
     * Maps each window to the mHandle of its mInputWindowHandle, and drops windows where either
     * field is missing.
     */
    private fun inputHandles(windows: List<Any>): List<Any> =
        windows.mapNotNull { window ->
            val handle = ControlVideoReflect.field(window, "mInputWindowHandle") ?: return@mapNotNull null
            ControlVideoReflect.field(handle, "mHandle")
        }

    /**
     * Worked example: with no valid mLastRelativeToLayer and a container holding 3 children, the
     * anchor is the container's own surface at layer 4. With no source at all, relativeTo is null
     * and the layer is 1.
     */
    private fun updateFloatingPipInputOrder(
        source: Source?,
        suppliedDisplay: Any?,
        transaction: SurfaceControl.Transaction?,
    ) {
        val container = source?.container
        val lastRelative = container?.let {
            ControlVideoReflect.field(it, "mLastRelativeToLayer") as? SurfaceControl
        }?.takeIf(SurfaceControl::isValid)
        val relativeTo = lastRelative ?: container?.let {
            ControlVideoReflect.call(it, "getSurfaceControl") as? SurfaceControl
        }
        // Stack above the last known relative layer, otherwise above all children of the container.
        val requestedLayer = if (lastRelative != null) {
            ControlVideoReflect.field(checkNotNull(container), "mLastLayer") as? Int
        } else {
            container?.let { taskFragment ->
                ControlVideoReflect.call(taskFragment, "getChildCount") as? Int
            }
        } ?: 0
        ControlAreaVideoInputHook.setFloatingPipInputAnchor(
            relativeTo = relativeTo,
            requestedLayer = requestedLayer + 1,
            suppliedDisplay = suppliedDisplay,
            supplied = transaction,
        )
    }

    /**
     * Keeps the record while the source is still pip and attached; a non-Boolean isAttached result
     * counts as attached because only false clears it.
     */
    private fun forgetExitedPip() {
        if (!observedSourceWasPip) return
        val source = observedSource?.get()
        if (source != null &&
            isPip(source) &&
            ControlVideoReflect.call(source, "isAttached") != false
        ) {
            return
        }
        observedSource = null
        observedSourceSurface = null
        observedSourceWasPip = false
    }

    /**
     * Returns the same id while the container and surface match the recorded ones. Otherwise it
     * records the new pair and bumps the counter, for example 1, then 1 again for the same pair,
     * then 2 after the surface changes. A collected weak reference also counts as a change.
     */
    private fun sourceId(source: Source?): Long {
        if (source == null) return 0L
        val surface = observedSourceSurface?.get()
        if (
            observedSource?.get() === source.container &&
            surface !== null &&
            sameSurface(surface, source.surface)
        ) {
            return sourceGeneration
        }
        observedSource = WeakReference(source.container)
        observedSourceSurface = WeakReference(source.surface)
        observedSourceWasPip = source.pip
        sourceGeneration += 1L
        return sourceGeneration
    }

    /**
     * Equal states are dropped, and the log line is written only when its text changes. lastState
     * is set before the context check, so a state recorded while unbound suppresses an identical
     * later publish.
     */
    private fun publish(state: ControlAreaVideoState) {
        if (lastState == state) return
        val diagnostic = "Video state source=${state.sourceId} package=${state.packageName ?: "none"} " +
            "pip=${state.sourceIsPip} available=${state.available} " +
            "playbackControl=${state.canControlPlayback} embedded=${state.embedded} " +
            "nativeInput=${state.nativeInput} nativeSeek=${state.nativeSeekAvailable} " +
            "mediaProgress=${state.hasPlaybackProgress} mediaSeek=${state.canSeek} reason=${state.reason ?: "none"}"
        if (lastDiagnosticState != diagnostic) {
            lastDiagnosticState = diagnostic
            NeXtepLog.info(TAG, diagnostic)
        }
        lastState = state
        val boundContext = context ?: return
        // Delivery errors are logged as warnings and never propagate to the caller.
        handler.post {
            runCatching {
                ControlAreaVideoContract.publishState(boundContext, state)
            }.exceptionOrNull()?.let { error ->
                NeXtepLog.warn(TAG, "Video state unavailable", error)
            }
        }
    }

    private fun requestTraversal() {
        val windowService = service ?: return
        ControlVideoReflect.field(windowService, "mWindowPlacerLocked")
            ?.let { ControlVideoReflect.call(it, "requestTraversal") }
    }

    /**
     * Marks the input windows as needing an update before asking the input monitor of the default
     * display to apply it.
     */
    private fun requestInputUpdate() {
        val windowService = service ?: return
        val root = ControlVideoReflect.field(windowService, "mRoot") ?: return
        val display = ControlVideoReflect.call(root, "getDefaultDisplay") ?: return
        val monitor = ControlVideoReflect.call(display, "getInputMonitor") ?: return
        ControlVideoReflect.call(monitor, "setUpdateInputWindowsNeededLw")
        ControlVideoReflect.call(monitor, "updateInputWindowsLw", true)
    }

    /**
     * Returns null without running block when the service or mGlobalLock is unavailable, so a null
     * result alone cannot tell this apart from block returning null.
     */
    private fun <T> withWindowLock(block: () -> T): T? {
        val windowService = service ?: return null
        val lock = ControlVideoReflect.field(windowService, "mGlobalLock") ?: return null
        return synchronized(lock) { block() }
    }
}

/*
 * Embeds the front app's video window into a host surface on the default display, publishes a
 * playback state for it, and carries out playback commands for it. prepare runs for each display
 * traversal with a transaction. It first starts initialize, which registers the broadcast receiver
 * once, and then decides whether to embed, keep or drop a source before it publishes a
 * ControlAreaVideoState. Commands arrive through handlePlaybackCommand, which looks up the source
 * under the window lock, dispatches the command, and then schedules a media refresh. Both paths
 * share embedded, captureRequested, the remembered rejection and floatingPip.
 */
package io.github.caldalin.nextep.systemserver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.session.MediaSession
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.SurfaceControl
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.util.concurrent.atomic.AtomicBoolean

object ControlAreaVideoController {
    /**
     * Holds the dock surface only while the host takes native input, the embedded source is not
     * PiP and the input hook can interact with its windows; otherwise it is null. It is volatile
     * so that other threads see the value prepare writes.
     */
    @Volatile
    private var nativeInputCrop: SurfaceControl? = null

    @Volatile
    private var pipEmbedded: Boolean = false

    /**
     * Receiver callbacks, the playback probe and the delayed media refresh all run on the main
     * looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards initialize so it runs once. It is set back to false if receiver registration fails,
     * so a later prepare tries again.
     */
    private val starting = AtomicBoolean(false)
    /**
     * Uses a single Runnable instance, so removeCallbacks can cancel a pending refresh before a
     * new one is posted.
     */
    private val mediaRefresh = Runnable(::pollMediaPackages)

    private var context: Context? = null
    private var service: Any? = null
    private var host: Host? = null
    private var embedded: Embedded? = null
    /**
     * A value of zero or less makes any front source eligible for capture.
     */
    private var requestedSourceId = 0L
    /**
     * A one-shot flag: prepare clears it after it has evaluated the request.
     */
    private var captureRequested = false

    private var floatingPip: Source? = null

    private var lastState: ControlAreaVideoState? = null
    /**
     * Only an "unsupported" outcome is stored here, and prepare clears it once a different source
     * comes to the front.
     */
    private var rejectedSource: Source? = null
    private var rejectionReason: String? = null
    /**
     * Makes the embedding failure warning appear in the log only once.
     */
    private var failureReported = false

    @Volatile
    private var inputHandles: List<Any> = emptyList()

    @Volatile
    private var systemUiUid: Int? = null

    /**
     * With a transaction, the windows are restored as part of that transaction; without one, they
     * are restored immediately. The traversal then lets prepare recompute the state.
     */
    fun onInputFailure(transaction: SurfaceControl.Transaction? = null) = withWindowLock {
        captureRequested = false
        if (transaction != null) {
            restore(transaction)
        } else {
            restoreNow()
        }
        requestTraversal()
    }

    /**
     * Any exception from the reflective calls propagates to the caller; true is returned only when
     * every step succeeds.
     */
    private fun expandPip(
        source: Source,
        activity: Any?,
        docked: Boolean,
    ): Boolean {
        // A pending capture is dropped when the PiP is docked or when nothing is embedded yet.
        if (docked || embedded == null) captureRequested = false
        return try {
            if (docked) restoreNow()
            floatingPip = null
            ControlAreaVideoInputHook.setFloatingPipInputAnchor(null)
            ControlVideoReflect.callRequired(source.container, "dismissPip")
            forgetExitedPip()
            // Moves the activity's task to the front when it can be found, and the source
            // container otherwise.
            ControlVideoReflect.call(activity?.let { ControlVideoReflect.call(it, "getTask") }
                ?: source.container, "moveToFront", "NeXtep open docked PiP")
            true
        } finally {
            // Runs even when dismissPip throws, so lastState is always cleared and a traversal is
            // always requested.
            lastState = null
            requestTraversal()
        }
    }

    fun prepare(display: Any, transaction: SurfaceControl.Transaction, nativeLayers: NativeFloatingWindowLayerHooker) {
        // Only display 0 is handled; every other display returns without any change.
        if (ControlVideoReflect.call(display, "getDisplayId") != 0) return
        initialize(display)
        forgetExitedPip()
        val current = host?.takeIf { it.active }
        val surface = current?.surface
        // Needs an active host with a valid surface larger than 1x1 and an observed geometry;
        // otherwise the windows are restored and nothing is published.
        if (current == null || surface == null || !surface.isValid || current.width <= 1 || current.height <= 1 ||
            SystemServerWorkspaceBridge.observedActiveGeometry() == null
        ) {
            restore(transaction)
            return
        }
        // Any exception in the block below leads to the all-off state published in onFailure.
        runCatching {
            val sources = findSources(display)
            val firstSource = sources.firstOrNull()
            // A rejection only applies while the same source stays in front.
            val rejected = rejectedSource
            // For example, if a rejection was stored for container A and container B is now in
            // front, it is cleared; if the container is the same but the surface differs, it is
            // also cleared.
            if (rejectionReason != null && (rejected?.container !== firstSource?.container ||
                    rejected != null && !sameSurface(rejected.surface, firstSource?.surface))
            ) {
                rejectedSource = null
                rejectionReason = null
            }
            embedded?.let { active ->
                val visible = sources.firstOrNull { visible ->
                    visible.container === active.source.container &&
                        sameSurface(visible.surface, active.source.surface)
                }
                // The embedding is dropped once its source is hidden or becomes secure; otherwise
                // the fresh snapshot replaces the old one.
                if (visible == null || visible.secure) {
                    restore(transaction)
                    captureRequested = false
                } else embedded = active.copy(source = visible)
            }
            var reason = rejectionReason
            val requestable = requestedSourceId
            if (captureRequested && embedded == null) {
                captureRequested = false
                val source = sources.firstOrNull()
                // With requestedSourceId 0 any front source qualifies; with 42 only a source whose
                // sourceId is 42 qualifies. An ineligible request keeps the earlier reason and
                // embeds nothing.
                val eligible = requestable <= 0L || requestable == sourceId(source)
                // The checks run in order, and the first one that fails supplies the reason.
                reason = if (!eligible) reason else when {
                    !ControlAreaVideoInputHook.isReady() -> "unsupported"
                    source == null -> "no_source"
                    source.secure -> "secure"
                    inTransition(source) -> "transitioning"
                    else -> {
                        val parent = nativeParent(source.surfaceOwner)
                            ?.takeIf { it.isValid }
                        if (parent == null) "not_ready" else {
                            // Reads current.surface again; it was non-null in the check at the
                            // top.
                            embedded = Embedded(source, newDock(checkNotNull(current.surface)), parent,
                                resizeLink(source))
                            if (!source.task && source.packageName == "tv.danmaku.bili") {
                                handler.post { probeNativePlayback() }
                            }
                            reason
                        }
                    }
                }
                // Only "unsupported" is remembered; the other reasons allow the next request to
                // try again.
                if (reason == "unsupported") {
                    rejectedSource = source
                    rejectionReason = reason
                }
            }
            // Runs on every prepare while a source is embedded, so the input handles and the crop
            // follow the source's current windows.
            embedded?.let { active ->
                val source = active.source
                inputHandles = inputHandles(source.windows)
                pipEmbedded = source.pip
                nativeInputCrop = (active.dock.takeIf {
                    current.nativeInput && !source.pip &&
                        ControlAreaVideoInputHook.canInteract(inputHandles)
                })
                // The dock and resize are applied only when the source's windows were suppressed;
                // otherwise they are restored and a reason is set.
                if (ControlAreaVideoInputHook.suppressCurrent(
                        transaction, source.windows, display)
                ) {
                    applyDock(active, current, transaction)
                    active.resize?.update(current.width, current.height, current.fillViewport)
                } else {
                    // Restore uncovered windows, but keep failed capability in state.
                    restore(transaction)
                    reason = if (!ControlAreaVideoInputHook.isReady()) "unsupported" else "not_ready"
                    if (reason == "unsupported") {
                        rejectedSource = source
                        rejectionReason = reason
                    }
                }
            }
            // The first PiP source whose container is not owned through ownsTask becomes the
            // floating PiP.
            floatingPip = sources.firstOrNull { it.pip && !ownsTask(it.container) }
            updateFloatingPipInputOrder(floatingPip, display, transaction)
            // The embedded source takes precedence; if there is none, the front source is used.
            val visibleSource = embedded?.source ?: sources.firstOrNull()
            val playback = visibleSource?.let { playbackFor(it) }
            val pipPlayback = visibleSource?.let { pipPlaybackFor(it) }
            val nativePlayback = visibleSource?.let { hasNativePlayback(it) } == true
            // The capture reason wins, then "secure", then "transitioning", but "transitioning"
            // applies only when nothing is embedded.
            val playbackUnavailableReason = reason ?: when {
                visibleSource?.secure == true -> "secure"
                embedded == null && visibleSource?.let { inTransition(it) } == true ->
                    "transitioning"
                else -> null
            }
            // The playing flag falls back from PiP playback to media playback and then to true.
            // Speed is reported only while playback is advancing, and is 0 otherwise.
            publish(ControlAreaVideoState(visibleSource != null, embedded != null,
                visibleSource?.packageName, sourceId(visibleSource), playbackUnavailableReason,
                current.session, releaseToken, pipPlayback?.playing ?: playback?.playing ?: true,
                pipPlayback != null || playback?.canControl == true || nativePlayback,
                nativePlayback || pipPlayback != null && pipPlayback.playing == null,
                embedded != null && nativeInputCrop != null, visibleSource?.bounds?.width() ?: 0,
                visibleSource?.bounds?.height() ?: 0,
                nativeInputCrop != null && visibleSource != null &&
                    nativeControlsFor(visibleSource)?.seekable == true,
                playback?.canSeek == true,
                playback?.durationMs ?: 0L, playback?.state?.position ?: -1L,
                playback?.state?.lastPositionUpdateTime ?: 0L,
                if (playback?.advancing == true) playback.state?.playbackSpeed ?: 0f else 0f,
                playback?.controller?.sessionToken, playback?.mediaId,
                visibleSource?.let { nativeControlsFor(it) }?.replacedClose,
                visibleSource != null &&
                    (visibleSource.pip || nativePlaybackFor(visibleSource)?.canReturnToApp == true),
                floatingPip?.bounds?.let(::Rect),
                floatingPip?.let { nativeLayers.pinnedMotionLayer(it.container) },
                visibleSource?.pip == true))
        }.onFailure { error ->
            runCatching { restore(transaction) }
            // A failure is published as an all-off state with the reason "unsupported" and keeps
            // the host session.
            captureRequested = false
            publish(ControlAreaVideoState(false, false, null, 0L, "unsupported", current.session,
                releaseToken, false, false, false, false, 0, 0, false, false,
                0L, 0L, 0L, 0f, null, null, null, false, null, null, false))
            if (!failureReported) {
                failureReported = true
                NeXtepLog.warn("control_video",
                    "Video embedding unavailable; retaining native window", error)
            }
        }
    }

    private fun initialize(display: Any) {
        if (!starting.get()) {
            // Returns quietly when a field is missing and leaves starting false, so the next
            // prepare retries.
            val service = ControlVideoReflect.field(display, "mWmService") ?: return
            val context = ControlVideoReflect.field(service, "mContext") as? Context
                ?: return
            // After the field checks, only one caller can win this and go on to set up the service
            // and context.
            if (!starting.compareAndSet(false, true)) return
            this.service = service
            this.context = context
            SystemServerWorkspaceBridge.startGeometryObservation(context)
            // Registration runs on the main handler; senders need STATUS_BAR_SERVICE, and the
            // receiver is exported.
            handler.post {
                runCatching {
                    systemUiUid = context.packageManager.getApplicationInfo("com.android.systemui", 0).uid
                    context.registerReceiver(receiver, IntentFilter().apply {
                        addAction("io.github.caldalin.nextep.action.CONTROL_VIDEO_HOST")
                        addAction("io.github.caldalin.nextep.action.CONTROL_VIDEO_COMMAND")
                        addAction(Intent.ACTION_SCREEN_OFF)
                    }, "android.permission.STATUS_BAR_SERVICE", handler,
                        Context.RECEIVER_EXPORTED)
                }.onFailure {
                    // Clearing the flag lets a later prepare attempt the registration again.
                    starting.set(false)
                    NeXtepLog.warn("control_video", "Video host bridge unavailable", it)
                }
            }
        }
    }

    private fun handlePlaybackCommand(
        session: IBinder,
        requestedId: Long,
        command: String?,
        value: Long,
        mediaSession: MediaSession.Token?,
        durationMs: Long,
        mediaId: String?,
    ) {
        // The lookup happens under the window lock, and only when the session matches the current
        // host; a mismatch or an unknown id ignores the command.
        val source = withWindowLock {
            host
                ?.takeIf { it.session === session }
                ?.let { findSources(checkNotNull(service)) }
                ?.firstOrNull { sourceId(it) == requestedId }
        } ?: return
        // The media packages are refreshed before a seek, so playbackFor below sees current
        // sessions.
        if (command == "seek") refreshMediaPackages()
        val playback = playbackFor(source)
        // A failed seek returns without the delayed refresh, while close and fullscreen fall
        // through to it.
        when (command) {
            "close" -> closeNativeSource(session, source)
            "fullscreen" -> returnToPlayer(session, source)
            "seek" -> if (playback == null ||
                !seekPlayback(session, source, playback, mediaSession, durationMs, mediaId, value)
            ) return
            else -> if (command == "toggle_playback" && hasNativePlayback(source)) {
                // Native toggling goes through the window client's executeCommand, and a
                // successful result triggers a traversal only if the source is still current.
                val client = ControlVideoReflect.field(source.container, "mClient")
                    ?: return
                NativeVideoWindowControls.request(NativeVideoWindowControls.Action.TOGGLE_PLAYBACK,
                    { isCurrentSource(session, source) },
                    { name, parameters, output ->
                        ControlVideoReflect.callRequired(client, "executeCommand", name, parameters, output)
                    },
                    { result ->
                        if (result.isSuccess && isCurrentSource(session, source)) requestTraversal()
                    })
            } else if (!dispatchPipPlayback(session, source, command) && playback?.canControl == true) {
                // Since && binds tighter than ||, this returns when a session token was given (or
                // a PiP toggle is requested) and it differs from the controller's token, or
                // whenever the source is no longer current.
                if ((mediaSession != null || source.pip && command == "toggle_playback") &&
                    playback.controller.sessionToken != mediaSession ||
                    !isCurrentSource(session, source)
                ) return
                // "play" maps to true and "pause" to false; any other command inverts the current
                // playing state.
                setPlayback(playback, when (command) {
                    "play" -> true
                    "pause" -> false
                    else -> !playback.playing
                })
            }
        }
        // Repeated commands within 150 ms collapse into a single media refresh.
        handler.removeCallbacks(mediaRefresh)
        handler.postDelayed(mediaRefresh, 150L)
    }
}

/*
 * Embeds a video source into a host surface and restores it, tracking state for the host, the
 * embedded source, PiP and media playback. Host requests arrive as broadcasts: screen-off restores
 * the video, and intents that pass trustedHost update the host, capture or release the source, or
 * pass playback commands on. The releaseToken binder serves calls from the caller whose uid
 * matches systemUiUid, either restoring the captured video or expanding a docked PiP by task id.
 * Most state changes happen inside withWindowLock and are followed by requestTraversal; the
 * volatile fields are read by the public query methods without that lock.
 * Embeds the front app's video window into a host surface on the default display, publishes a
 * playback state for it, and carries out playback commands for it. prepare runs for each display
 * traversal with a transaction. It first starts initialize, which registers the broadcast receiver
 * once, and then decides whether to embed, keep or drop a source before it publishes a
 * ControlAreaVideoState. Commands arrive through handlePlaybackCommand, which looks up the source
 * under the window lock, dispatches the command, and then schedules a media refresh. Both paths
 * share embedded, captureRequested, the remembered rejection and floatingPip.
 * Drives the video shown in a control area: returning to the player, closing the native source,
 * and setting play or pause through a media session or a picture-in-picture remote action. The
 * fields embedded, host, lastState and closingSource are shared state, and the lock-bound paths
 * read and write them inside withWindowLock. Each action first checks that the source is still
 * current, meaning the host's session binder and active flag match and the container and surface
 * are unchanged. Native requests report back through callbacks that post onto a main-looper
 * handler, where state is cleared and a traversal is requested.
 * Keeps one process-wide record of the host that embeds a video window in its control area, and
 * tracks how that video can be controlled. updateHost registers the host from an intent and binder
 * and links a death recipient to the binder. Playback control comes from two places: native window
 * controls, probed by reflection on the container's client and stored in nativePlayback, and media
 * sessions polled into mediaPlayback, where playbackFor picks one session per source. Shared state
 * is mostly touched under withWindowLock and on the main-looper handler. Asynchronous results are
 * rechecked with isCurrentSource before they are applied.
 * Moves a video surface owned by another app into a host surface and back again, working inside
 * the window manager. findSources walks a display's pinned tasks and overlay windows to build
 * candidate sources. applyDock hangs a source surface under a dock surface, then scales, positions
 * and crops the dock to fit the host. restore puts the surface back under its native parent and
 * layer and clears every docking field, and restoreDeadHost runs that under the window lock when
 * the host's binder dies.
 * All docking state is process-wide; fields marked volatile are the ones meant to be read from
 * other threads.
 * Builds descriptions of visible video surfaces from window-manager containers read through
 * reflection, and decides which packages count as video apps. A container yields a Source only
 * when its surface control is valid, it has visible windows and its bounds exceed one pixel on
 * each side; pinned tasks may use the owner's activity surface instead. Package checks combine two
 * fixed names, packages with playing or paused media sessions, and a cached category lookup run on
 * the main handler. While the host is active, a runnable re-posts itself every second to refresh
 * media sessions, publish them through volatile fields and request a traversal under the window
 * lock.
 * Window and media-session discovery, the video package lookup, and the media refresh cycle.
 * Keeps the single process-wide record of which window container is feeding the control-area
 * video, and publishes the resulting video state. The record is held through weak references and
 * numbered by a generation counter. Window-manager internals are reached only through reflection
 * on the stored service object, and each helper silently does nothing when a link in that chain is
 * missing. State is published on the main looper, and code that needs the window manager's global
 * lock runs through withWindowLock.
 * Holds the private records a control-area video controller works with: the window surface a video
 * comes from, a native control attachment or a probe for one, a picture-in-picture action, and a
 * media session snapshot. Playback links a session to a Source by package and optional uid, and
 * reads its PlaybackState to tell whether video is playing, which toggle applies, and whether
 * seeking works.
 */
package io.github.caldalin.nextep.systemserver

import android.app.KeyguardManager
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.KeyEvent
import android.view.SurfaceControl
import android.view.WindowManager
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.BilibiliVideoResize
import io.github.caldalin.nextep.workspace.ControlAreaVideoContract
import io.github.caldalin.nextep.workspace.ControlAreaVideoGeometry
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

object ControlAreaVideoController {
    /*
     * Receiver callbacks, the playback probe and the delayed media refresh all run on the main
     * looper.
     */
    /**
     * Main-looper handler; publish always delivers state through it, so delivery happens after the
     * caller returns.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Guards initialize so it runs once. It is set back to false if receiver registration fails,
     * so a later prepare tries again.
     */
    private val starting = AtomicBoolean(false)

    private var context: Context? = null

    private var service: Any? = null

    private var host: Host? = null

    private var embedded: Embedded? = null

    /**
     * Volatile so that isPipEmbedded can read it without withWindowLock.
     */
    @Volatile private var pipEmbedded = false

    /**
     * Holds the one close in flight; claimClosingSource refuses a second claim until one of the
     * release paths or applyCloseResult clears it.
     */
    private var closingSource: Source? = null

    /*
     * Cleared together with the host when the host's binder dies.
     */
    /**
     * A one-shot flag: prepare clears it after it has evaluated the request.
     */
    private var captureRequested = false

    private var lastState: ControlAreaVideoState? = null

    private var lastDiagnosticState: String? = null

    /**
     * Starts at 0, and sourceId reserves 0 for "no source", so real sources are numbered from 1.
     */
    private var sourceGeneration = 0L

    /**
     * Makes the embedding failure warning appear in the log only once.
     */
    private var failureReported = false

    /**
     * Volatile because a delayed handler task reads it outside withWindowLock, comparing it by
     * identity against the probe result it scheduled.
     */
    @Volatile
    private var nativePlayback: NativePlayback? = null

    private var observedSource: WeakReference<Any>? = null

    private var observedSourceSurface: WeakReference<SurfaceControl>? = null

    private var observedSourceWasPip = false

    private var rejectionReason: String? = null

    /**
     * Only an "unsupported" outcome is stored here, and prepare clears it once a different source
     * comes to the front.
     */
    private var rejectedSource: Source? = null

    /**
     * A value of zero or less makes any front source eligible for capture.
     */
    private var requestedSourceId = 0L

    /**
     * Cached category results: absent means not yet checked, false means checked and not video,
     * including a failed lookup, which is never retried.
     */
    private val videoPackages = ConcurrentHashMap<String, Boolean>()

    /**
     * Packages whose lookup is posted but not finished, so each package is queued at most once at
     * a time.
     */
    private val packageQueries = ConcurrentHashMap.newKeySet<String>()

    /**
     * Both volatile sets are replaced whole by the refresh, so readers on other threads see either
     * the old or the new snapshot.
     */
    @Volatile private var mediaPackages = emptySet<String>()

    @Volatile
    private var mediaPlayback: List<Playback> = emptyList()

    /**
     * Uptime in milliseconds of the last applied probe result; probeNativePlayback compares
     * against it to throttle re-probing.
     */
    private var nativePlaybackCheckedAt = 0L

    /**
     * Set under the lock before an inspection starts and cleared in its posted callback, so only
     * one probe is in flight at a time.
     */
    private var nativePlaybackProbePending = false

    private var floatingPip: Source? = null

    @Volatile
    private var systemUiUid: Int? = null

    /*
     * Volatile, like inputHandles, because inputCrop and ownsInputHandle read them without
     * withWindowLock.
     */
    /**
     * Holds the dock surface only while the host takes native input, the embedded source is not
     * PiP and the input hook can interact with its windows; otherwise it is null. It is volatile
     * so that other threads see the value prepare writes.
     */
    @Volatile
    private var nativeInputCrop: SurfaceControl? = null

    /**
     * Volatile so that a replaced list is seen by threads other than the writer without locking.
     */
    @Volatile
    private var inputHandles: List<Any> = emptyList()

    /*
     * Insertion order makes first() the oldest retired session, which is evicted once the set
     * grows past 128.
     */
    /**
     * A host intent from a session in this set is dropped and its surface released, but a restore
     * call on releaseToken for such a session is still accepted.
     */
    private val retiredSessions = LinkedHashSet<IBinder>()

    /*
     * One runnable instance is re-posted on every cycle.
     */
    /*
     * One shared Runnable lets removeCallbacks cancel a pending poll before rescheduling, so at
     * most one poll is queued.
     */
    /*
     * A single Runnable instance, so finishClose can remove a pending media poll before scheduling
     * the next one and at most one stays queued.
     */
    /*
     * One Runnable instance, so each post runs pollMediaPackages through the same object.
     */
    /**
     * Uses a single Runnable instance, so removeCallbacks can cancel a pending refresh before a
     * new one is posted.
     */
    private val mediaRefresh = Runnable(::pollMediaPackages)

    private val releaseToken = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // FIRST_CALL_TRANSACTION restores the captured video, OPEN_PIP_TRANSACTION expands a
            // docked PiP.
            if (code != IBinder.FIRST_CALL_TRANSACTION && code != ControlAreaVideoContract.OPEN_PIP_TRANSACTION) {
                return super.onTransact(code, data, reply, flags)
            }
            // Parcel.enforceInterface throws a SecurityException if the caller wrote a different
            // interface token, before any argument is read.
            data.enforceInterface(ControlAreaVideoContract.RELEASE_DESCRIPTOR)
            val callerUid = Binder.getCallingUid()
            val requestedSession = data.readStrongBinder()
            // If systemUiUid is still null, no caller uid can equal it, so every call is answered
            // as untrusted.
            val trusted = callerUid == systemUiUid
            if (code == ControlAreaVideoContract.OPEN_PIP_TRANSACTION) {
                val taskId = data.readInt()
                val opened = if (trusted && requestedSession != null) runCatching {
                    // Calling identity is cleared so the PiP work runs as this process and not as
                    // the caller, then restored in the finally block even if openDockedPip throws.
                    val identity = Binder.clearCallingIdentity()
                    try {
                        // withWindowLock can return null, and comparing with == true turns both
                        // null and false into false.
                        withWindowLock { openDockedPip(requestedSession, taskId) } == true
                    } finally {
                        Binder.restoreCallingIdentity(identity)
                    }
                }.onFailure { NeXtepLog.warn("control_video", "Unable to expand docked PiP", it) }
                    .getOrDefault(false) else false
                // A reply is written for untrusted callers and failures too, so the caller always
                // reads an int: 1 if the PiP was expanded, 0 otherwise.
                reply?.writeNoException()
                reply?.writeInt(if (opened) 1 else 0)
                return true
            }
            // Counted down once by the restore path, either the restoreNow callback or the commit
            // listener of the empty transaction.
            val restored = CountDownLatch(1)
            val accepted = if (trusted) withWindowLock {
                when {
                    requestedSession != null && host?.session == requestedSession -> {
                        captureRequested = false
                        restoreNow { restored.countDown() }
                        // The host is marked inactive, so later capture or release commands from
                        // the same session are ignored until updateHost runs again.
                        host = host?.copy(active = false)
                        requestTraversal()
                        true
                    }
                    requestedSession != null && requestedSession in retiredSessions -> {
                        // A retired session has nothing left to restore, so an empty transaction
                        // is applied and its commit listener releases the latch, which makes the
                        // reply wait for a commit.
                        SurfaceControl.Transaction().use { transaction ->
                            transaction.addTransactionCommittedListener(
                                Executor(Runnable::run),
                                { restored.countDown() },
                            )
                            transaction.apply()
                        }
                        true
                    }
                    else -> false
                }
            } ?: false else false
            // The latch is awaited after withWindowLock has returned; if nothing counts it down
            // within 500 ms, for example a restore that never commits, the reply is 0 although the
            // request was accepted.
            val restoredInTime = if (accepted) restored.await(500, TimeUnit.MILLISECONDS) else false
            reply?.writeNoException(); reply?.writeInt(if (restoredInTime) 1 else 0); return true
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen-off is handled before the trustedHost check, so any SCREEN_OFF delivery
            // restores the video and deactivates the host.
            if (intent.action == "android.intent.action.SCREEN_OFF") {
                runCatching {
                    withWindowLock {
                        captureRequested = false
                        restoreNow()
                        host = host?.copy(active = false)
                        requestTraversal()
                    }
                }.onFailure { NeXtepLog.warn("control_video", "Screen-off video restoration unavailable", it) }
            } else if (ControlAreaVideoContract.trustedHost(context, intent)) {
                // An intent without a session binder is ignored with no logging.
                val session = intent.extras?.getBinder(ControlAreaVideoContract.EXTRA_SESSION) ?: return
                val surface = intent.getParcelableExtra(ControlAreaVideoContract.EXTRA_SURFACE, SurfaceControl::class.java)
                runCatching {
                    val command = intent.getStringExtra(ControlAreaVideoContract.EXTRA_COMMAND)
                    // Playback commands are handled outside the window lock.
                    if (intent.action == ControlAreaVideoContract.ACTION_COMMAND &&
                        command in setOf(
                            ControlAreaVideoContract.COMMAND_PLAY,
                            ControlAreaVideoContract.COMMAND_PAUSE,
                            ControlAreaVideoContract.COMMAND_TOGGLE_PLAYBACK,
                            ControlAreaVideoContract.COMMAND_CLOSE,
                            ControlAreaVideoContract.COMMAND_SEEK,
                            ControlAreaVideoContract.COMMAND_FULLSCREEN,
                        )
                    ) {
                        // This return also skips the retiredSessions and active-host checks below,
                        // so playback commands are not matched against the current host here.
                        handlePlaybackCommand(
                            session,
                            intent.getLongExtra(ControlAreaVideoContract.EXTRA_SOURCE_ID, 0L),
                            command,
                            intent.getLongExtra(ControlAreaVideoContract.EXTRA_POSITION_MS, -1L),
                            intent.getParcelableExtra(ControlAreaVideoContract.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java),
                            intent.getLongExtra(ControlAreaVideoContract.EXTRA_DURATION_MS, 0L),
                            intent.getStringExtra(ControlAreaVideoContract.EXTRA_MEDIA_ID),
                        )
                        return
                    }
                    withWindowLock {
                        if (session in retiredSessions) {
                            // The surface is released because a retired session's surface is not
                            // kept.
                            surface?.release()
                            return@withWindowLock
                        }
                        when (intent.action) {
                            ControlAreaVideoContract.ACTION_HOST -> updateHost(intent, session, surface)
                            ControlAreaVideoContract.ACTION_COMMAND -> {
                                // Commands from any session other than the current active host are
                                // ignored, and lastState is left unchanged.
                                if (host?.session != session) return@withWindowLock
                                if (host?.active != true) return@withWindowLock
                                when (intent.getStringExtra(ControlAreaVideoContract.EXTRA_COMMAND)) {
                                    ControlAreaVideoContract.COMMAND_RELEASE -> {
                                        captureRequested = false
                                        // Both release and capture clear the last rejection, so a
                                        // new capture attempt is not blocked by an earlier one.
                                        rejectionReason = null
                                        rejectedSource = null
                                        restoreNow()
                                    }
                                    ControlAreaVideoContract.COMMAND_CAPTURE -> {
                                        rejectionReason = null
                                        rejectedSource = null
                                        // A missing source_id extra gives 0.
                                        requestedSourceId = intent.getLongExtra(ControlAreaVideoContract.EXTRA_SOURCE_ID, 0L)
                                        captureRequested = true
                                    }
                                }
                            }
                        }
                        // Reached after a host update or a command from the active host, including
                        // a command string that matches neither branch.
                        lastState = null
                        requestTraversal()
                    }
                }.onFailure { NeXtepLog.warn("control_video", "Video host request failed open", it) }
            }
        }
    }

    private val pipPlayLabels = setOf(
        "play", "play video", "resume", "resume video", "resume playback",
        "\u64ad\u653e", "\u64ad\u653e\u89c6\u9891", "\u64ad\u653e\u5f71\u7247",
        "\u7ee7\u7eed\u64ad\u653e", "\u7e7c\u7e8c\u64ad\u653e", "\u6062\u590d\u64ad\u653e",
        "\u6062\u5fa9\u64ad\u653e", "\u518d\u751f", "\uc7ac\uc0dd",
    )

    private val pipPauseLabels = setOf(
        "pause", "pause video", "pause playback",
        "\u6682\u505c", "\u66ab\u505c", "\u6682\u505c\u64ad\u653e", "\u66ab\u505c\u64ad\u653e",
        "\u6682\u505c\u89c6\u9891", "\u6682\u505c\u5f71\u7247", "\u66ab\u505c\u5f71\u7247",
        "\u4e00\u6642\u505c\u6b62", "\uc77c\uc2dc\uc911\uc9c0", "\uc77c\uc2dc \uc911\uc9c0",
    )

    /*
     * Matches one of three separator characters, with any whitespace around it.
     */
    /**
     * Matches a slash, a full-width slash or an ideographic comma together with any surrounding
     * whitespace, so "play ／ pause" normalises to "play/pause".
     */
    private val pipToggleSeparator = Regex("""\s*[/／、]\s*""")

    private val pipToggleLabels = setOf(
        "play/pause", "pause/play", "toggle playback",
        "\u64ad\u653e/\u6682\u505c", "\u6682\u505c/\u64ad\u653e", "\u64ad\u653e/\u66ab\u505c",
        "\u66ab\u505c/\u64ad\u653e", "\u64ad\u653e/\u6682\u505c\u64ad\u653e",
        "\u64ad\u653e/\u66ab\u505c\u64ad\u653e", "\u518d\u751f/\u4e00\u6642\u505c\u6b62",
        "\uc7ac\uc0dd/\uc77c\uc2dc\uc911\uc9c0", "\uc7ac\uc0dd/\uc77c\uc2dc \uc911\uc9c0",
    )

    /**
     * Compares by reference, so an equal but different handle object is not owned.
     */
    fun ownsInputHandle(handle: Any): Boolean = inputHandles.any { it === handle }

    fun isPipEmbedded(): Boolean = pipEmbedded

    /**
     * Returns the crop surface only for a handle in inputHandles, otherwise null.
     */
    fun inputCrop(handle: Any): SurfaceControl? =
        nativeInputCrop?.takeIf { ownsInputHandle(handle) }

    /**
     * True only when the embedded source is a task source whose container is this same object;
     * false when nothing is embedded.
     */
    fun ownsTask(task: Any): Boolean = embedded?.source?.let { it.task && it.container === task } == true

    private fun openDockedPip(session: IBinder?, taskId: Int): Boolean {
        val activeHost = host ?: return false
        // Requires the same session as the current host, an active host and a positive task id.
        if (activeHost.session != session || !activeHost.active || taskId <= 0) return false
        val dockedSource = embedded?.source
        // The docked source is tried before floatingPip, and listOfNotNull drops whichever of them
        // is null.
        for (candidate in listOfNotNull(dockedSource, floatingPip)) {
            if (!candidate.pip || !isPip(candidate.container)) continue
            val activity = pipActivity(candidate)
            val task = activity?.let { ControlVideoReflect.call(it, "getTask") }
            // A candidate matches if its container's mTaskId or its activity's task mTaskId equals
            // taskId; the first match is expanded and its result returned.
            if (ControlVideoReflect.field(candidate.container, "mTaskId") == taskId ||
                task != null && ControlVideoReflect.field(task, "mTaskId") == taskId
            ) {
                // The last argument tells expandPip whether the matched candidate is the one
                // currently embedded.
                return expandPip(candidate, activity, dockedSource === candidate)
            }
        }
        return false
    }

    /**
     * Uses surfaceOwner when it is a different object from the container, otherwise asks the
     * container for its top non-finishing activity through reflection, which may return null.
     */
    private fun pipActivity(source: Source): Any? =
        if (source.surfaceOwner !== source.container) source.surfaceOwner
        else ControlVideoReflect.call(source.container, "getTopNonFinishingActivity")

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
                    !ControlAreaVideoInputHook.isReady -> "unsupported"
                    source == null -> "no_source"
                    source.secure -> "secure"
                    inTransition(source) -> "transitioning"
                    else -> {
                        val parent = nativeParent(source.surfaceOwner)
                            ?.takeIf { it.isValid }
                        if (parent == null) ControlAreaVideoContract.REASON_NOT_READY else {
                            // Reads current.surface again; it was non-null in the check at the
                            // top.
                            embedded = Embedded(source, newDock(checkNotNull(current.surface)), parent,
                                resizeLink(source))
                            if (!source.task && source.packageName == BilibiliVideoResize.PACKAGE) {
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
                    reason = if (!ControlAreaVideoInputHook.isReady) "unsupported" else ControlAreaVideoContract.REASON_NOT_READY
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
                        addAction(ControlAreaVideoContract.ACTION_HOST)
                        addAction(ControlAreaVideoContract.ACTION_COMMAND)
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
                ?.let { ControlVideoReflect.field(checkNotNull(service), "mRoot") }
                ?.let { ControlVideoReflect.call(it, "getDefaultDisplay") }?.let(::findSources)
                ?.firstOrNull { sourceId(it) == requestedId }
        } ?: return
        // The media packages are refreshed before a seek, so playbackFor below sees current
        // sessions.
        if (command == ControlAreaVideoContract.COMMAND_SEEK) refreshMediaPackages()
        val playback = playbackFor(source)
        // A failed seek returns without the delayed refresh, while close and fullscreen fall
        // through to it.
        when (command) {
            ControlAreaVideoContract.COMMAND_CLOSE -> closeNativeSource(session, source)
            ControlAreaVideoContract.COMMAND_FULLSCREEN -> returnToPlayer(session, source)
            ControlAreaVideoContract.COMMAND_SEEK -> if (playback == null ||
                !seekPlayback(session, source, playback, mediaSession, durationMs, mediaId, value)
            ) return
            else -> if (command == ControlAreaVideoContract.COMMAND_TOGGLE_PLAYBACK && hasNativePlayback(source)) {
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
                if ((mediaSession != null || source.pip && command == ControlAreaVideoContract.COMMAND_TOGGLE_PLAYBACK) &&
                    playback.controller.sessionToken != mediaSession ||
                    !isCurrentSource(session, source)
                ) return
                // "play" maps to true and "pause" to false; any other command inverts the current
                // playing state.
                setPlayback(playback, when (command) {
                    ControlAreaVideoContract.COMMAND_PLAY -> true
                    ControlAreaVideoContract.COMMAND_PAUSE -> false
                    else -> !playback.playing
                })
            }
        }
        // Repeated commands within 150 ms collapse into a single media refresh.
        handler.removeCallbacks(mediaRefresh)
        handler.postDelayed(mediaRefresh, 150L)
    }

    private fun matchingSource(binder: IBinder, id: Long): Source? {
        val current = embedded?.source ?: return null
        // Zero or negative ids never match, and neither does a binder other than the host's
        // session or an inactive host.
        if (host?.session != binder || host?.active != true || id <= 0L || sourceId(current) != id) return null
        return current
    }

    private fun checkCurrentSource(binder: IBinder, source: Source): Boolean =
        isCurrentSource(binder, source)

    private fun executeCommandOn(session: Any, command: String, options: String, sink: ParcelFileDescriptor?) {
        ControlVideoReflect.callRequired(session, "executeCommand", command, options, sink)
    }

    private fun onNativeClickResult(
        binder: IBinder,
        source: Source,
        fallback: MediaSession.Token?,
        result: Result<Any?>,
    ) {
        // Only a not-invoked failure switches to the media-session fallback, posted so it runs on
        // the main looper; other failures are only logged, and success does nothing.
        if (result.exceptionOrNull() is NativeVideoWindowControls.NotInvokedException) {
            handler.post {
                useFallbackOnHandler(binder, source, fallback)
            }
        } else {
            result.exceptionOrNull()?.let { NeXtepLog.warn("control_video", "Native playback click returned no confirmation", it) }
        }
    }

    private fun useFallbackOnHandler(binder: IBinder, source: Source, token: MediaSession.Token?) {
        useMediaPlaybackFallback(binder, source, token)
    }

    private fun returnToPlayer(session: IBinder, source: Source) {
        // A PiP source is expanded under the window lock, a task source is left alone, and any
        // other source needs a native playback that can return to the app plus the container's
        // mClient.
        if (source.pip) {
            withWindowLock {
                expandPipIfCurrent(session, source)
            }
            return
        }
        if (source.task) return
        val lease = nativePlaybackFor(source)?.takeIf { it.canReturnToApp }?.chrome ?: return
        val client = ControlVideoReflect.field(source.container, "mClient") ?: return
        // When originated is true, onReturnResult may retry once; it is true only for this one
        // package.
        val originated = source.packageName == BilibiliVideoResize.PACKAGE
        requestReturn(session, source, lease, client, originated)
    }

    private fun expandPipIfCurrent(binder: IBinder, source: Source) {
        // Checks again under the lock because the source may have changed since the caller looked.
        if (!checkCurrentSource(binder, source)) return
        if (!isPip(source.container)) return
        expandPip(source, pipActivity(source), docked = true)
    }

    private fun requestReturn(
        binder: IBinder,
        source: Source,
        lease: NativeVideoWindowControls.ChromeLease,
        client: Any,
        originated: Boolean,
    ) {
        // The guard ties the request to this binder, source and lease, and commands go to the
        // client's executeCommand.
        NativeVideoWindowControls.request(
            NativeVideoWindowControls.Action.FULLSCREEN,
            { isCurrentSource(binder, source, lease) },
            { command, options, sink -> executeCommandOn(client, command, options, sink) },
            { result ->
                onReturnResult(originated, binder, source, lease, client, result)
            },
        )
    }

    private fun onReturnResult(
        originated: Boolean,
        binder: IBinder,
        source: Source,
        lease: NativeVideoWindowControls.ChromeLease,
        client: Any,
        result: Result<Any?>,
    ) {
        // Retry once after a short delay when the first fullscreen request was not invoked.
        if (originated && result.exceptionOrNull() is NativeVideoWindowControls.NotInvokedException) {
            // The retry passes originated = false, so a second not-invoked result takes the else
            // branch. That limits this path to one retry, 200 ms after the first attempt.
            handler.postDelayed(
                {
                    retryReturn(binder, source, lease, client)
                },
                200L,
            )
        } else {
            result.exceptionOrNull()?.let {
                NeXtepLog.warn("control_video", "Native fullscreen action was not confirmed", it)
            }
            // Any outcome that is not retried, success included, clears lastState on the handler.
            handler.post { clearStateAfterReturn() }
        }
    }

    private fun retryReturn(
        binder: IBinder,
        source: Source,
        lease: NativeVideoWindowControls.ChromeLease,
        client: Any,
    ) {
        // When the source or lease is no longer current, the retry is dropped and lastState is
        // left as it is.
        if (isCurrentSource(binder, source, lease)) {
            requestReturn(binder, source, lease, client, originated = false)
        }
    }

    private fun clearStateAfterReturn() {
        withWindowLock {
            lastState = null
            requestTraversal()
        }
    }

    private fun closeNativeSource(session: IBinder, source: Source) {
        // If another close already holds the claim, this call returns without doing anything.
        if (withWindowLock { claimClosingSource(source) } != true) return
        if (source.task) {
            try {
                // A missing mTaskId throws, and a failed removeTask is rethrown by getOrThrow; in
                // both cases the finally block still releases the claim before the exception
                // reaches the caller.
                val taskId = checkNotNull(ControlVideoReflect.field(source.container, "mTaskId") as? Int)
                ActivityTaskManagerCompat.removeTask(taskId).getOrThrow()
            } finally {
                withWindowLock { releaseClosingSource() }
            }
            return
        }
        // Without a client the claim is released but no traversal is requested.
        val client = ControlVideoReflect.field(source.container, "mClient")
            ?: return withWindowLock { releaseClosingSourceOnly() } ?: Unit
        NativeVideoWindowClose.request(
            { isSameSourceHeld(session, source) },
            { command, options, sink -> executeCommandOn(client, command, options, sink) },
            { result -> scheduleCloseResult(source, result) },
        )
    }

    private fun claimClosingSource(closingSource: Source): Boolean {
        if (ControlAreaVideoController.closingSource != null) return false
        ControlAreaVideoController.closingSource = closingSource
        return true
    }

    private fun releaseClosingSource() {
        closingSource = null
        requestTraversal()
    }

    private fun releaseClosingSourceOnly() {
        closingSource = null
    }

    /**
     * Comparing with true turns any other result of the locked block into false.
     */
    private fun isSameSourceHeld(binder: IBinder, source: Source): Boolean =
        withWindowLock {
            isSourceStillEmbedded(binder, source)
        } == true

    private fun isSourceStillEmbedded(binder: IBinder, source: Source): Boolean =
        host?.session == binder &&
            host?.active == true &&
            embedded?.source?.container === source.container &&
            sameSurface(source.surface, embedded?.source?.surface)

    private fun scheduleCloseResult(source: Source, result: Result<Unit>) {
        // The close result is applied 150 ms after the native request reports back.
        handler.postDelayed({ finishClose(source, result) }, 150L)
    }

    private fun finishClose(source: Source, result: Result<Unit>) {
        withWindowLock {
            applyCloseResult(source, result)
        }
        // The pending poll is removed first, so the media poll runs once, 150 ms after the close
        // is applied.
        handler.removeCallbacks(mediaRefresh)
        handler.postDelayed(mediaRefresh, 150L)
    }

    private fun applyCloseResult(source: Source, result: Result<Unit>) {
        // A failure is logged only while the surface is still valid and the container visible;
        // once the source is gone, the failure stays silent.
        if (source.surface.isValid && visible(source.container)) {
            result.exceptionOrNull()?.let {
                NeXtepLog.warn("control_video", "Native video close unavailable; keeping source visible", it)
            }
        }
        // The claim is cleared only if it still holds this exact source, by identity.
        if (closingSource === source) closingSource = null
        lastState = null
        requestTraversal()
    }

    private fun setPlayback(playback: Playback, playing: Boolean) {
        val controller = playback.controller
        // With no playback state, nothing is sent.
        val state = controller.playbackState ?: return
        // Rebuilds the playback with the controller's current state, so the check below uses it
        // instead of the stored one.
        val current = playback.copy(state = state)
        if (current.playing == playing) return
        // Example: for playing = true the code looks for ACTION_PLAY, then for ACTION_PLAY_PAUSE;
        // if neither bit is set, nothing is sent.
        val action = if (playing) PlaybackState.ACTION_PLAY else PlaybackState.ACTION_PAUSE
        // Without a dedicated play or pause action, fall back to the play/pause media key.
        if (current.state.actions and action != 0L) if (playing) {
            controller.transportControls.play()
        } else {
            controller.transportControls.pause()
        } else if (current.state.actions and PlaybackState.ACTION_PLAY_PAUSE != 0L) {
            // A DOWN followed by an UP makes one full key press.
            controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            controller.dispatchMediaButtonEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        }
    }

    private fun dispatchPipPlayback(
        session: IBinder,
        source: Source,
        command: String?,
    ): Boolean {
        if (!source.pip) return false
        val playback = withWindowLock { pipPlaybackIfCurrent(session, source) } ?: return false
        // Any command other than play or pause maps to null, and the action is then sent without a
        // state check.
        val desired = when (command) {
            ControlAreaVideoContract.COMMAND_PLAY -> true
            ControlAreaVideoContract.COMMAND_PAUSE -> false
            else -> null
        }
        if (desired != null) {
            // An explicit play or pause with an unknown state fails, and one that already matches
            // the current state succeeds without sending anything.
            val current = playback.playing ?: return false
            if (desired == current) return true
        }
        // Sends the action's PendingIntent; the return value reports only whether the send threw.
        val sent = runCatching { playback.action.actionIntent.send() }
        sent.exceptionOrNull()?.let { NeXtepLog.warn("control_video", "Native PiP playback action failed", it) }
        return sent.isSuccess
    }

    private fun pipPlaybackIfCurrent(binder: IBinder, source: Source): PipPlayback? {
        if (!checkCurrentSource(binder, source)) return null
        return pipPlaybackFor(source)
    }

    private fun pipPlaybackFor(source: Source): PipPlayback? {
        if (!source.pip) return null
        // Uses the surface owner when it differs from the container, otherwise the container's top
        // non-finishing activity.
        val activity = if (source.surfaceOwner !== source.container) {
            source.surfaceOwner
        } else {
            ControlVideoReflect.call(source.container, "getTopNonFinishingActivity") ?: return null
        }
        // Reads the field first and calls the getter only when the field gives null.
        val args = ControlVideoReflect.field(activity, "pictureInPictureArgs")
            ?: ControlVideoReflect.call(activity, "getPictureInPictureArgs")
            ?: return null
        val actions = ControlVideoReflect.call(args, "getActions") as? List<*> ?: return null
        val playbacks = actions.mapNotNull { item ->
            val action = item as? RemoteAction ?: return@mapNotNull null
            // Keeps only enabled actions created by the source's package, and by its uid when that
            // is known.
            if (!action.isEnabled || action.actionIntent.creatorPackage != source.packageName) return@mapNotNull null
            if (source.ownerUid != null && action.actionIntent.creatorUid != source.ownerUid) return@mapNotNull null
            // Title and content description are trimmed and lowercased with Locale.ROOT before
            // matching.
            val labels = listOf(action.title, action.contentDescription).map {
                it.toString().trim().lowercase(Locale.ROOT)
            }
            val hasPause = labels.any { it in pipPauseLabels }
            val hasPlay = labels.any { it in pipPlayLabels }
            when {
                // An action matching both pause and play labels is ambiguous and is dropped. A
                // pause label alone means playback is running, so playing = true.
                hasPause && hasPlay -> null
                hasPause -> PipPlayback(action, true)
                hasPlay -> PipPlayback(action, false)
                // Toggle labels are compared after their separators are normalised to "/", and
                // give a state-less PipPlayback.
                labels.any { it.replace(pipToggleSeparator, "/") in pipToggleLabels } ->
                    PipPlayback(action, null)
                else -> null
            }
        }
        // Prefer a single action with a known state, then a single toggle action.
        return playbacks.singleOrNull { it.playing != null } ?: playbacks.singleOrNull { it.playing == null }
    }

    private fun useMediaPlaybackFallback(
        session: IBinder,
        source: Source,
        expectedMediaSession: MediaSession.Token?,
    ) {
        if (!isCurrentSource(session, source)) return
        withWindowLock {
            // Only the native entry for the same container and surface loses its playback toggle,
            // so hasNativePlayback then reports false for this source.
            nativePlayback?.let { native ->
                if (native.source.container !== source.container ||
                    !sameSurface(native.source.surface, source.surface)
                ) return@let
                nativePlayback = native.copy(
                    controls = native.controls.copy(
                        playbackToggle = null,
                    ),
                )
            }
            lastState = null
            requestTraversal()
        }
        runCatching {
            refreshMediaPackages()
            val playback = playbackFor(source) ?: return@runCatching
            // A missing or different session token aborts, so the toggle never reaches a session
            // other than the one the caller saw.
            if (expectedMediaSession == null || expectedMediaSession != playback.controller.sessionToken) {
                return@runCatching
            }
            val state = playback.controller.playbackState ?: return@runCatching
            val target = playback.copy(state = state)
            if (target.canControl && isCurrentSource(session, source)) {
                // Passing !playing toggles: a playing session is asked to stop playing and a
                // paused one to play.
                setPlayback(target, !target.playing)
            }
        }.onFailure { throwable ->
            NeXtepLog.warn("control_video", "Media playback fallback failed", throwable)
        }
        // Polls again 150 ms later so mediaPlayback reflects the toggled state, replacing any poll
        // already queued.
        handler.removeCallbacks(mediaRefresh)
        handler.postDelayed(mediaRefresh, 150L)
    }

    private fun seekPlayback(
        session: IBinder,
        source: Source,
        playback: Playback,
        expectedMediaSession: MediaSession.Token?,
        expectedDurationMs: Long,
        expectedMediaId: String?,
        positionMs: Long,
    ): Boolean {
        // Every check must pass or the method returns false without seeking: a non-negative
        // position, the expected token, the expected duration and media id, a known state
        // position, ACTION_SEEK_TO in the action bitmask, and the source still current and still
        // resolving to the same session.
        if (positionMs < 0L || expectedMediaSession == null ||
            expectedMediaSession != playback.controller.sessionToken
        ) {
            return false
        }
        val controller = playback.controller
        val state = controller.playbackState ?: return false
        val metadata = controller.metadata
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        // Blank ids become null, so a blank id and an absent one both match a null
        // expectedMediaId.
        val mediaId = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
            ?.takeUnless(String::isBlank)
        if (duration <= 0L || duration != expectedDurationMs || mediaId != expectedMediaId ||
            state.position < 0L ||
            (state.actions and PlaybackState.ACTION_SEEK_TO) == 0L ||
            !isCurrentSource(session, source) ||
            playbackFor(source)?.controller?.sessionToken != expectedMediaSession
        ) {
            return false
        }
        // The target is clamped to the media length; with a duration of 60000, a request for 75000
        // seeks to 60000.
        controller.transportControls.seekTo(positionMs.coerceIn(0L, duration))
        return true
    }

    private fun playbackFor(source: Source): Playback? {
        // Duplicate entries for the same session token collapse to one before counting.
        val matching = mediaPlayback
            .filter { it.matches(source) }
            .distinctBy { it.controller.sessionToken }
        if (matching.size == 1) return matching.single()
        val playing = matching.filter { it.playing }
        // When several match, a single playing one wins; two playing give null, and with none
        // playing only a lone paused session is returned.
        if (playing.isNotEmpty()) return playing.singleOrNull()
        return matching
            .filter { it.state.state == PlaybackState.STATE_PAUSED }
            .singleOrNull()
    }

    private fun isCurrentSource(
        session: IBinder,
        source: Source,
        chrome: NativeVideoWindowControls.ChromeLease? = null,
    ): Boolean = withWindowLock {
        val currentHost = host
        currentHost != null && currentHost.session == session && currentHost.active &&
            embedded?.source?.container === source.container &&
            (chrome == null || embedded?.chrome === chrome) &&
            sameSurface(source.surface, embedded?.source?.surface)
    } == true

    private fun nativePlaybackFor(source: Source): NativePlayback? =
        nativePlayback?.takeIf {
            it.source.container === source.container &&
                sameSurface(it.source.surface, source.surface)
        }

    private fun nativeControlsFor(source: Source): NativeVideoWindowControls.Controls? =
        nativePlaybackFor(source)?.controls

    private fun hasNativePlayback(source: Source): Boolean =
        nativeControlsFor(source)?.playbackToggle != null

    private fun probeNativePlayback(force: Boolean = false) {
        val target = withWindowLock {
            val source = embedded ?: return@withWindowLock null
            val currentHost = host?.takeIf(Host::active)
            // No probe starts without an embedded source and an active host, for a task source, or
            // while another probe is pending.
            if (currentHost == null || source.source.task || nativePlaybackProbePending) {
                return@withWindowLock null
            }
            val native = nativePlaybackFor(source.source)
            // Re-check sooner while the Bilibili controls are shown but cannot return to the app yet.
            val interval = if (
                source.source.packageName == BilibiliVideoResize.PACKAGE &&
                native != null && !native.canReturnToApp && currentHost.controlsVisible
            ) 200L
            else 10_000L
            // An unforced probe is skipped while bounds are unchanged and the interval has not
            // passed; checked 5000 ms ago with a 10000 ms interval, it waits, but changed bounds
            // probe at once.
            if (
                !force && native != null && native.source.bounds == source.source.bounds &&
                SystemClock.uptimeMillis() - nativePlaybackCheckedAt < interval
            ) return@withWindowLock null
            // Without the reflected mClient field there is nothing to inspect, and the pending
            // flag stays false.
            val client = ControlVideoReflect.field(source.source.container, "mClient")
                ?: return@withWindowLock null
            nativePlaybackProbePending = true
            NativeProbe(currentHost.session, source.source, client, source.chrome)
        } ?: return
        val (binder, source, client, chrome) = target
        // Commands from the inspection run through the client's executeCommand by reflection, and
        // currentSource lets it notice that the source has gone stale.
        NativeVideoWindowControls.inspect(
            currentSource = { isCurrentSource(binder, source, chrome) },
            execute = { command, arguments, result ->
                ControlVideoReflect.callRequired(
                    client,
                    "executeCommand",
                    command,
                    arguments,
                    result,
                )
            },
            lease = chrome,
        ) { probed ->
            handler.post {
                withWindowLock {
                    // Cleared first, whatever the outcome, so later probes are not blocked.
                    nativePlaybackProbePending = false
                    if (!isCurrentSource(binder, source, chrome)) {
                        val current = embedded
                        // A stale result is dropped; if the embedded window now holds a different
                        // chrome lease, a fresh probe is queued for it.
                        if (current != null && current.chrome !== chrome) {
                            handler.post { probeNativePlayback() }
                        }
                        return@withWindowLock
                    }
                    val previous = nativePlaybackFor(source)
                    // A failed probe keeps the previous controls for this source, or falls back to
                    // empty controls.
                    val controls = probed.getOrNull()
                        ?: previous?.controls
                        ?: NativeVideoWindowControls.Controls()
                    val returnToApp = controls.canReturnToApp(
                        source.packageName,
                        previous?.canReturnToApp == true,
                    )
                    val playback = NativePlayback(source, controls, chrome, returnToApp)
                    nativePlayback = playback
                    nativePlaybackCheckedAt = SystemClock.uptimeMillis()
                    lastState = null
                    requestTraversal()
                    // For that package, while returning to the app is not yet possible after a
                    // forced or first probe, another unforced probe follows in 200 ms if this
                    // result is still current.
                    if (
                        !returnToApp && (force || previous == null) &&
                        source.packageName == BilibiliVideoResize.PACKAGE
                    ) {
                        handler.postDelayed({
                            if (
                                nativePlayback === playback &&
                                isCurrentSource(binder, source, chrome)
                            ) {
                                probeNativePlayback()
                            }
                        }, 200L)
                    }
                }
            }
        }
    }

    private fun updateHost(intent: Intent, binder: IBinder, surface: SurfaceControl?) {
        val previous = host
        val sameOwner = previous?.session == binder
        // Active needs the intent flag and a keyguard known to be unlocked; if the KeyguardManager
        // is unavailable, the host counts as inactive.
        val active = intent.getBooleanExtra(ControlAreaVideoContract.EXTRA_ACTIVE, false) &&
            context?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
        // Sizes are clamped, so 20000 becomes 16384 and -5 becomes 0.
        val width = intent.getIntExtra(ControlAreaVideoContract.EXTRA_WIDTH, 0).coerceIn(0, 16_384)
        val height = intent.getIntExtra(ControlAreaVideoContract.EXTRA_HEIGHT, 0).coerceIn(0, 16_384)
        val fillViewport = intent.getBooleanExtra(ControlAreaVideoContract.EXTRA_FILL_VIEWPORT, false)
        val nativeInput = active && intent.getBooleanExtra(ControlAreaVideoContract.EXTRA_NATIVE_INPUT, false)
        val controlsVisible = active && intent.getBooleanExtra(ControlAreaVideoContract.EXTRA_CONTROLS_VISIBLE, false)
        // True only when the previous host had a surface and the new one differs; no previous
        // surface means not replaced.
        val surfaceReplaced = previous?.surface?.let { !sameSurface(it, surface) } == true
        // A new owner, deactivation or a new surface clears the capture and rejection state and
        // restores at once.
        if (!sameOwner || !active || surfaceReplaced) {
            captureRequested = false
            rejectedSource = null
            rejectionReason = null
            restoreNow()
        }
        if (!sameOwner) {
            previous?.let {
                retiredSessions += it.session
                // Keep only the most recently retired sessions.
                if (retiredSessions.size > 128) retiredSessions.remove(retiredSessions.first())
                // The old session is remembered as retired and its death link removed, with unlink
                // failures ignored.
                runCatching { it.session.unlinkToDeath(it.death, 0) }
            }
        }
        // The same owner keeps its recipient so the binder is not linked twice; a new recipient
        // releases the session on the main handler.
        val death = if (sameOwner) checkNotNull(previous).death else IBinder.DeathRecipient {
            handler.post { restoreDeadHost(binder) }
        }
        if (!sameOwner) binder.linkToDeath(death, 0)
        host = Host(
            session = binder,
            surface = surface,
            width = width,
            height = height,
            active = active,
            fillViewport = fillViewport,
            nativeInput = nativeInput,
            controlsVisible = controlsVisible,
            death = death,
        )
        // The old surface is released only when it is a different object from the new one.
        previous?.surface?.takeIf { it !== surface }?.release()
        handler.removeCallbacks(mediaRefresh)
        // Any queued poll is cancelled, and an active host polls media at once.
        if (active) handler.post(mediaRefresh)
        // Probing starts only when controls become visible, not on every update while they stay
        // visible.
        if (controlsVisible && previous?.controlsVisible != true) {
            handler.post { probeNativePlayback() }
        }
        // An inactive host gets a state carrying only its session and releaseToken.
        if (!active) publish(ControlAreaVideoState(session = binder, releaseToken = releaseToken))
    }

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
        if (source.task || source.secure || source.packageName != BilibiliVideoResize.PACKAGE) return null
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

    /**
     * Tasks report bounds through getBounds and other containers through getFrame; any failed step
     * returns null.
     */
    private fun source(
        container: Any,
        owner: String,
        pip: Boolean,
        task: Boolean,
        windows: List<Any>,
    ): Source? {
        val control = ControlVideoReflect.call(container, "getSurfaceControl") as? SurfaceControl ?: return null
        if (!control.isValid || windows.isEmpty()) return null
        val bounds =
            (ControlVideoReflect.call(container, if (task) "getBounds" else "getFrame") as? Rect)
                ?.let(::Rect) ?: return null
        // A 1x720 frame, for example, is rejected.
        if (bounds.width() <= 1 || bounds.height() <= 1) return null
        // The content is protected if any single window is secure-locked or carries FLAG_SECURE.
        val protectedContent =
            windows.any { window ->
                ControlVideoReflect.call(window, "isSecureLocked") == true ||
                    ((attrs(window)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0
            }
        // This takes the uid of the first window that exposes one as an Int, and is null if none
        // does.
        val ownerUid = windows.firstNotNullOfOrNull { ControlVideoReflect.field(it, "mOwnerUid") as? Int }
        if (pip) {
            // In pinned mode the owner's base application window leads to the activity surface.
            val record =
                windows.firstNotNullOfOrNull { window ->
                    if (
                        attrs(window)?.packageName == owner &&
                            attrs(window)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    ) {
                        ControlVideoReflect.field(window, "mActivityRecord")
                    } else {
                        null
                    }
                }
            val surface = record?.let { ControlVideoReflect.call(it, "getSurfaceControl") as? SurfaceControl }
            // The activity surface is used only when it is valid and differs from the container's;
            // otherwise the code falls through to the container's own surface.
            if (record != null && surface != null && surface.isValid && !sameSurface(control, surface)) {
                return Source(container, record, surface, control, owner, pip, task, bounds, windows, protectedContent, ownerUid)
            }
        }
        // Here the container is its own surface owner, so inTransition(source) checks it only
        // once.
        return Source(container, container, control, null, owner, pip, task, bounds, windows, protectedContent, ownerUid)
    }

    private fun windows(container: Any): List<Any> {
        // This keeps only visible windows, in the order forAllWindows visits them.
        val list = ArrayList<Any>()
        ControlVideoReflect.call(
            container,
            "forAllWindows",
            Consumer<Any> { window -> if (visible(window)) list.add(window) },
            true,
        )
        return list
    }

    private fun attrs(window: Any): WindowManager.LayoutParams? =
        ControlVideoReflect.field(window, "mAttrs") as? WindowManager.LayoutParams

    /**
     * A requested visibility also counts, so windows that are still becoming visible are included.
     */
    private fun visible(container: Any): Boolean =
        ControlVideoReflect.call(container, "isVisible") == true ||
            ControlVideoReflect.call(container, "isVisibleRequested") == true

    // Windowing mode 2 is the pinned mode.
    private fun isPip(task: Any): Boolean =
        ControlVideoReflect.call(task, "inPinnedWindowingMode") == true ||
            ControlVideoReflect.call(task, "getWindowingMode") == 2

    private fun inTransition(container: Any): Boolean =
        ControlVideoReflect.call(container, "inTransition") == true ||
            (ControlVideoReflect.call(container, "getAnimationLeash") as? SurfaceControl)?.isValid == true

    private fun inTransition(source: Source): Boolean =
        inTransition(source.container) ||
            source.surfaceOwner !== source.container && inTransition(source.surfaceOwner)

    /**
     * This prefers a valid animation leash, then the parent surface control, then the surface
     * control of the parent container.
     */
    private fun nativeParent(container: Any): SurfaceControl? =
        (ControlVideoReflect.call(container, "getAnimationLeash") as? SurfaceControl)?.takeIf { it.isValid }
            ?: ControlVideoReflect.call(container, "getParentSurfaceControl") as? SurfaceControl
            ?: ControlVideoReflect.call(container, "getParent")?.let { parent ->
                ControlVideoReflect.call(parent, "getSurfaceControl") as? SurfaceControl
            }

    private fun newDock(parent: SurfaceControl): SurfaceControl {
        val builder = Class.forName("android.view.SurfaceControl\$Builder").getDeclaredConstructor().newInstance()
        ControlVideoReflect.callRequired(builder, "setName", "NeXtep-ControlVideo-Dock")
        ControlVideoReflect.callRequired(builder, "setContainerLayer")
        ControlVideoReflect.callRequired(builder, "setParent", parent)
        // checkNotNull throws IllegalStateException if build returns anything other than a
        // SurfaceControl.
        return checkNotNull(ControlVideoReflect.callRequired(builder, "build") as? SurfaceControl)
    }

    /**
     * For an unknown package "x", the first call returns false and queues a lookup. If the handler
     * finds CATEGORY_VIDEO, true is cached and the traversal it requests lets the next call return
     * true.
     */
    private fun videoPackage(packageName: String): Boolean {
        if (packageName in setOf(BilibiliVideoResize.PACKAGE, "com.phoenix.read") || packageName in mediaPackages) return true
        if (videoPackages[packageName] == true) return true
        // Unknown packages are looked up once, off the caller, by their application category.
        if (!videoPackages.containsKey(packageName) && packageQueries.add(packageName)) {
            handler.post {
                videoPackages[packageName] =
                    runCatching {
                        context?.packageManager?.getApplicationInfo(packageName, 0)?.category ==
                            ApplicationInfo.CATEGORY_VIDEO
                    }.getOrDefault(false)
                packageQueries.remove(packageName)
                // This triggers a new traversal so callers can ask again now that the answer is
                // cached.
                withWindowLock { requestTraversal() }
            }
        }
        return false
    }

    private fun pollMediaPackages() {
        // The finally block reschedules even if the refresh throws. Polling stops on its own once
        // the host is no longer active.
        try {
            refreshMediaPackages()
        } finally {
            withWindowLock {
                if (host?.active == true) handler.postDelayed(mediaRefresh, 1_000L)
            }
        }
    }

    private fun refreshMediaPackages() {
        val context = this.context ?: return
        // The host session and embedded source are snapshotted under the lock, and sessions are
        // then queried outside it.
        val (session, source) =
            withWindowLock {
                host?.takeIf { it.active }?.let { it.session to embedded?.source }
            } ?: return
        // This is null when the service is missing or the query throws, which also suppresses the
        // fallback.
        val sessions =
            runCatching {
                context.getSystemService(MediaSessionManager::class.java)
                    ?.getActiveSessions(null)
                    ?.mapNotNull { readPlayback(it) }
            }.getOrNull()
        val ownerUid = source?.ownerUid
        // Falls back to the source owner's recorded session tokens when no active session matches it.
        val fallback =
            if (source != null && ownerUid != null && sessions != null) {
                if (sessions.any { it.matches(source) }) {
                    emptyList()
                } else {
                    ControlAreaVideoMediaSessions.tokensFor(source.packageName, ownerUid)
                        .mapNotNull { token ->
                            runCatching { readPlayback(MediaController(context, token)) }.getOrNull()
                        }
                        .filter {
                            it.matches(source) &&
                                (it.playing || it.state.state == PlaybackState.STATE_PAUSED)
                        }
                }
            } else {
                emptyList()
            }
        // Only active sessions that are playing or paused name packages; fallback entries never
        // do.
        val packages =
            sessions.orEmpty()
                .filter { it.playing || it.state.state == PlaybackState.STATE_PAUSED }
                .map { it.packageName }
                .toSet()
        withWindowLock {
            // Results are dropped if the host changed session or went inactive during the query.
            if (host?.session == session && host?.active == true) {
                // This keeps all active sessions regardless of state, followed by any fallback
                // entries.
                mediaPlayback = sessions.orEmpty() + fallback
                mediaPackages = packages
                requestTraversal()
            }
        }
        // This runs after every completed refresh, even when the write above was skipped.
        probeNativePlayback()
    }

    /**
     * This returns null when there is no playback state or any step throws. A missing or negative
     * duration becomes 0, a blank media id becomes null, and the uid is null if the token gives no
     * Int.
     */
    private fun readPlayback(controller: MediaController): Playback? =
        runCatching {
            val state = controller.playbackState ?: return@runCatching null
            val metadata = runCatching { controller.metadata }.getOrNull()
            val duration = (metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L).coerceAtLeast(0L)
            val uid = ControlVideoReflect.call(controller.sessionToken, "getUid") as? Int
            val mediaId = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.takeIf { it.isNotBlank() }
            Playback(controller, controller.packageName, uid, state, duration, mediaId)
        }.getOrNull()

    /**
     * This returns false for blank names and for the three listed packages.
     */
    private fun externalPackage(packageName: String): Boolean =
        packageName.isNotBlank() &&
            packageName !in setOf("android", "com.android.systemui", "io.github.example.nextep")

    /**
     * This returns false when the second surface is null or either surface is invalid. Otherwise
     * it checks identity first, then isSameSurface.
     */
    private fun sameSurface(first: SurfaceControl, second: SurfaceControl?): Boolean =
        second != null && first.isValid && second.isValid &&
            (first === second || ControlVideoReflect.call(first, "isSameSurface", second) == true)

    private const val TAG = "control_video"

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
            anchor = relativeTo,
            layer = requestedLayer + 1,
            display = suppliedDisplay,
            transaction = transaction,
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

    /**
     * Pairs a Source with attached native controls and a chrome lease, plus whether returning to
     * the app is allowed.
     */
    private data class NativePlayback(
        val source: Source,
        val controls: NativeVideoWindowControls.Controls,
        val chrome: NativeVideoWindowControls.ChromeLease,
        val canReturnToApp: Boolean,
    )

    private data class NativeProbe(
        val session: IBinder,
        val source: Source,
        val client: Any,
        val chrome: NativeVideoWindowControls.ChromeLease,
    )

    private data class PipPlayback(
        val action: RemoteAction,
        val playing: Boolean?,
    )

    private data class Playback(
        val controller: MediaController,
        val packageName: String,
        val ownerUid: Int?,
        val state: PlaybackState,
        val durationMs: Long,
        val mediaId: String?,
    ) {
        // A source without an owner uid matches any session of the same package.
        fun matches(source: Source): Boolean =
            packageName == source.packageName && (source.ownerUid == null || ownerUid == source.ownerUid)

        /**
         * Buffering and connecting count as playing, so canControl then looks for ACTION_PAUSE;
         * advancing leaves them out because the position stays still.
         */
        val playing: Boolean
            get() = setOf(
                PlaybackState.STATE_PLAYING,
                PlaybackState.STATE_BUFFERING,
                PlaybackState.STATE_CONNECTING,
                PlaybackState.STATE_FAST_FORWARDING,
                PlaybackState.STATE_REWINDING,
            ).contains(state.state)

        // Controllable when the session offers the toggle that fits the current state.
        val canControl: Boolean
            get() = (state.actions and
                ((if (playing) PlaybackState.ACTION_PAUSE else PlaybackState.ACTION_PLAY) or
                    PlaybackState.ACTION_PLAY_PAUSE)) != 0L

        /**
         * A duration of 0 or a negative position turns off seeking even when ACTION_SEEK_TO is
         * offered.
         */
        val canSeek: Boolean
            get() = durationMs > 0L && state.position >= 0L &&
                (state.actions and PlaybackState.ACTION_SEEK_TO) != 0L

        // States in which the playback position moves on its own.
        val advancing: Boolean
            get() = setOf(
                PlaybackState.STATE_PLAYING,
                PlaybackState.STATE_FAST_FORWARDING,
                PlaybackState.STATE_REWINDING,
            ).contains(state.state)
    }

    /**
     * Bounds, window list and the secure flag describe the surface; pipChrome is null when there
     * is no picture-in-picture chrome layer.
     */
    private data class Source(
        val container: Any,
        val surfaceOwner: Any,
        val surface: SurfaceControl,
        val pipChrome: SurfaceControl?,
        val packageName: String,
        val pip: Boolean,
        val task: Boolean,
        val bounds: Rect,
        val windows: List<Any>,
        val secure: Boolean,
        val ownerUid: Int?,
    )
}

/*
 * Embeds a video source into a host surface and restores it, tracking state for the host, the
 * embedded source, PiP and media playback. Host requests arrive as broadcasts: screen-off restores
 * the video, and intents that pass trustedHost update the host, capture or release the source, or
 * pass playback commands on. The releaseToken binder serves calls from the caller whose uid
 * matches systemUiUid, either restoring the captured video or expanding a docked PiP by task id.
 * Most state changes happen inside withWindowLock and are followed by requestTraversal; the
 * volatile fields are read by the public query methods without that lock.
 */
package io.github.caldalin.nextep.systemserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.SurfaceControl
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoContract
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object ControlAreaVideoController {
    private val handler = Handler(Looper.getMainLooper())
    private val starting = AtomicBoolean(false)
    private var context: Context? = null
    private var service: Any? = null
    private var host: Host? = null
    private var embedded: Embedded? = null
    /**
     * Volatile so that isPipEmbedded can read it without withWindowLock.
     */
    @Volatile private var pipEmbedded = false
    private var closingSource: Source? = null
    private var captureRequested = false
    private var lastState: ControlAreaVideoState? = null
    private var lastDiagnosticState: String? = null
    private var sourceGeneration = 0L
    private var failureReported = false
    @Volatile private var nativePlayback: NativePlayback? = null
    private var observedSource: WeakReference<Any>? = null
    private var observedSourceSurface: WeakReference<SurfaceControl>? = null
    private var observedSourceWasPip = false
    private var rejectionReason: String? = null
    private var rejectedSource: Source? = null
    private var requestedSourceId = 0L
    private val videoPackages = ConcurrentHashMap<String, Boolean>()
    private val packageQueries = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var mediaPackages = emptySet<String>()
    @Volatile private var mediaPlayback = emptyList<Playback>()
    private var nativePlaybackCheckedAt = 0L
    private var nativePlaybackProbePending = false
    private var floatingPip: Source? = null
    @Volatile private var systemUiUid: Int? = null
    /**
     * Volatile, like inputHandles, because inputCrop and ownsInputHandle read them without
     * withWindowLock.
     */
    @Volatile private var nativeInputCrop: SurfaceControl? = null
    @Volatile private var inputHandles = emptyList<Any>()
    /**
     * A host intent from a session in this set is dropped and its surface released, but a restore
     * call on releaseToken for such a session is still accepted.
     */
    private val retiredSessions = LinkedHashSet<IBinder>()
    /**
     * One Runnable instance, so each post runs pollMediaPackages through the same object.
     */
    private val mediaRefresh = Runnable { pollMediaPackages() }
    private val releaseToken = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Code 1 restores the captured video, code 2 expands a docked PiP.
            if (code != 1 && code != 2) {
                return super.onTransact(code, data, reply, flags)
            }
            // Parcel.enforceInterface throws a SecurityException if the caller wrote a different
            // interface token, before any argument is read.
            data.enforceInterface("io.github.caldalin.nextep.ControlAreaVideoRelease")
            val callerUid = Binder.getCallingUid()
            val requestedSession = data.readStrongBinder()
            // If systemUiUid is still null, no caller uid can equal it, so every call is answered
            // as untrusted.
            val trusted = callerUid == systemUiUid
            if (code == 2) {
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
                val session = intent.extras?.getBinder("session") ?: return
                val surface = intent.getParcelableExtra("surface", SurfaceControl::class.java)
                runCatching {
                    val command = intent.getStringExtra("command")
                    // Playback commands are handled outside the window lock.
                    if (intent.action == "io.github.caldalin.nextep.action.CONTROL_VIDEO_COMMAND" &&
                        command in setOf("play", "pause", "toggle_playback", "close", "seek", "fullscreen")
                    ) {
                        // This return also skips the retiredSessions and active-host checks below,
                        // so playback commands are not matched against the current host here.
                        handlePlaybackCommand(
                            session,
                            intent.getLongExtra("source_id", 0L),
                            command,
                            intent.getLongExtra("position_ms", -1L),
                            intent.getParcelableExtra("media_session", MediaSession.Token::class.java),
                            intent.getLongExtra("duration_ms", 0L),
                            intent.getStringExtra("media_id"),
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
                            "io.github.caldalin.nextep.action.CONTROL_VIDEO_HOST" -> updateHost(intent, session, surface)
                            "io.github.caldalin.nextep.action.CONTROL_VIDEO_COMMAND" -> {
                                // Commands from any session other than the current active host are
                                // ignored, and lastState is left unchanged.
                                if (host?.session != session) return@withWindowLock
                                if (host?.active != true) return@withWindowLock
                                when (intent.getStringExtra("command")) {
                                    "release" -> {
                                        captureRequested = false
                                        // Both release and capture clear the last rejection, so a
                                        // new capture attempt is not blocked by an earlier one.
                                        rejectionReason = null
                                        rejectedSource = null
                                        restoreNow()
                                    }
                                    "capture" -> {
                                        rejectionReason = null
                                        rejectedSource = null
                                        // A missing source_id extra gives 0.
                                        requestedSourceId = intent.getLongExtra("source_id", 0L)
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
    /**
     * Matches one of three separator characters, with any whitespace around it.
     */
    private val pipToggleSeparator = Regex("\\s*[/\uff0f\u3001]\\s*")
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

}

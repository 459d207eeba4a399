/*
 * Keeps one process-wide record of the host that embeds a video window in its control area, and
 * tracks how that video can be controlled. updateHost registers the host from an intent and binder
 * and links a death recipient to the binder. Playback control comes from two places: native window
 * controls, probed by reflection on the container's client and stored in nativePlayback, and media
 * sessions polled into mediaPlayback, where playbackFor picks one session per source. Shared state
 * is mostly touched under withWindowLock and on the main-looper handler. Asynchronous results are
 * rechecked with isCurrentSource before they are applied.
 */
package io.github.caldalin.nextep.systemserver

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceControl
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import java.util.LinkedHashSet

internal object ControlAreaVideoController {

    private var captureRequested = false
    private var context: Context? = null
    private var embedded: Embedded? = null
    private var host: Host? = null
    private var lastState: ControlAreaVideoState? = null
    /**
     * Volatile because a delayed handler task reads it outside withWindowLock, comparing it by
     * identity against the probe result it scheduled.
     */
    @Volatile
    private var nativePlayback: NativePlayback? = null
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
    private var rejectedSource: Source? = null
    private var rejectionReason: String? = null
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var mediaPlayback: List<Playback> = emptyList()
    /**
     * Insertion order makes first() the oldest retired session, which is evicted once the set
     * grows past 128.
     */
    private val retiredSessions = LinkedHashSet<IBinder>()

    /**
     * One shared Runnable lets removeCallbacks cancel a pending poll before rescheduling, so at
     * most one poll is queued.
     */
    private val mediaRefresh = Runnable { pollMediaPackages() }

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
                source.source.packageName == "tv.danmaku.bili" &&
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
                        source.packageName == "tv.danmaku.bili"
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
        val active = intent.getBooleanExtra("active", false) &&
            context?.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
        // Sizes are clamped, so 20000 becomes 16384 and -5 becomes 0.
        val width = intent.getIntExtra("width", 0).coerceIn(0, 16_384)
        val height = intent.getIntExtra("height", 0).coerceIn(0, 16_384)
        val fillViewport = intent.getBooleanExtra("fill_viewport", false)
        val nativeInput = active && intent.getBooleanExtra("native_input", false)
        val controlsVisible = active && intent.getBooleanExtra("controls_visible", false)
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
            handler.post { releaseSession(binder) }
        }
        if (!sameOwner) binder.linkToDeath(death, 0)
        host = Host(
            session = binder,
            surface = surface,
            captureWidth = width,
            captureHeight = height,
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

}

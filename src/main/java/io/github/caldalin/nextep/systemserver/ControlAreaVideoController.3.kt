/*
 * Drives the video shown in a control area: returning to the player, closing the native source,
 * and setting play or pause through a media session or a picture-in-picture remote action. The
 * fields embedded, host, lastState and closingSource are shared state, and the lock-bound paths
 * read and write them inside withWindowLock. Each action first checks that the source is still
 * current, meaning the host's session binder and active flag match and the container and surface
 * are unchanged. Native requests report back through callbacks that post onto a main-looper
 * handler, where state is cleared and a traversal is requested.
 */
package io.github.caldalin.nextep.systemserver

import android.app.RemoteAction
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import java.util.Locale

object ControlAreaVideoController {
    /**
     * Holds the one close in flight; claimClosingSource refuses a second claim until one of the
     * release paths or applyCloseResult clears it.
     */
    private var closingSource: Source? = null
    private var embedded: Embedded? = null
    private var host: Host? = null
    private var lastState: ControlAreaVideoState? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so finishClose can remove a pending media poll before scheduling
     * the next one and at most one stays queued.
     */
    private val mediaRefresh = Runnable { pollMediaPackages() }
    /**
     * Matches a slash, a full-width slash or an ideographic comma together with any surrounding
     * whitespace, so "play ／ pause" normalises to "play/pause".
     */
    private val pipToggleSeparator = Regex("""\s*[/／、]\s*""")

    private fun matchingSource(binder: IBinder, id: Long): Source? {
        val current = embedded?.source ?: return null
        // Zero or negative ids never match, and neither does a binder other than the host's
        // session or an inactive host.
        if (host?.session != binder || host?.active != true || id <= 0L || sourceId(current) != id) return null
        return current
    }

    private fun checkCurrentSource(binder: IBinder, source: Source): Boolean =
        isCurrentSource(binder, source)

    private fun executeCommandOn(session: Any?, command: String, options: String, sink: ParcelFileDescriptor) {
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
        val originated = source.packageName == "tv.danmaku.bili"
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
        if (!withWindowLock { claimClosingSource(source) }) return
        if (source.task) {
            try {
                // A missing mTaskId throws, and a failed removeTask is rethrown by getOrThrow; in
                // both cases the finally block still releases the claim before the exception
                // reaches the caller.
                val taskId = ControlVideoReflect.field(source.container, "mTaskId") as? Int
                    ?: error("Required value was null.")
                ActivityTaskManagerCompat.removeTask(taskId).getOrThrow()
            } finally {
                withWindowLock { releaseClosingSource() }
            }
            return
        }
        // Without a client the claim is released but no traversal is requested.
        val client = ControlVideoReflect.field(source.container, "mClient")
            ?: return withWindowLock { releaseClosingSourceOnly() }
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
        command: String,
    ): Boolean {
        if (!source.pip) return false
        val playback = withWindowLock { pipPlaybackIfCurrent(session, source) } ?: return false
        // Any command other than play or pause maps to null, and the action is then sent without a
        // state check.
        val desired = when (command) {
            "play" -> true
            "pause" -> false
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
}

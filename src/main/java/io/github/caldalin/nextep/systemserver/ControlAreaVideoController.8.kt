/*
 * Holds the private records a control-area video controller works with: the window surface a video
 * comes from, a native control attachment or a probe for one, a picture-in-picture action, and a
 * media session snapshot. Playback links a session to a Source by package and optional uid, and
 * reads its PlaybackState to tell whether video is playing, which toggle applies, and whether
 * seeking works.
 */
package io.github.caldalin.nextep.systemserver

import android.app.RemoteAction
import android.graphics.Rect
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.IBinder
import android.view.SurfaceControl

class ControlAreaVideoController {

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

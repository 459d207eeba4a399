/*
 * Holds one immutable snapshot of a control-area video source: whether one is available or
 * embedded, its owning package and binder handles, playback and seek capabilities, position
 * timing, native close-button bounds and floating PiP placement.
 */
package io.github.caldalin.nextep.workspace

import android.graphics.Rect
import android.media.session.MediaSession
import android.os.IBinder

/**
 * The default instance reports no available source with zero size and duration and a position of
 * -1, so hasPlaybackProgress is false, while playing still defaults to true.
 */
data class ControlAreaVideoState(
    val available: Boolean = false,
    val embedded: Boolean = false,
    val packageName: String? = null,
    val sourceId: Long = 0L,
    val reason: String? = null,
    val session: IBinder? = null,
    val releaseToken: IBinder? = null,
    val playing: Boolean = true,
    val canControlPlayback: Boolean = false,
    val playbackToggleOnly: Boolean = false,
    val nativeInput: Boolean = false,
    val sourceWidth: Int = 0,
    val sourceHeight: Int = 0,
    val nativeSeekAvailable: Boolean = false,
    val canSeek: Boolean = false,
    val durationMs: Long = 0L,
    val positionMs: Long = -1L,
    val positionUpdatedAt: Long = 0L,
    val playbackSpeed: Float = 0f,
    val mediaSessionToken: MediaSession.Token? = null,
    val mediaId: String? = null,
    val nativeCloseBounds: ControlAreaVideoButtonBounds? = null,
    val canReturnToApp: Boolean = false,
    val floatingPipBounds: Rect? = null,
    val floatingPipLayer: FloatingPipLayer? = null,
    val sourceIsPip: Boolean = false,
) {
    // Progress is only known with a positive duration, a non-negative position and a
    // MediaSession token to read it from.
    val hasPlaybackProgress: Boolean
        get() = durationMs > 0L && positionMs >= 0L && mediaSessionToken != null
}

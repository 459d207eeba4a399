/*
 * Shows the first active media session's title and artist, with a play or pause label. While the
 * page is active, it rebinds as the sessions change. setPageActive registers the session listener
 * and binds the first current session, or unregisters it and binds null. bind moves the controller
 * callback to the new controller. Every session, metadata or playback change ends in render. A tap
 * on the view passes the bound controller to onMediaClicked; a tap on the toggle pauses when
 * playing and plays otherwise.
 */
package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.logging.NeXtepLog

/**
 * The header's media page: the title and artist of the active media session and its play or pause
 * control. While its page is active it follows the sessions that MediaSessionManager reports; a
 * tap on the page hands the session's controller on.
 */
@SuppressLint("ViewConstructor")
internal class MediaControlView(
    context: Context,
    private val onMediaClicked: (MediaController) -> Unit,
) : LinearLayout(context) {
    /**
     * This handler is on the main looper, so the session listener and controller callbacks arrive
     * on the UI thread and can touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val title = LoopingTitleView(context)
    private val artist = TextView(context)
    private val toggle = TextView(context)
    private var controller: MediaController? = null
    private var active = false
    /**
     * Only the first reported controller is shown; a null or empty list binds null.
     */
    private val sessions = MediaSessionManager.OnActiveSessionsChangedListener { bind(it?.firstOrNull()) }
    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = render()

        override fun onPlaybackStateChanged(state: PlaybackState?) = render()
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        artist.maxLines = 1
        toggle.gravity = Gravity.CENTER
        addView(title)
        addView(artist)
        addView(toggle)
        // With no bound controller, a tap does nothing.
        setOnClickListener { controller?.let(onMediaClicked) }
        toggle.setOnClickListener {
            val current = controller ?: return@setOnClickListener
            if (isPlaying(current)) current.transportControls.pause() else current.transportControls.play()
        }
        render()
    }

    fun setPageActive(active: Boolean) {
        // A repeated call with the same state returns early, so the listener is not added twice in
        // a row.
        if (this.active == active) return
        this.active = active
        val manager = context.getSystemService(MediaSessionManager::class.java)
        // Reading sessions needs SystemUI's media permission; without it the page stays empty.
        runCatching {
            if (active) {
                manager?.addOnActiveSessionsChangedListener(sessions, null, handler)
                bind(manager?.getActiveSessions(null)?.firstOrNull())
            } else {
                manager?.removeOnActiveSessionsChangedListener(sessions)
                bind(null)
            }
        }.onFailure { NeXtepLog.warn("media_control", "Media sessions unavailable", it) }
        // Runs even when the session calls above failed.
        title.setScrolling(active, active)
    }

    fun refreshLanguage() = render()

    fun setWallpaperLight(light: Boolean) {
        // Black text on a light wallpaper and white otherwise, for all three text views.
        val color = if (light) Color.BLACK else Color.WHITE
        listOf(title, artist, toggle).forEach { it.setTextColor(color) }
    }

    private fun bind(next: MediaController?) {
        // An equal token means the same session, so rebinding is skipped; null to null also
        // returns here. The old callback is removed before the new one is added, so at most one
        // controller drives render.
        if (controller?.sessionToken == next?.sessionToken) return
        controller?.unregisterCallback(callback)
        controller = next
        next?.registerCallback(callback, handler)
        render()
    }

    private fun render() {
        val current = controller
        val metadata = current?.metadata
        title.text = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: AppLanguage.string(context, R.string.media_control_title)
        artist.text = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty()
        // With no controller, the toggle shows nothing. Any state other than STATE_PLAYING, such
        // as paused or buffering, shows the play label.
        toggle.text = if (current == null) "" else AppLanguage.string(
            context,
            if (isPlaying(current)) R.string.media_pause else R.string.media_play,
        )
    }

    /**
     * A null playback state counts as not playing.
     */
    private fun isPlaying(controller: MediaController): Boolean =
        controller.playbackState?.state == PlaybackState.STATE_PLAYING
}

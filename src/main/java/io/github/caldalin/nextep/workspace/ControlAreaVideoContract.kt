/*
 * Builds, sends and checks the broadcasts and binder calls of the control-area video exchange.
 * publishHost and sendCommand address the framework package, while publishState addresses
 * SystemUI; all three require receivers to hold the status-bar permission. Each outgoing intent
 * carries a PendingIntent from identity. readState accepts a state intent only when that
 * PendingIntent was created by the framework package, and trustedHost accepts host and command
 * intents only when it was created by SystemUI. Releasing the host and opening docked PiP are
 * direct binder transactions on a token rather than broadcasts, and both use the same parcel
 * layout.
 */
package io.github.caldalin.nextep.workspace

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.RemoteException
import android.view.SurfaceControl

/**
 * Broadcast and binder contract between the Next EP host and SystemUI for the
 * control-area video surface. Every message carries a PendingIntent identity
 * that the receiver checks against the expected sender package and uid.
 */
object ControlAreaVideoContract {
    const val ACTION_HOST = "io.github.caldalin.nextep.action.CONTROL_VIDEO_HOST"
    const val ACTION_STATE = "io.github.caldalin.nextep.action.CONTROL_VIDEO_STATE"
    const val ACTION_COMMAND = "io.github.caldalin.nextep.action.CONTROL_VIDEO_COMMAND"
    const val EXTRA_SURFACE = "surface"
    /**
     * Kept private so that only request and publishState write this extra and only trustedIdentity
     * reads it.
     */
    private const val EXTRA_IDENTITY = "identity"
    const val EXTRA_WIDTH = "width"
    const val EXTRA_HEIGHT = "height"
    const val EXTRA_SESSION = "session"
    const val EXTRA_ACTIVE = "active"
    const val EXTRA_FILL_VIEWPORT = "fill_viewport"
    const val EXTRA_NATIVE_INPUT = "native_input"
    const val EXTRA_COMMAND = "command"
    const val EXTRA_SOURCE_ID = "source_id"
    const val EXTRA_POSITION_MS = "position_ms"
    const val EXTRA_CONTROLS_VISIBLE = "controls_visible"
    const val EXTRA_DURATION_MS = "duration_ms"
    const val EXTRA_MEDIA_SESSION = "media_session"
    const val EXTRA_MEDIA_ID = "media_id"

    const val COMMAND_FULLSCREEN = "fullscreen"
    const val COMMAND_CAPTURE = "capture"
    const val COMMAND_RELEASE = "release"
    const val COMMAND_PLAY = "play"
    const val COMMAND_PAUSE = "pause"
    const val COMMAND_TOGGLE_PLAYBACK = "toggle_playback"
    const val COMMAND_CLOSE = "close"
    const val COMMAND_SEEK = "seek"

    const val RELEASE_DESCRIPTOR = "io.github.caldalin.nextep.ControlAreaVideoRelease"
    /**
     * The docked-PiP call uses this code, while the release call uses FIRST_CALL_TRANSACTION
     * itself; both go to the same token.
     */
    const val OPEN_PIP_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1
    /**
     * Serves as the receiver permission on every broadcast sent here and as the sender permission
     * when the state receiver is registered.
     */
    const val HOST_PERMISSION = "android.permission.STATUS_BAR_SERVICE"
    const val REASON_NOT_READY = "not_ready"
    private const val SYSTEM_UI_PACKAGE = "com.android.systemui"

    /**
     * Sends the host's surface, size and flags to the framework package; the surface may be null,
     * and every flag defaults to false.
     */
    fun publishHost(
        context: Context,
        session: IBinder,
        surface: SurfaceControl?,
        width: Int,
        height: Int,
        active: Boolean,
        fillViewport: Boolean = false,
        nativeInput: Boolean = false,
        controlsVisible: Boolean = false,
    ) {
        context.sendBroadcast(
            request(context, session, ACTION_HOST)
                .putExtra(EXTRA_SURFACE, surface)
                .putExtra(EXTRA_WIDTH, width)
                .putExtra(EXTRA_HEIGHT, height)
                .putExtra(EXTRA_ACTIVE, active)
                .putExtra(EXTRA_FILL_VIEWPORT, fillViewport)
                .putExtra(EXTRA_NATIVE_INPUT, nativeInput)
                .putExtra(EXTRA_CONTROLS_VISIBLE, controlsVisible),
            HOST_PERMISSION,
        )
    }

    fun sendCommand(
        context: Context,
        session: IBinder,
        command: String,
        sourceId: Long = 0L,
        positionMs: Long = 0L,
        mediaSessionToken: MediaSession.Token? = null,
        durationMs: Long = 0L,
        mediaId: String? = null,
    ) {
        // Any command outside the eight known names throws IllegalArgumentException before
        // anything is sent.
        require(
            command in setOf(
                COMMAND_CAPTURE,
                COMMAND_RELEASE,
                COMMAND_PLAY,
                COMMAND_PAUSE,
                COMMAND_TOGGLE_PLAYBACK,
                COMMAND_CLOSE,
                COMMAND_SEEK,
                COMMAND_FULLSCREEN,
            ),
        )
        // A seek needs a non-negative position, a positive duration and a media session token.
        // Other commands skip this check and send whatever values were passed, or the defaults.
        require(command != COMMAND_SEEK || (
            positionMs >= 0 && durationMs > 0 && mediaSessionToken != null
        ))
        context.sendBroadcast(
            request(context, session, ACTION_COMMAND)
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_SOURCE_ID, sourceId)
                .putExtra(EXTRA_POSITION_MS, positionMs)
                .putExtra(EXTRA_DURATION_MS, durationMs)
                .putExtra(EXTRA_MEDIA_ID, mediaId)
                .putExtra(EXTRA_MEDIA_SESSION, mediaSessionToken),
            HOST_PERMISSION,
        )
    }

    /**
     * Only ACTION_STATE broadcasts from senders holding HOST_PERMISSION are delivered, on the
     * handler's thread. The receiver still has to pass each intent through readState to check the
     * sender's identity.
     */
    fun registerStateReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        handler: Handler,
    ) {
        context.registerReceiver(
            receiver,
            IntentFilter(ACTION_STATE),
            HOST_PERMISSION,
            handler,
            Context.RECEIVER_EXPORTED,
        )
    }

    /**
     * Returns null unless the action is ACTION_STATE and the identity was created by the framework
     * package. Missing extras fall back to defaults: playing reads as true, positionMs as -1, and
     * other numbers and flags as 0 or false.
     */
    fun readState(context: Context, intent: Intent): ControlAreaVideoState? {
        val trusted = intent.action == ACTION_STATE &&
            trustedIdentity(context, intent, "android")
        if (!trusted) return null
        // The three layer extras are read up front, so a FloatingPipLayer is built only when both
        // surfaces are present and the offset is above 0; otherwise the field is null.
        val layerSurface = intent.getParcelableExtra(
            "floating_pip_surface",
            SurfaceControl::class.java,
        )
        val layerAnchor = intent.getParcelableExtra(
            "floating_pip_layer_anchor",
            SurfaceControl::class.java,
        )
        val layerOffset = intent.getIntExtra("floating_pip_layer", 0)
        // The session and release token are read from intent.extras as binders, matching the
        // Bundle that publishState attaches.
        return ControlAreaVideoState(
            available = intent.getBooleanExtra("available", false),
            embedded = intent.getBooleanExtra("embedded", false),
            packageName = intent.getStringExtra("package"),
            sourceId = intent.getLongExtra(EXTRA_SOURCE_ID, 0L),
            reason = intent.getStringExtra("reason"),
            session = intent.extras?.getBinder(EXTRA_SESSION),
            releaseToken = intent.extras?.getBinder("release_token"),
            playing = intent.getBooleanExtra("playing", true),
            canControlPlayback = intent.getBooleanExtra("can_control_playback", false),
            playbackToggleOnly = intent.getBooleanExtra("playback_toggle_only", false),
            nativeInput = intent.getBooleanExtra(EXTRA_NATIVE_INPUT, false),
            sourceWidth = intent.getIntExtra("source_width", 0),
            sourceHeight = intent.getIntExtra("source_height", 0),
            nativeSeekAvailable = intent.getBooleanExtra("native_seek_available", false),
            canSeek = intent.getBooleanExtra("can_seek", false),
            durationMs = intent.getLongExtra(EXTRA_DURATION_MS, 0L),
            positionMs = intent.getLongExtra(EXTRA_POSITION_MS, -1L),
            positionUpdatedAt = intent.getLongExtra("position_updated_at", 0L),
            playbackSpeed = intent.getFloatExtra("playback_speed", 0f),
            mediaSessionToken = intent.getParcelableExtra(
                EXTRA_MEDIA_SESSION,
                MediaSession.Token::class.java,
            ),
            mediaId = intent.getStringExtra(EXTRA_MEDIA_ID),
            nativeCloseBounds = ControlAreaVideoButtonBounds.decode(
                intent.getIntArrayExtra("native_close_bounds"),
            ),
            canReturnToApp = intent.getBooleanExtra("can_return_to_app", false),
            floatingPipBounds = intent.getParcelableExtra(
                "floating_pip_bounds",
                Rect::class.java,
            ),
            floatingPipLayer = if (layerSurface != null && layerAnchor != null && layerOffset > 0) {
                FloatingPipLayer(layerSurface, layerAnchor, layerOffset)
            } else {
                null
            },
            sourceIsPip = intent.getBooleanExtra("source_is_pip", false),
        )
    }

    /**
     * Returns true only for a host or command action whose identity was created by SystemUI under
     * SystemUI's own installed uid. Any other action is rejected before the identity is checked.
     */
    fun trustedHost(context: Context, intent: Intent): Boolean =
        (intent.action == ACTION_HOST || intent.action == ACTION_COMMAND) &&
            trustedIdentity(context, intent, SYSTEM_UI_PACKAGE)

    /**
     * Addresses the state to SystemUI alone, using the same keys that readState reads. A round
     * trip therefore restores each field, though a layer with an offset of 0 or less comes back as
     * null.
     */
    fun publishState(
        context: Context,
        state: ControlAreaVideoState,
    ) {
        context.sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(SYSTEM_UI_PACKAGE)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra(EXTRA_IDENTITY, identity(context))
                .putExtra("available", state.available)
                .putExtra("embedded", state.embedded)
                .putExtra("package", state.packageName)
                .putExtra(EXTRA_SOURCE_ID, state.sourceId)
                .putExtra("reason", state.reason)
                .putExtra("playing", state.playing)
                .putExtra("can_control_playback", state.canControlPlayback)
                .putExtra("playback_toggle_only", state.playbackToggleOnly)
                .putExtra(EXTRA_NATIVE_INPUT, state.nativeInput)
                .putExtra("source_width", state.sourceWidth)
                .putExtra("source_height", state.sourceHeight)
                .putExtra("native_seek_available", state.nativeSeekAvailable)
                .putExtra("can_seek", state.canSeek)
                .putExtra(EXTRA_DURATION_MS, state.durationMs)
                .putExtra(EXTRA_POSITION_MS, state.positionMs)
                .putExtra("position_updated_at", state.positionUpdatedAt)
                .putExtra("playback_speed", state.playbackSpeed)
                .putExtra(EXTRA_MEDIA_SESSION, state.mediaSessionToken)
                .putExtra(EXTRA_MEDIA_ID, state.mediaId)
                .putExtra(
                    "native_close_bounds",
                    state.nativeCloseBounds?.encode(),
                )
                .putExtra("can_return_to_app", state.canReturnToApp)
                .putExtra("floating_pip_bounds", state.floatingPipBounds)
                .putExtra("source_is_pip", state.sourceIsPip)
                .putExtras(
                    Bundle().apply {
                        // Binders travel in a Bundle because Intent has no putExtra overload for
                        // IBinder.
                        putBinder(EXTRA_SESSION, state.session)
                        putBinder("release_token", state.releaseToken)
                    },
                )
                .apply {
                    // The three layer extras are written only when a layer is set, so readState's
                    // null checks decide whether it rebuilds one.
                    state.floatingPipLayer?.let { layer ->
                        putExtra("floating_pip_surface", layer.surface)
                        putExtra("floating_pip_layer_anchor", layer.anchor)
                        putExtra("floating_pip_layer", layer.offset)
                    }
                },
            HOST_PERMISSION,
        )
    }

    /**
     * Returns false when the token is null, when the transaction is not handled, or when the reply
     * is not 1; a remote exception is rethrown.
     */
    @Throws(RemoteException::class)
    fun releaseHostNow(token: IBinder?, session: IBinder): Boolean =
        transactHost(token, session, IBinder.FIRST_CALL_TRANSACTION)

    /**
     * The task id is written after the session binder, so the receiving side must read the values
     * in that order.
     */
    @Throws(RemoteException::class)
    fun openDockedPip(token: IBinder?, session: IBinder, taskId: Int): Boolean =
        transactHost(token, session, OPEN_PIP_TRANSACTION, taskId)

    @Throws(RemoteException::class)
    private fun transactHost(
        token: IBinder?,
        session: IBinder,
        code: Int,
        taskId: Int? = null,
    ): Boolean {
        // A null token returns before any parcel is obtained, so there is nothing to recycle.
        if (token == null) return false
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // Parcel layout: the interface descriptor, then the session binder, then the task id
            // only for the PiP call.
            data.writeInterfaceToken(RELEASE_DESCRIPTOR)
            data.writeStrongBinder(session)
            taskId?.let(data::writeInt)
            // If transact returns false, the reply is never read. Otherwise readException rethrows
            // any exception written by the remote side before the result int is read, and only the
            // value 1 counts as success.
            token.transact(code, data, reply, 0) &&
                run {
                    reply.readException()
                    reply.readInt() == 1
                }
        } finally {
            // Both parcels are recycled in finally, so a thrown RemoteException does not leak
            // them.
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Addresses host and command intents to the framework package and attaches the identity and
     * the session binder. The binder goes in a Bundle for the same reason as in publishState.
     */
    private fun request(
        context: Context,
        session: IBinder,
        action: String,
    ): Intent = Intent(action)
        .setPackage("android")
        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        .putExtra(EXTRA_IDENTITY, identity(context))
        .putExtras(
            Bundle().apply {
                putBinder(EXTRA_SESSION, session)
            },
        )

    /**
     * The same request code and intent are used on every call, so with FLAG_UPDATE_CURRENT the
     * same PendingIntent is returned each time. The receiver uses only its creator package and
     * uid, which the system reports. FLAG_IMMUTABLE stops a holder from filling in the wrapped
     * intent.
     */
    private fun identity(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        20_054,
        Intent("io.github.caldalin.nextep.action.CONTROL_VIDEO_IDENTITY")
            .setPackage(context.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * A missing identity extra returns false directly. Any exception, such as the expected package
     * not being found, also yields false through getOrDefault.
     */
    private fun trustedIdentity(
        context: Context,
        intent: Intent,
        expectedPackage: String,
    ): Boolean = runCatching {
        val sender = intent.getParcelableExtra(EXTRA_IDENTITY, PendingIntent::class.java)
            ?: return false
        val expectedUid = context.packageManager
            .getApplicationInfo(expectedPackage, 0).uid
        sender.creatorPackage == expectedPackage &&
            sender.creatorUid == expectedUid &&
            // The framework sender must run as the system uid.
            (expectedPackage != "android" || expectedUid == Process.SYSTEM_UID)
    }.getOrDefault(false)
}

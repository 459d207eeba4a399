/*
 * Negotiates one video panel size with the external player through a Messenger handshake. update
 * records the wanted size on the caller's thread and posts the work to the handler. The first
 * request broadcasts a reply channel, and later ones only resend the size. Once the peer answers,
 * its messenger receives size commands, and close posts a final command. panel and peer are only
 * touched on the handler's looper.
 */
package io.github.caldalin.nextep.systemserver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.UserHandle

import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.BilibiliVideoResize

/** Owns one actively observed Bilibili video's size negotiation. */
internal class BilibiliResizeLink(
    private val context: Context,
    private val handler: Handler,
    private val ownerUid: Int,
    private val window: IBinder,
) {
    /**
     * Written on the caller's thread to drop repeated requests; panel is the handler-thread copy
     * that sendSize reads.
     */
    private var requested: Panel? = null
    private var panel: Panel? = null
    private var peer: Messenger? = null
    /**
     * Volatile because close sets it from the caller while posted work and the reply callback read
     * it on the looper.
     */
    @Volatile private var closed = false

    /**
     * Calling update(1080, 608, false) twice posts once. The first call ever connects; later
     * changes only resend. A size set before the peer answers is kept in panel and sent when the
     * reply arrives.
     */
    fun update(width: Int, height: Int, fill: Boolean) {
        val current = requested
        // When current is null the safe call yields null, the first comparison fails and the
        // request proceeds.
        if (current?.width == width && current.height == height && current.fill == fill) return
        val next = Panel(width, height, fill)
        requested = next
        handler.post {
            // Updates already queued when close runs are dropped here.
            if (closed) return@post
            panel = next
            if (current == null) connect() else sendSize()
        }
    }

    private fun connect() {
        // The reply handler shares the looper, so peer and panel stay single-threaded; returning
        // true marks each message handled.
        val channel = Messenger(Handler(handler.looper) { message ->
            // READY is the peer's reply carrying its own messenger.
            if (!closed && message.what == BilibiliVideoResize.READY && message.sendingUid == ownerUid && peer == null) {
                peer = message.replyTo
                sendSize()
            }
            true
        })
        // Delivered only to receivers registered at runtime in that package, for the owner's user,
        // with foreground priority.
        val intent = Intent(BilibiliVideoResize.CONNECT)
            .setPackage(BilibiliVideoResize.PACKAGE)
            .addFlags(
                Intent.FLAG_RECEIVER_FOREGROUND or
                    Intent.FLAG_RECEIVER_REGISTERED_ONLY,
            )
            .putExtras(Bundle().apply {
                putBinder(BilibiliVideoResize.WINDOW, window)
                putParcelable(BilibiliVideoResize.CHANNEL, channel)
            })
        // A failed broadcast is only logged. peer stays null, and later updates take the sendSize
        // path, so no size goes out.
        runCatching {
            context.sendBroadcastAsUser(intent, UserHandle.getUserHandleForUid(ownerUid))
        }.onFailure { NeXtepLog.warn("control_video", "Bilibili resize connection unavailable", it) }
    }

    private fun sendSize() {
        // Null until the first posted update has run.
        val size = panel ?: return
        // FILL fills the panel, FIT fits inside it.
        send(if (size.fill) BilibiliVideoResize.FILL else BilibiliVideoResize.FIT, size.width, size.height)
    }

    /**
     * Size arguments default to 0 for commands that carry none; they travel as the message's two
     * int arguments.
     */
    private fun send(what: Int, width: Int = 0, height: Int = 0) {
        val target = peer ?: return
        runCatching { target.send(Message.obtain(null, what, width, height)) }
            .onFailure { NeXtepLog.warn("control_video", "Bilibili size request unavailable", it) }
    }

    /** Sends the closing command (RELEASE) to the peer, then drops the channel. */
    fun close() {
        // Set before posting, so updates queued ahead of the close task find it true and skip.
        closed = true
        handler.post {
            // Sent only if a peer ever connected.
            send(BilibiliVideoResize.RELEASE)
            peer = null
        }
    }

    private data class Panel(val width: Int, val height: Int, val fill: Boolean)
}

/*
 * Keeps a video host surface reachable while a background thread tries to release it through
 * ControlAreaVideoContract. retain adds the host to a shared list, guarded by that list's own
 * lock, then queues a job on a single daemon worker. A host leaves the list, and its
 * SurfaceControl is released, only after releaseHostNow reports true.
 */
package io.github.caldalin.nextep.systemui

import android.os.IBinder
import android.view.SurfaceControl
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoContract
import java.util.concurrent.Executors

internal object ControlAreaVideoHostQuarantine {
    private val retained = mutableListOf<PendingHost>()
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "NeXtep-VideoHostRestore").apply { isDaemon = true }
    }

    fun retain(surface: SurfaceControl, token: IBinder?, session: IBinder) {
        val pending = PendingHost(surface, token, session)
        synchronized(retained) { retained += pending }
        NeXtepLog.warn("control_video", "Video host retained while restoration awaits commit")
        worker.execute {
            // Try the release up to three times with growing pauses; keep the host if it never succeeds.
            repeat(3) { attempt ->
                if (attempt > 0) Thread.sleep(attempt * 200L)
                // A thrown error counts as not released, and the loop moves on to the next try.
                val released = runCatching {
                    ControlAreaVideoContract.releaseHostNow(pending.token, pending.session)
                }.onFailure { error ->
                    NeXtepLog.warn("control_video", "Deferred video restoration failed", error)
                }.getOrDefault(false)
                if (released) {
                    runCatching { pending.surface.release() }
                    synchronized(retained) { retained.remove(pending) }
                    return@execute
                }
            }
            NeXtepLog.warn("control_video", "Video restoration remains unconfirmed; retaining isolated host")
        }
    }

    private data class PendingHost(
        val surface: SurfaceControl,
        val token: IBinder?,
        val session: IBinder,
    )
}

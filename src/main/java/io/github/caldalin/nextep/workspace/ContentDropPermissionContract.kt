package io.github.caldalin.nextep.workspace

import android.content.ClipData
import android.os.IBinder
import android.view.DragEvent
import io.github.caldalin.nextep.logging.NeXtepLog
import java.io.Closeable

/**
 * Holds the URI grants that the drag source gave with a drop (the framework's
 * IDragAndDropPermissions binder) while the content is read and handed to the target task.
 */
internal object ContentDropPermissionContract {
  /** A transient hold on the source's grants, released by finishHandoff or close, once. */
  class Lease internal constructor(private val permissions: Any) : Closeable {
    private var released = false

    init {
      permissions.javaClass.getMethod("takeTransient").invoke(permissions)
    }

    fun finishHandoff() = close()

    @Synchronized
    override fun close() {
      if (released) return
      released = true
      permissions.javaClass.getMethod("release").invoke(permissions)
    }
  }

  /** The permissions binder of a drop event, or null when the source granted none. */
  fun fromEvent(event: DragEvent): IBinder? = runCatching {
    val permissions = DragEvent::class.java.getMethod("getDragAndDropPermissions").invoke(event)
    permissions?.javaClass?.getMethod("asBinder")?.invoke(permissions) as IBinder?
  }.getOrNull()

  /** Takes the source grants for this process while the block that uses the lease runs. */
  fun takeSource(permissions: IBinder): Lease = Lease(asInterface(permissions))

  /** Keeps the grants alive until the share for [taskId] has been started with [clip]. */
  fun delegate(permissions: IBinder, taskId: Int, clip: ClipData): Lease =
    Lease(asInterface(permissions)).also {
      NeXtepLog.info("content_drag", "Holding ${clip.itemCount} grant(s) for taskId=$taskId")
    }

  private fun asInterface(binder: IBinder): Any =
    Class.forName("com.android.internal.view.IDragAndDropPermissions\$Stub")
      .getMethod("asInterface", IBinder::class.java)
      .invoke(null, binder) ?: error("No drag permissions")
}

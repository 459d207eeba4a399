/*
 * Turns a drop of outside content onto a workspace slot into a share with the app running in that
 * slot. On a valid drop, the controller prepares the share and swaps the slot's task into the
 * foreground. It then opens the target's share page, and after the drag ends it swaps the original
 * task back. The flags dragging, preparing, switching and finishing gate every step. The
 * generation counter lets cancel() make pending callbacks from prepare and exchange ignore their
 * results.
 */
package io.github.caldalin.nextep.display

import android.content.ClipDescription
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.widget.Toast
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.TaskRepository

/**
 * exchange receives a slot index, the task id to send into the slot, the task id to bring forward
 * and a completion callback. A false return is treated as a refusal to start, and the caller
 * cleans up itself instead of waiting for the callback.
 */
internal class SlotContentDragController(
    private val context: Context,
    private val returnAfterSharing: () -> Boolean,
    private val canExchange: () -> Boolean,
    private val foregroundTask: () -> TaskRepository.TaskSnapshot?,
    private val slotTask: (Int) -> TaskRepository.TaskSnapshot?,
    private val exchange: (Int, Int, Int, (Boolean) -> Unit) -> Boolean,
    private val highlight: (Int?) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val returnPolicy = ContentShareReturnPolicy()
    private var dragging = false
    private var finishing = false
    private var preparing = false
    private var switching = false
    /**
     * Incremented by cancel(); async callbacks capture it as a token and drop their result when it
     * no longer matches.
     */
    private var generation = 0
    /**
     * Set only after a successful forward swap; while present it blocks new drops and tells
     * restoreExchange which swap to undo.
     */
    private var previous: Exchange? = null
    private var prepared: ContentDropShare.Prepared? = null
    private var hoveredSlot: Int? = null
    private var hoveredTaskId: Int? = null
    /**
     * Five minutes after the forward swap; restoreExchange abandons the swap back once uptime
     * reaches it.
     */
    private var restoreDeadline = 0L
    private val restore = Runnable { restoreExchange() }
    private val expire = Runnable { cancel() }

    fun onDragEvent(slotIndex: Int, event: DragEvent): Boolean {
        return when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> when {
                // A non-null local state marks a drag that started inside this app's process, and
                // that drag is not handled here.
                event.localState != null -> false
                !accepts(event.clipDescription) -> false
                // Every slot view receives DRAG_STARTED, so once one has armed the drag, the rest
                // only report interest.
                dragging -> true
                !canExchange() || foregroundTask() == null -> false
                else -> {
                    // Clears any share or pending restore left from an earlier drag before the
                    // 60-second expiry is armed.
                    cancel()
                    dragging = true
                    handler.postDelayed(expire, DRAG_TIMEOUT_MS)
                    true
                }
            }
            DragEvent.ACTION_DRAG_LOCATION -> dragging
            DragEvent.ACTION_DRAG_ENTERED -> dragging.also { accepted ->
                if (accepted) {
                    hoveredSlot = slotIndex
                    hoveredTaskId = slotTask(slotIndex)?.taskId
                    // Empty slots pass null, so only a slot holding a task lights up.
                    highlight(slotIndex.takeIf { hoveredTaskId != null })
                }
            }
            DragEvent.ACTION_DROP -> true.also { acceptDrop(slotIndex, event) }
            DragEvent.ACTION_DRAG_EXITED -> true.also {
                // Clears only when leaving the slot still recorded as hovered, so a late EXITED
                // does not wipe the hover of a slot entered since.
                if (hoveredSlot == slotIndex) clearHover()
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                if (dragging) {
                    dragging = false
                    finishing = true
                    handler.removeCallbacks(expire)
                    clearHover()
                    // While preparation or a swap is still running, its callback posts the restore
                    // itself because finishing is now set.
                    if (!preparing && !switching) handler.postDelayed(restore, DROP_SETTLE_MS)
                }
                true
            }
            else -> false
        }
    }

    fun cancel() {
        generation++
        handler.removeCallbacksAndMessages(null)
        // Only a share that was never launched is closed here.
        prepared?.takeIf { !it.launched }?.close()
        prepared = null
        previous = null
        dragging = false
        preparing = false
        switching = false
        finishing = false
        returnPolicy.reset()
        clearHover()
    }

    private fun clearHover() {
        hoveredSlot = null
        hoveredTaskId = null
        highlight(null)
    }

    private fun acceptDrop(slotIndex: Int, event: DragEvent) {
        // Allows one drop at a time, and none while an earlier swap is still waiting to be undone.
        if (!dragging || preparing || switching || previous != null) return
        val target = slotTask(slotIndex) ?: return showMessage(R.string.content_share_no_target)
        val source = foregroundTask() ?: return showMessage(R.string.content_share_failed)
        if (!canExchange() || target.taskId == source.taskId) return showMessage(R.string.content_share_failed)
        // The drop must land on the slot and task captured at DRAG_ENTERED, so a task that changed
        // since hovering is refused.
        if (hoveredSlot != slotIndex || hoveredTaskId != target.taskId) return showMessage(R.string.content_share_failed)
        val data = runCatching { ContentDropShare.read(event) }.getOrElse {
            NeXtepLog.warn("content_drag", "Dropped content is not shareable", it)
            return showMessage(R.string.content_share_failed)
        }
        preparing = true
        val token = generation
        ContentDropShare.prepare(context, target, data) { result ->
            val shared = result.getOrNull()
            // cancel() ran during preparation, so the result is released and ignored.
            if (token != generation) {
                shared?.close()
                return@prepare
            }
            preparing = false
            val currentTarget = slotTask(slotIndex)
            val currentSource = foregroundTask()
            // Both tasks are checked again because the slot or foreground may have changed while
            // preparation was running.
            if (
                shared == null ||
                !canExchange() ||
                currentTarget?.taskId != target.taskId ||
                currentTarget?.userId != target.userId ||
                currentSource?.taskId != source.taskId ||
                currentSource?.userId != source.userId
            ) {
                shared?.close()
                result.exceptionOrNull()?.let { NeXtepLog.warn("content_drag", "Share preparation failed", it) }
                showMessage(R.string.content_share_failed)
                // Once the drag has ended, nothing else will clean up, so the controller resets
                // here.
                if (finishing) cancel()
                return@prepare
            }
            prepared = shared
            switching = true
            // Moves the current foreground task into the slot and brings the dropped-on task
            // forward.
            if (!exchange(slotIndex, source.taskId, target.taskId) { success ->
                    if (token != generation) return@exchange
                    switching = false
                    if (success) {
                        previous = Exchange(slotIndex, source, target)
                        restoreDeadline = SystemClock.uptimeMillis() + SHARE_WAIT_MS
                        val current = foregroundTask()
                        // The share page opens only if the target task, user and package really
                        // reached the foreground.
                        if (
                            current?.taskId == target.taskId &&
                            current.userId == target.userId &&
                            current.component.packageName == target.component.packageName
                        ) {
                            shared.launch(context).onFailure {
                                shared.close()
                                showMessage(R.string.content_share_failed)
                                NeXtepLog.warn("content_drag", "Target app could not open its share page", it)
                            }
                        } else {
                            shared.close()
                        }
                        NeXtepLog.info("content_drag", "Preview drop opened share task=${target.taskId} user=${target.userId} launched=${shared.launched}")
                    } else {
                        shared.close()
                        showMessage(R.string.content_share_failed)
                    }
                    // Restores after a 700 ms settle only if the drag has ended; otherwise
                    // DRAG_ENDED schedules it.
                    if (finishing) handler.postDelayed(restore, DROP_SETTLE_MS)
                }
            ) {
                // exchange refused to start, so no callback will follow.
                switching = false
                shared.close()
                showMessage(R.string.content_share_failed)
                if (finishing) cancel()
            }
        }
    }

    private fun restoreExchange() {
        // A step still in flight posts the restore again when it finishes.
        if (!finishing || preparing || switching) return
        val previousExchange = previous ?: return cancel()
        val share = prepared
        // When the share opened and returnAfterSharing() is false, the user stays in the target
        // app and only state is reset.
        if (share?.launched == true && !returnAfterSharing()) return cancel()
        val foreground = foregroundTask() ?: return cancel()
        val target = slotTask(previousExchange.slotIndex) ?: return cancel()
        // Abandons the swap back if the foreground or the slot no longer holds the swapped tasks,
        // or the five-minute deadline has passed.
        if (
            foreground.taskId != previousExchange.incoming.taskId ||
            foreground.userId != previousExchange.incoming.userId ||
            target.taskId != previousExchange.outgoing.taskId ||
            target.userId != previousExchange.outgoing.userId ||
            SystemClock.uptimeMillis() >= restoreDeadline
        ) return cancel()
        // A launched share waits until the return policy, given the target's activity and the
        // current foreground activity, reports ready; otherwise the swap back waits only for
        // canExchange().
        val ready = if (share != null && share.launched) returnPolicy.isReady(
            ContentShareReturnPolicy.Activity(
                previousExchange.incoming.component.packageName,
                previousExchange.incoming.component.className
            ),
            ContentShareReturnPolicy.Activity(
                foreground.component.packageName,
                foreground.component.className
            ),
            canExchange(),
            SystemClock.uptimeMillis()
        ) else canExchange()
        if (!ready) {
            // Polls again every 350 ms until ready or until a check above cancels.
            handler.postDelayed(restore, RETRY_DELAY_MS)
            return
        }
        switching = true
        val token = generation
        if (!exchange(previousExchange.slotIndex, foreground.taskId, target.taskId) { success ->
                if (token != generation) return@exchange
                switching = false
                // The handoff is finished only after a successful swap back; cancel() then resets
                // everything either way.
                if (success && share != null) share.finishHandoff()
                cancel()
            }
        ) {
            switching = false
            cancel()
        }
    }

    private fun showMessage(resource: Int) {
        Toast.makeText(context, AppLanguage.string(context, resource), Toast.LENGTH_SHORT).show()
    }

    private fun accepts(description: ClipDescription?): Boolean {
        // Drags that match the app's own drag contract are rejected.
        if (description == null || AppDragContract.accepts(description)) return false
        val blockedTypes = setOf(
            "text/vnd.android.intent",
            "application/vnd.android.activity",
            "application/vnd.android.shortcut",
            "application/vnd.android.task"
        )
        // One blocked type rejects the whole drag, even if other types would be accepted.
        for (index in 0 until description.mimeTypeCount) {
            if (description.getMimeType(index) in blockedTypes) return false
        }
        // Any single type from these broad families is enough to accept.
        for (index in 0 until description.mimeTypeCount) {
            val type = description.getMimeType(index)
            if (
                type.startsWith("text/") ||
                type.startsWith("image/") ||
                type.startsWith("video/") ||
                type.startsWith("audio/") ||
                type.startsWith("application/")
            ) return true
        }
        return false
    }

    /**
     * outgoing is the task sent into the slot, and incoming is the task brought to the foreground.
     */
    private data class Exchange(
        val slotIndex: Int,
        val outgoing: TaskRepository.TaskSnapshot,
        val incoming: TaskRepository.TaskSnapshot
    )

    private companion object {
        /**
         * Delay after the drag ends before swapping back.
         */
        const val DROP_SETTLE_MS = 700L
        const val RETRY_DELAY_MS = 350L
        const val SHARE_WAIT_MS = 5 * 60_000L
        const val DRAG_TIMEOUT_MS = 60_000L
    }
}

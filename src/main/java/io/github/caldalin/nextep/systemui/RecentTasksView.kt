/*
 * Shows a horizontally scrolling row of recent-task cards whose task lists, thumbnails, closes and
 * lock toggles run on a single background worker, with results applied on the main thread. Each
 * asynchronous request captures a counter (generation, layoutRevision, lockRequest) or an identity
 * token, so results that arrive after the view was hidden, detached, re-rendered or superseded are
 * dropped. Refreshes are held back while a long-press drag, a vertical card swipe, a close or a
 * clear is in progress, and are resumed through onTasksChanged once that ends. Touch handling
 * tells horizontal scrolling apart from vertical swipes on a card: a committed upward swipe closes
 * the task and a downward one toggles its lock. Nothing loads unless the page is active, the
 * workspace is visible and the view is attached.
 */
package io.github.caldalin.nextep.systemui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible

import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.systemui.RecentTasksRepository.ThumbnailVersion
import io.github.caldalin.nextep.workspace.RecentTaskLockContract
import io.github.caldalin.nextep.workspace.SelectedRecentTask

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.math.abs

/**
 * onTaskDragStarting's return value decides whether a long press becomes an internal drag,
 * onTaskDragTouch receives every touch on every tile, and excludedTaskIds is read again on each
 * refresh, clear and action check.
 */
@SuppressLint("ViewConstructor")
internal class RecentTasksView(
    context: Context,
    private val onTaskClicked: (SelectedRecentTask) -> Unit,
    private val onTaskDragStarting: (View, SelectedRecentTask) -> Boolean,
    private val onTaskDragTouch: (View, MotionEvent) -> Boolean,
    private val excludedTaskIds: () -> Set<Int>,
) : FrameLayout(context) {
    private val repository = RecentTasksRepository(context)
    /**
     * Worker results are posted here, so all view state below is read and written only on the main
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread, so loads, thumbnails and closes run one at a time in submission order; it
     * is shut down on detach and recreated on the next attach.
     */
    private var worker = newWorker()
    /**
     * Incremented by invalidateLoads; load, preview, close and toggle callbacks capture it and are
     * ignored through accepts once it has changed.
     */
    private var generation = 0
    /**
     * Bumped on each render so that only the latest render's pre-draw callback restores scrolling
     * and runs the layout animation.
     */
    private var layoutRevision = 0
    /**
     * A lock-query response is applied only if no newer query or toggle has bumped this since the
     * query was sent.
     */
    private var lockRequest = 0
    /**
     * Identity token of the running clear; setting it to null makes that clear's pending callbacks
     * return without effect.
     */
    private var clearRequest: Any? = null
    private val clearingTasks get() = clearRequest != null
    /**
     * False until the first successful render; while false, the loading and failure messages
     * replace the row and the first render is not animated.
     */
    private var hasLoaded = false
    private var pageActive = false
    private var workspaceVisible = false
    /**
     * refreshScheduled stops duplicate posted refreshes, and refreshDeferred records that tasks
     * changed while a refresh was not allowed.
     */
    private var refreshScheduled = false
    private var refreshDeferred = false
    /**
     * Used to throttle refreshes to about one per 450–500 ms; lastFailureAt limits load-failure
     * logging to once per 30 seconds.
     */
    private var lastRefreshAt = 0L
    private var lastFailureAt = 0L
    private var pendingLoad: Future<*>? = null
    /**
     * True only while a long-press drag accepted by onTaskDragStarting is running, until
     * finishInternalDrag.
     */
    private var internalDragActive = false
    private var swipingCard: Card? = null
    /**
     * At most one close runs at a time; while it is set, refreshes, swipes and other actions are
     * refused or deferred.
     */
    private var closingCard: ClosingCard? = null
    private val refreshCallback = Runnable {
        // The flag is cleared before refresh so that refresh can schedule a new callback through
        // onTasksChanged.
        refreshScheduled = false
        refresh()
    }
    private val observer = RecentTasksObserver(::onTasksChanged, ::onSnapshotChanged)
    private val updateLocks = Runnable { queryLockStates() }
    private var lockReceiverRegistered = false
    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Lock states are re-queried only for CHANGED broadcasts that
            // RecentTaskLockContract.isFrom accepts as coming from LAUNCHER.
            if (intent.action == RecentTaskLockContract.CHANGED && RecentTaskLockContract.isFrom(context, this, RecentTaskLockContract.LAUNCHER)) scheduleLockQuery()
        }
    }

    /**
     * The token tells a finished load apart from a newer load that replaced it for the same task,
     * even when both carry the same version.
     */
    private data class PreviewLoad(val version: ThumbnailVersion, val token: Any, val future: Future<*>)
    /**
     * At most one in-flight thumbnail load per task; entries are removed when the load finishes,
     * is cancelled or is replaced.
     */
    private val previews = mutableMapOf<SelectedRecentTask, PreviewLoad>()
    /**
     * After each render this list is in the same order as the row's children, and its Card objects
     * are reused across renders.
     */
    private val cards = mutableListOf<Card>()
    private var previewsScheduled = false
    private val previewCallback = Runnable {
        previewsScheduled = false
        loadVisiblePreviews()
    }

    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(4), dp(10), 0)
    }
    /**
     * Scroll view that hands horizontal overscroll to its parent and turns vertical drags on a
     * card into swipes.
     */
    private val scroll = object : HorizontalScrollView(context) {
        private var downX = 0f
        private var downY = 0f
        private var previousX = 0f
        private var touchCard: Card? = null
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

        // The down position is recorded before children see the event. After dispatch, a
        // horizontal move past the slop in a direction where the row cannot scroll any further
        // lets the parent intercept again. For example, with the row at its right end and the
        // finger moving 20 px left (slop 8), canScrollHorizontally(1) is false, so the parent can
        // take over the gesture.
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                downX = event.x
                downY = event.y
                previousX = event.x
            }
            val handled = super.dispatchTouchEvent(event)
            // Skipped during an internal drag so the parent stays blocked while a card is being
            // dragged.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && !internalDragActive) {
                val scrollingRight = event.x < previousX
                val distanceX = abs(event.x - downX)
                val distanceY = abs(event.y - downY)
                if (distanceX > touchSlop && distanceX > distanceY && !canScrollHorizontally(if (scrollingRight) 1 else -1)) {
                    parent?.requestDisallowInterceptTouchEvent(false)
                }
                previousX = event.x
            }
            return handled
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                // Tile bounds are mapped into the scroll view's content coordinates, and the touch
                // point is shifted by scrollX/scrollY to match, to find the card under the finger.
                MotionEvent.ACTION_DOWN -> touchCard = cards.firstOrNull { card ->
                    Rect(0, 0, card.tile.width, card.tile.height).also {
                        offsetDescendantRectToMyCoords(card.tile, it)
                    }.contains((event.x + scrollX).toInt(), (event.y + scrollY).toInt())
                }
                MotionEvent.ACTION_MOVE -> {
                    val horizontal = abs(event.x - downX)
                    val vertical = abs(event.y - downY)
                    val card = touchCard
                    // A swipe is claimed when vertical travel exceeds the slop and is more than
                    // 1.2 times the horizontal travel: 30 px down against 20 px across claims it
                    // (30 > 24), while 30 against 26 does not. The card must have no pending
                    // action, with no close running and no internal drag.
                    if (card?.actionPending == false && closingCard == null && canRefresh() && !internalDragActive && vertical > touchSlop && vertical > horizontal * 1.2f) {
                        swipingCard = card
                        resetCardMotion(card.tile)
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    // Once the gesture is clearly horizontal, the candidate card is dropped so the
                    // gesture cannot later become a swipe.
                    if (horizontal > touchSlop && horizontal >= vertical) touchCard = null
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_DOWN -> touchCard = null
                MotionEvent.ACTION_UP -> touchCard = null
            }
            // Returning super's result keeps normal horizontal scroll interception working.
            return super.onInterceptTouchEvent(event)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Without a swipe in progress, events go to normal scrolling.
            val card = swipingCard ?: return super.onTouchEvent(event)
            val deltaY = event.y - downY
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Upward movement follows the finger at 0.85, capped at the tile's full
                    // height; downward movement is damped to 0.4, capped at 42dp. For example,
                    // deltaY −100 gives −85, and deltaY +200 gives 80 px, cut to 42dp if that is
                    // smaller.
                    card.tile.translationY = if (deltaY < 0) (deltaY * 0.85f).coerceAtLeast(-card.tile.height.toFloat())
                        else (deltaY * 0.4f).coerceAtMost(dp(42).toFloat())
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // A swipe commits only on ACTION_UP and only past max(28dp, tile height / 5).
                    // At density 3 with a 300 px tile, the threshold is max(84, 60) = 84 px.
                    val commit = event.actionMasked == MotionEvent.ACTION_UP &&
                        abs(deltaY) >= maxOf(dp(28), card.tile.height / 5)
                    // Clearing swipingCard first is required: canActOn, reached through closeCard
                    // and toggleCardLock, refuses while isInternalDragActive, and that includes an
                    // active swipe.
                    finishCardSwipe()
                    // If the close is refused, the tile falls through to springing back.
                    if (commit && deltaY < 0 && closeCard(card)) return true
                    settleCard(card.tile)
                    if (commit && deltaY > 0) toggleCardLock(card)
                    return true
                }
            }
            // All other actions are consumed while a card is being swiped.
            return true
        }
    }.apply {
        isHorizontalScrollBarEnabled = false
        // Lets the row fill the viewport so that a few cards are centred by the row's gravity.
        isFillViewport = true
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // Cards scrolled into view get their previews loaded.
        setOnScrollChangeListener { _, _, _, _, _ -> loadVisiblePreviews() }
    }
    private val message = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(dp(20), 0, dp(20), 0)
        isClickable = true
        isFocusable = true
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Tapping the message forces a refresh, which serves as a retry after a load failure.
        setOnClickListener { refresh(force = true) }
    }

    init {
        // Row relayouts can change which tiles are visible, so previews are re-evaluated.
        row.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> loadVisiblePreviews() }
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(46); bottomMargin = dp(8)
        })
        addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(46); bottomMargin = dp(8)
        })
        // The row stays hidden until the first render replaces this message.
        showMessage(R.string.control_tasks_loading)
    }

    /**
     * Hiding the workspace abandons any clear, stops the observer and discards the cards and
     * cached thumbnails. Showing it restarts the observer only when attached; otherwise
     * onAttachedToWindow starts it later.
     */
    fun setWorkspaceVisible(visible: Boolean) {
        if (workspaceVisible == visible) return
        workspaceVisible = visible
        if (!visible) {
            clearRequest = null
            observer.stop()
            invalidateLoads(clearCards = true)
        } else {
            if (isAttachedToWindow) observer.start()
            if (pageActive) startRefreshing()
        }
    }

    /**
     * Deactivating the page cancels pending work but keeps the cards. Activating refreshes only if
     * the workspace is also visible.
     */
    fun setPageActive(active: Boolean) {
        if (pageActive == active) return
        pageActive = active
        when {
            active && workspaceVisible -> startRefreshing()
            !active -> invalidateLoads(clearCards = false)
        }
    }

    /**
     * Resets failedVersion so that previews which failed are retried, even when a refresh is not
     * allowed. The refresh is deferred during blocking states and otherwise scheduled no sooner
     * than 500 ms after the last refresh, with a minimum delay of 120 ms. For example, a refresh
     * 200 ms ago gives a delay of 300 ms, and one 2 s ago gives 120 ms.
     */
    fun onTasksChanged() {
        cards.forEach { it.failedVersion = null }
        if (!canRefresh()) return
        if (isInternalDragActive() || closingCard != null || clearingTasks || pendingLoad != null) {
            refreshDeferred = true
            return
        }
        if (refreshScheduled) return
        refreshScheduled = true
        val delay = (lastRefreshAt + 500 - SystemClock.uptimeMillis()).coerceAtLeast(120)
        postDelayed(refreshCallback, delay)
    }

    /**
     * Only tasks currently shown are handled. Their in-flight previews are cancelled, and an
     * invalidated snapshot is removed from the tile at once. A single preview pass is then
     * scheduled 120 ms later, with repeated calls coalesced by previewsScheduled.
     */
    internal fun onSnapshotChanged(taskId: Int, invalidated: Boolean) {
        val changedCards = cards.filter { it.entry.task.taskId == taskId }
        if (changedCards.isEmpty()) return
        repository.onSnapshotChanged(taskId, invalidated)
        changedCards.forEach { card ->
            previews.remove(card.entry.task)?.future?.cancel(true)
            card.failedVersion = null
            if (invalidated) {
                card.tile.setSnapshot(null)
                card.previewVersion = null
            }
        }
        if (canRefresh() && !internalDragActive && !previewsScheduled) {
            previewsScheduled = true
            postDelayed(previewCallback, 120L)
        }
    }

    fun card(taskId: Int): View? = cards.firstOrNull { it.entry.task.taskId == taskId }?.tile

    /**
     * worker.isShutdown stays true after detach until the next attach recreates the worker.
     */
    internal fun canRefresh(): Boolean =
        pageActive && workspaceVisible && isAttachedToWindow && !worker.isShutdown

    fun canStartPageGesture(): Boolean = canRefresh() && !internalDragActive

    /**
     * Refused while a card action is pending or a clear is already running. Targets are listed on
     * the worker, then sent to the lock contract in batches of at most MAX_TARGETS, one batch
     * after another.
     */
    fun clearBackgroundTasks() {
        if (!canStartPageGesture() || clearingTasks) return
        if (cards.any { it.actionPending }) return
        val request = Any()
        clearRequest = request
        val excluded = excludedTaskIds().toSet()
        worker.submit {
            val targets = runCatching { repository.backgroundTaskTargets(excluded) }
            ui.post {
                // Skipped if the clear was abandoned or replaced while the targets were being
                // listed.
                if (clearRequest !== request) return@post
                targets.onSuccess { tasks ->
                    clearBatch(request, tasks.chunked(RecentTaskLockContract.MAX_TARGETS).iterator(), linkedSetOf())
                }.onFailure { error ->
                    NeXtepLog.warn("recent_tasks", "Unable to list background tasks to clear", error)
                    finishClear(request, emptySet(), failed = true)
                }
            }
        }
    }

    /**
     * Walks the batches through nested callbacks, so each batch is sent only after the previous
     * one answers. closed is read by index in parallel with tasks. A null response ends the clear
     * as failed, keeping the tasks already removed by earlier batches.
     */
    private fun clearBatch(
        request: Any,
        batches: Iterator<List<SelectedRecentTask>>,
        removedTasks: MutableSet<SelectedRecentTask>,
    ) {
        if (!batches.hasNext()) {
            finishClear(request, removedTasks, failed = false)
            return
        }
        val tasks = batches.next()
        RecentTaskLockContract.request(
            context,
            RecentTaskLockContract.CLEAR,
            tasks,
        ) { closed ->
            if (clearRequest !== request) return@request
            if (closed == null) {
                finishClear(request, removedTasks, failed = true)
                return@request
            }
            tasks.forEachIndexed { index, task -> if (closed[index]) removedTasks.add(task) }
            clearBatch(request, batches, removedTasks)
        }
    }

    /**
     * Visible removed cards fly up and fade with an 18 ms stagger, and complete runs after the
     * last animation. With three cards the delays are 0, 18 and 36 ms, and complete runs at 180 +
     * 36 = 216 ms.
     */
    private fun finishClear(
        request: Any,
        removedTasks: Set<SelectedRecentTask>,
        failed: Boolean,
    ) {
        fun complete() {
            // complete is guarded by the token because it may run from a delayed post after the
            // clear was abandoned.
            if (clearRequest !== request) return
            clearRequest = null
            if (canRefresh()) {
                // Removed cards are dropped from the row at once, without waiting for a reload;
                // onTasksChanged then schedules the real refresh.
                removedTasks.takeIf { it.isNotEmpty() }?.let { removed ->
                    render(cards.map { it.entry }.filterNot { it.task in removed }, animateChanges = true)
                }
            }
            if (failed && workspaceVisible && isAttachedToWindow) {
                showActionError(R.string.control_tasks_clear_failed)
            }
            // Reset because onTasksChanged is called directly here and applies its own deferral
            // checks.
            refreshDeferred = false
            onTasksChanged()
        }
        if (!canRefresh() || !ValueAnimator.areAnimatorsEnabled()) {
            complete()
            return
        }
        val visibleRect = Rect()
        val removedVisibleCards = cards.filter {
            // getLocalVisibleRect returns false for tiles that are fully scrolled out, so only
            // cards on screen are animated.
            it.entry.task in removedTasks && it.tile.getLocalVisibleRect(visibleRect)
        }
        if (removedVisibleCards.isEmpty()) {
            complete()
            return
        }
        removedVisibleCards.forEachIndexed { index, card ->
            val tile = card.tile
            tile.animate().cancel()
            tile.animate()
                .translationY(-tile.height.toFloat() - dp(12))
                .alpha(0f)
                .setStartDelay(index * 18L)
                .setDuration(180L)
                .setInterpolator(AccelerateInterpolator())
                .start()
        }
        // Posted on ui rather than through withEndAction, so complete runs once for the whole
        // batch.
        ui.postDelayed(::complete, 180L + (removedVisibleCards.lastIndex * 18L))
    }

    private fun startRefreshing() {
        if (!canRefresh()) return
        // Cards still without a snapshot get another attempt; force skips the 450 ms throttle.
        cards.filter { !it.tile.hasSnapshot }
            .forEach { it.failedVersion = null }
        refresh(force = true)
    }

    /**
     * Counts a vertical card swipe as an internal drag, so refreshes and previews wait for it too.
     */
    fun isInternalDragActive(): Boolean =
        internalDragActive || swipingCard != null

    /**
     * A refresh is forced whenever a drag was active, even when no change was deferred, and
     * previews that were skipped during the drag are loaded.
     */
    fun finishInternalDrag() {
        val needsRefresh = internalDragActive
        internalDragActive = false
        parent?.requestDisallowInterceptTouchEvent(false)
        if (refreshDeferred || needsRefresh) {
            refreshDeferred = false
            refresh(force = true)
        }
        loadVisiblePreviews()
    }

    /**
     * x and y are in this view's coordinates. The rect starts as the scroll view's visible area in
     * its own content coordinates, so offsetting it gives the scroll view's bounds in this view.
     */
    fun canScrollHorizontallyAt(x: Float, y: Float, direction: Int): Boolean =
        Rect(scroll.scrollX, scroll.scrollY, scroll.scrollX + scroll.width, scroll.scrollY + scroll.height)
            .also { offsetDescendantRectToMyCoords(scroll, it) }
            .contains(x.toInt(), y.toInt()) &&
            scroll.canScrollHorizontally(direction)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter(RecentTaskLockContract.CHANGED)
        // The receiver needs the contract's permission and runs on ui. A registration failure is
        // logged instead of thrown, and the flag makes sure only a registered receiver is
        // unregistered.
        lockReceiverRegistered = runCatching {
            context.registerReceiver(
                lockReceiver,
                filter,
                RecentTaskLockContract.PERMISSION,
                ui,
                Context.RECEIVER_EXPORTED,
            )
        }.onFailure {
            NeXtepLog.warn("recent_task_lock", "Unable to observe native lock changes", it)
        }.isSuccess
        if (worker.isShutdown) worker = newWorker()
        if (workspaceVisible) observer.start()
        // Mirrors setWorkspaceVisible and setPageActive for the case where the view is attached
        // after they were set.
        if (pageActive && workspaceVisible) startRefreshing()
    }

    override fun onDetachedFromWindow() {
        // The clear token is dropped before invalidateLoads, so clear callbacks still in flight
        // return without effect.
        clearRequest = null
        if (lockReceiverRegistered) {
            context.unregisterReceiver(lockReceiver)
            lockReceiverRegistered = false
        }
        observer.stop()
        invalidateLoads(clearCards = true)
        // shutdownNow interrupts running work and makes canRefresh false until the next attach.
        worker.shutdownNow()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that visibility is checked after the new size has been laid out.
        post { loadVisiblePreviews() }
    }

    /**
     * An unforced refresh within 450 ms of the last one is turned into a scheduled refresh through
     * onTasksChanged. For example, 100 ms after the last refresh it waits another 400 ms.
     */
    private fun refresh(force: Boolean = false) {
        if (!canRefresh()) return
        if (isInternalDragActive() || closingCard != null || clearingTasks) {
            refreshDeferred = true
            return
        }
        // Only one load runs at a time; a change during a load is replayed when that load
        // finishes.
        if (pendingLoad != null) {
            refreshDeferred = true
            return
        }
        if (!force && SystemClock.uptimeMillis() - lastRefreshAt < 450) {
            onTasksChanged()
            return
        }
        val request = generation
        val excluded = excludedTaskIds().toSet()
        lastRefreshAt = SystemClock.uptimeMillis()
        // Existing cards stay visible during later reloads; the loading message appears only
        // before the first success.
        if (!hasLoaded) showMessage(R.string.control_tasks_loading)
        pendingLoad = worker.submit {
            val result = runCatching { repository.load(excluded) }
            ui.post {
                // Results from before an invalidateLoads, or from after the page was hidden or
                // detached, are dropped.
                if (!accepts(request)) return@post
                pendingLoad = null
                // Drops the result if a drag, close or clear started while it was loading, and
                // marks a refresh as deferred so it is reloaded later.
                if (isInternalDragActive() || closingCard != null || clearingTasks) {
                    refreshDeferred = true
                    return@post
                }
                result.onSuccess { entries ->
                    render(entries, animateChanges = hasLoaded)
                    hasLoaded = true
                }.onFailure { error ->
                    if (lastFailureAt == 0L || SystemClock.uptimeMillis() - lastFailureAt > 30_000) {
                        lastFailureAt = SystemClock.uptimeMillis()
                        NeXtepLog.warn("recent_tasks", "Unable to load recent tasks", error)
                    }
                    // After an earlier success, a failure keeps the old cards on screen.
                    if (!hasLoaded) showMessage(R.string.control_tasks_load_failed)
                }
                // Replays a change that arrived during the load.
                if (refreshDeferred) {
                    refreshDeferred = false
                    onTasksChanged()
                }
            }
        }
    }

    /**
     * Rebuilds the row from entries, reusing Card objects by task so tiles keep their snapshot and
     * lock state. Previous on-screen positions are recorded for the slide animation, and an anchor
     * card is recorded so that insertions before it do not move the visible content.
     */
    private fun render(entries: List<RecentTasksRepository.Entry>, animateChanges: Boolean) {
        val request = ++layoutRevision
        val previousScrollX = scroll.scrollX
        // Animation is needed only when the count or order of tasks changed, not when just labels
        // or icons in the entries changed.
        val shouldAnimate = animateChanges && ValueAnimator.areAnimatorsEnabled() && (
            cards.size != entries.size || cards.indices.any { cards[it].entry.task != entries[it].task }
        )
        val previousPositions = if (shouldAnimate) {
            // Positions are relative to the viewport and include translationX, so a tile that is
            // still sliding starts from where it is drawn.
            cards.associate { it.tile to it.tile.left + it.tile.translationX - previousScrollX }
        } else {
            emptyMap<PortraitRecentTaskCard, Float>()
        }
        val anchor = cards.firstOrNull { it.tile.right > previousScrollX }
        // The anchor is the first card whose right edge is past the scroll position. If its left
        // is 500 with scrollX 520, the offset is −20; if an insert moves that card to left 800,
        // the pre-draw callback scrolls to 820.
        val anchorOffset = anchor?.tile?.left?.minus(previousScrollX) ?: 0
        val existing = cards.associateBy { it.entry.task }
        val nextCards = entries.map { entry ->
            (existing[entry.task] ?: createCard(entry))
            .also {
                it.entry = entry
                it.tile.contentDescription = AppLanguage.string(context, R.string.control_task_open, entry.label)
            }
        }
        val retainedTasks = entries.map { it.task }.toSet()
        // Removed cards lose their preview load, motion and snapshot, and are detached from the
        // row.
        cards.filter { it.entry.task !in retainedTasks }.forEach {
            previews.remove(it.entry.task)?.future?.cancel(true)
            resetCardMotion(it.tile)
            row.removeView(it.tile)
            it.tile.setSnapshot(null)
        }
        // Move or insert tiles so the row order matches the entries.
        nextCards.forEachIndexed { index, card ->
            if (row.getChildAt(index) === card.tile) return@forEachIndexed
            // A tile must be detached from its old position before addView, which rejects a child
            // that already has a parent.
            if (card.tile.parent === row) row.removeView(card.tile)
            row.addView(
                card.tile,
                index,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                ).apply {
                    marginStart = dp(6)
                    marginEnd = dp(6)
                },
            )
        }
        // Replaced only after the row matches, so cards and row children stay in the same order.
        cards.clear()
        cards += nextCards
        // Lock state is re-queried for the new set of cards.
        scheduleLockQuery()
        if (entries.isEmpty()) {
            showMessage(R.string.control_tasks_empty)
            return
        }
        message.isVisible = false
        scroll.isVisible = true
        // Runs after layout, when the tiles' new positions are known; the revision check skips it
        // if a newer render or invalidateLoads happened first.
        scroll.doOnPreDraw {
            if (canRefresh() && request == layoutRevision) {
                val anchoredCard = anchor?.let { oldAnchor ->
                    cards.firstOrNull { it.entry.task == oldAnchor.entry.task }
                }
                val targetScrollX = when {
                    // A row scrolled to the start stays at the start, so cards added at the front
                    // are shown.
                    previousScrollX <= 0 -> previousScrollX
                    anchoredCard != null -> anchoredCard.tile.left - anchorOffset
                    else -> previousScrollX
                }
                scroll.scrollTo(targetScrollX, 0)
                loadVisiblePreviews()
                // Skipped if a drag or close began between the render and the next frame.
                if (shouldAnimate && !isInternalDragActive() && closingCard == null) {
                    animateCardLayout(previousPositions)
                }
            }
        }
        // Requests a frame so the pre-draw callback gets a chance to run.
        scroll.postInvalidateOnAnimation()
    }

    /**
     * New visible cards fade and scale in from 14dp below. Moved cards start at their old viewport
     * position and slide to zero: a tile previously at 300 and now at 150 gets translationX 150
     * and animates to 0. Cards off screen are left alone.
     */
    private fun animateCardLayout(previousVisualLeftsInScrollContent: Map<PortraitRecentTaskCard, Float>) {
        val visibleRect = Rect()
        cards.forEach { card ->
            val tile = card.tile
            if (!tile.getLocalVisibleRect(visibleRect)) return@forEach
            val previousLeft = previousVisualLeftsInScrollContent[tile]
            if (previousLeft == null) {
                tile.alpha = 0.25f
                tile.scaleX = 0.96f
                tile.scaleY = 0.96f
                tile.translationY = dp(14).toFloat()
                settleCard(tile)
                return@forEach
            }
            val deltaX = previousLeft - (tile.left - scroll.scrollX)
            // Moves under one pixel are not animated.
            if (abs(deltaX) < 1f) return@forEach
            tile.translationX = deltaX
            tile.animate()
                .translationX(0f)
                .setDuration(220L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Click opens the task and forces a refresh. Long press asks the host to start a drag, and
     * every touch event is forwarded to onTaskDragTouch. Accessibility actions mirror the two
     * swipes.
     */
    private fun createCard(entry: RecentTasksRepository.Entry): Card {
        val tile = PortraitRecentTaskCard(context, entry.icon)
        val card = Card(entry, tile)
        tile.apply {
            isClickable = true
            isLongClickable = true
            isFocusable = true
            contentDescription = AppLanguage.string(context, R.string.control_task_open, entry.label)
            setOnClickListener {
                // Clicks are ignored during a drag, a pending action on this card, a close or a
                // clear.
                if (!internalDragActive && !card.actionPending && closingCard == null && !clearingTasks) {
                    onTaskClicked(card.entry.task)
                    refresh(force = true)
                }
            }
            setOnLongClickListener { view ->
                if (card.actionPending || closingCard != null || clearingTasks) return@setOnLongClickListener false
                resetCardMotion(this)
                // The long click is consumed only when the host accepted the drag, and only then
                // is the parent told not to intercept.
                internalDragActive = onTaskDragStarting(view, card.entry.task)
                if (internalDragActive) parent?.requestDisallowInterceptTouchEvent(true)
                internalDragActive
            }
            // If onTaskDragTouch returns true, the tile's own click and long-click handling never
            // sees that event.
            setOnTouchListener { view, event -> onTaskDragTouch(view, event) }
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Dismiss corresponds to swipe-up, and the custom action to swipe-down; the
                    // lock label reflects the tile's state when the node is built.
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS)
                    info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction(
                            R.id.control_task_toggle_lock,
                            AppLanguage.string(
                                tile.context,
                                if (tile.isLocked) R.string.control_task_unlock
                                else R.string.control_task_lock,
                            ),
                        ),
                    )
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?,
                ): Boolean = when (action) {
                    AccessibilityNodeInfo.ACTION_DISMISS -> {
                        // Reports success even when canActOn refuses the close.
                        closeCard(card)
                        true
                    }
                    R.id.control_task_toggle_lock -> {
                        toggleCardLock(card)
                        true
                    }
                    else -> super.performAccessibilityAction(host, action, args)
                }
            }
        }
        return card
    }

    /**
     * Off-screen or unmeasured cards drop their bitmap and load, so only visible cards hold
     * snapshots. A cached thumbnail is shown at once. A new load starts only when the shown
     * version differs from the live version and no load for that version is scheduled or has
     * already failed.
     */
    internal fun loadVisiblePreviews() {
        if (!canRefresh() || isInternalDragActive()) return
        val request = generation
        val visible = Rect()
        cards.forEach { card ->
            val entry = card.entry
            val task = entry.task
            if (!card.tile.getLocalVisibleRect(visible) || card.tile.width == 0) {
                previews.remove(task)?.future?.cancel(true)
                card.tile.setSnapshot(null)
                card.previewVersion = null
                return@forEach
            }
            val liveVersion = repository.thumbnailVersion(entry)
            repository.cachedThumbnail(entry)?.let { cached ->
                if (!card.tile.hasSnapshot || card.previewVersion != cached.version) {
                    card.tile.setSnapshot(cached.bitmap)
                    card.previewVersion = cached.version
                }
            }
            if (card.previewVersion == liveVersion) return@forEach
            val scheduled = previews[task]
            // A version that already failed is not retried until something resets failedVersion.
            if (scheduled?.version == liveVersion || card.failedVersion == liveVersion) return@forEach
            previews.remove(task)?.future?.cancel(true)
            val token = Any()
            val version = liveVersion
            val future = worker.submit {
                val bitmap = repository.thumbnail(entry, version)
                ui.post {
                    // Dropped if the view was invalidated, the card is no longer listed, or a
                    // newer load replaced this one.
                    if (!accepts(request) || cards.none { it === card }) return@post
                    if (previews[task]?.token !== token) return@post
                    previews.remove(task)
                    // Marks the requested version as failed when the bitmap is null or carries
                    // another version. Requesting v5 and getting null sets v5; getting a v5 bitmap
                    // sets null.
                    card.failedVersion = version.takeIf { bitmap?.version != it }
                    // Applied only if the live version is still the requested one and the tile is
                    // still visible.
                    if (bitmap != null && repository.thumbnailVersion(card.entry) == version &&
                        card.tile.getLocalVisibleRect(Rect())
                    ) {
                        card.tile.setSnapshot(bitmap.bitmap)
                        card.previewVersion = bitmap.version
                    }
                }
            }
            // Safe to record after submit: the worker's ui.post runs on this thread only after
            // this method returns, so the token check sees this entry.
            previews[task] = PreviewLoad(liveVersion, token, future)
        }
    }

    /**
     * Shared staleness check for all asynchronous results tagged with generation.
     */
    private fun accepts(request: Int): Boolean =
        request == generation && pageActive && workspaceVisible && isAttachedToWindow

    /**
     * Ends a swipe, releases the parent's interception, replays a deferred refresh and loads
     * previews skipped during the swipe.
     */
    internal fun finishCardSwipe() {
        if (swipingCard == null) return
        swipingCard = null
        scroll.parent?.requestDisallowInterceptTouchEvent(false)
        if (refreshDeferred) {
            refreshDeferred = false
            onTasksChanged()
        }
        loadVisiblePreviews()
    }

    internal fun settleCard(tile: PortraitRecentTaskCard) {
        // With animators disabled, the tile snaps back immediately.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            resetCardMotion(tile)
            return
        }
        tile.animate()
            .translationY(0f)
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(220L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun resetCardMotion(tile: PortraitRecentTaskCard) {
        tile.animate().cancel()
        // ViewPropertyAnimator keeps settings such as the stagger delay from the clear animation,
        // so the delay is reset here.
        tile.animate().setStartDelay(0L)
        tile.translationX = 0f
        tile.translationY = 0f
        tile.alpha = 1f
        tile.scaleX = 1f
        tile.scaleY = 1f
    }

    /**
     * Debounced: repeated calls within 100 ms collapse into one query.
     */
    private fun scheduleLockQuery() {
        if (!canRefresh()) return
        removeCallbacks(updateLocks)
        postDelayed(updateLocks, 100L)
    }

    /**
     * Sends the current tasks as one query. The response is read by index and applied only to
     * cards that are still listed with the same task, and only if no newer query or toggle
     * happened since.
     */
    private fun queryLockStates() {
        if (!canRefresh() || cards.isEmpty()) return
        val request = ++lockRequest
        val requestCards = cards.toList()
        val requestTasks = requestCards.map { it.entry.task }
        RecentTaskLockContract.request(context, RecentTaskLockContract.QUERY, requestTasks) { locked ->
            if (locked != null && request == lockRequest && canRefresh()) {
                requestCards.forEachIndexed { index, card ->
                    if (cards.any { it === card } &&
                        card.entry.task == requestTasks[index]
                    ) {
                        card.tile.isLocked = locked[index]
                    }
                }
            }
        }
    }

    /**
     * A close finishes when both the exit animation and the repository result are ready, whichever
     * arrives last. Without animators, or before layout, the animation half counts as done
     * immediately.
     */
    internal fun closeCard(card: Card): Boolean {
        if (!canActOn(card)) return false
        val request = generation
        val task = card.entry.task
        val closing = ClosingCard(card)
        card.actionPending = true
        closingCard = closing
        val tile = card.tile
        tile.animate().cancel()
        if (ValueAnimator.areAnimatorsEnabled() && tile.isLaidOut) {
            tile.animate()
                .translationY(-tile.height.toFloat() - dp(12))
                .alpha(0f)
                .setDuration(180L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    closing.animationFinished = true
                    finishClosingCard(closing)
                }
                .start()
        } else {
            closing.animationFinished = true
        }
        worker.submit {
            val result = repository.closeTask(task)
            ui.post {
                // A stale result is dropped; invalidateLoads has already cleared closingCard and
                // actionPending.
                if (!accepts(request)) return@post
                closing.result = result
                finishClosingCard(closing)
            }
        }
        return true
    }

    /**
     * Completes close only when both the swipe animation and repository response are ready.
     */
    private fun finishClosingCard(closing: ClosingCard) {
        // The identity check also drops completions for a close that invalidateLoads discarded.
        if (closingCard !== closing || !closing.animationFinished) return
        val result = closing.result ?: return
        closingCard = null
        closing.card.actionPending = false
        // On success the card is removed from the row at once; on failure it springs back and a
        // toast is shown.
        if (result.isSuccess) {
            val remainingEntries = cards
                .filterNot { it === closing.card }
                .map { it.entry }
            render(remainingEntries, animateChanges = true)
        }
        result.onFailure {
            settleCard(closing.card.tile)
            NeXtepLog.warn("recent_tasks", "Unable to close recent task", it)
            showActionError(R.string.control_task_close_failed)
        }
        // Reset because onTasksChanged is called directly and will apply its own deferral checks.
        refreshDeferred = false
        onTasksChanged()
    }

    /**
     * Bumping lockRequest makes any in-flight query response stale, so it cannot overwrite the
     * toggled state. actionPending blocks other actions on this card until the contract answers.
     */
    internal fun toggleCardLock(card: Card) {
        if (!canActOn(card)) return
        val request = generation
        val task = card.entry.task
        ++lockRequest
        card.actionPending = true
        RecentTaskLockContract.request(
            context,
            RecentTaskLockContract.TOGGLE,
            listOf(task),
        ) { result ->
            card.actionPending = false
            if (!accepts(request)) return@request
            if (result == null) {
                showActionError(R.string.control_task_lock_failed)
            } else if (cards.any { it === card }) {
                // One task was sent, so exactly one lock state is expected back.
                card.tile.isLocked = result.single()
            }
            // Re-queries afterwards so all cards reflect the contract's current state.
            scheduleLockQuery()
        }
    }

    /**
     * Cards are compared by identity because Card is a data class whose equality compares field
     * values. Excluded task IDs are read fresh on each check.
     */
    private fun canActOn(card: Card): Boolean =
        canRefresh() &&
            !isInternalDragActive() &&
            closingCard == null &&
            !clearingTasks &&
            !card.actionPending &&
            cards.any { it === card } &&
            card.entry.task.taskId !in excludedTaskIds()

    private fun showActionError(messageId: Int) {
        Toast.makeText(context, AppLanguage.string(context, messageId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Bumping the three counters makes every in-flight callback stale, and all posted callbacks,
     * swipe, close and preview state are reset. With clearCards, the row, the thumbnail cache and
     * hasLoaded are also cleared, so the next show starts from the loading message. clearRequest
     * is left to the callers.
     */
    private fun invalidateLoads(clearCards: Boolean) {
        generation++
        layoutRevision++
        lockRequest++
        removeCallbacks(updateLocks)
        swipingCard = null
        closingCard?.card?.actionPending = false
        closingCard = null
        cards.forEach { resetCardMotion(it.tile) }
        removeCallbacks(refreshCallback)
        removeCallbacks(previewCallback)
        refreshScheduled = false
        previewsScheduled = false
        refreshDeferred = false
        pendingLoad?.cancel(true)
        pendingLoad = null
        previews.forEach { (task, load) ->
            load.future.cancel(true)
            // Cancelled loads reset failedVersion so those previews are tried again later.
            cards.firstOrNull { it.entry.task == task }?.failedVersion = null
        }
        previews.clear()
        if (clearCards) {
            cards.forEach { it.tile.setSnapshot(null) }
            cards.clear()
            row.removeAllViews()
            hasLoaded = false
            repository.clearThumbnails()
        }
    }

    private fun showMessage(resource: Int) {
        scroll.isVisible = false
        message.text = AppLanguage.string(context, resource)
        message.isVisible = true
    }

    /**
     * A daemon thread does not keep the process alive.
     */
    private fun newWorker(): ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "NeXtep-RecentTasks").apply { isDaemon = true }
    }

    /**
     * Truncates toward zero: at density 2.75, dp(10) is 27.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * entry is replaced on each render. previewVersion is the version shown on the tile,
     * failedVersion is the last version whose load failed, and actionPending blocks new actions
     * while a close or lock toggle is waiting.
     */
    internal data class Card(
        var entry: RecentTasksRepository.Entry,
        val tile: PortraitRecentTaskCard,
        var previewVersion: ThumbnailVersion? = null,
        var failedVersion: ThumbnailVersion? = null,
        var actionPending: Boolean = false,
    )

    /**
     * result is null until the repository answers; together with animationFinished it gates
     * finishClosingCard.
     */
    private class ClosingCard(val card: Card) {
        var animationFinished = false
        var result: Result<Unit>? = null
    }
}

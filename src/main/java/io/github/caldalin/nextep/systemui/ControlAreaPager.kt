/*
 * A three-page horizontal pager holds the recent-tasks page at -1, the functions strip at 0 and
 * the video page at 1, and slides between them. Horizontal drags, flings, accessibility scroll
 * actions and video embed-state changes all move it, and so does a two-finger swipe on the tasks
 * page. The single shared scroll position is pageOffset: showPage animates it toward page × width,
 * and updatePagePositions derives every child's translation, active flag and accessibility
 * visibility from it. Touch passes through dispatchTouchEvent and dispatchTaskGesture, then
 * onInterceptTouchEvent/tryStartPageDrag, and finally onTouchEvent, which settles on release. Once
 * attached, a touch region leaves out a boundary strip, the floating pip and the native player's
 * own input area.
 */
package io.github.caldalin.nextep.systemui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Region
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import io.github.caldalin.nextep.workspace.SelectedRecentTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The functions strip is passed in and shared, and this pager also installs its video-action and
 * controls-changed callbacks on it.
 */
internal class ControlAreaPager(
    context: Context,
    private val functions: TopAppStripView,
    onTaskClicked: (SelectedRecentTask) -> Unit,
    onTaskDragStarting: (View, SelectedRecentTask) -> Boolean,
    onTaskDragTouch: (View, MotionEvent) -> Boolean,
    excludedTaskIds: () -> Set<Int>,
    private val onFloatingPipBoundsChanged: (Rect?) -> Unit
) : FrameLayout(context), WorkspacePanelRotationContent {
    /**
     * Page -1, translated one width to the left of the functions page.
     */
    private val tasks = RecentTasksView(
        context,
        onTaskClicked,
        onTaskDragStarting,
        onTaskDragTouch,
        excludedTaskIds
    )

    /**
     * Page 1, one width to the right. The video view may run its own gestures only while the pager
     * is idle, and asking to hide it returns to page 0.
     */
    private val video = ControlAreaVideoView(
        context = context,
        onStateChanged = ::onVideoStateChanged,
        onReleaseRequested = { showPage(0) },
        canAutomaticallyCapture = { isVideoPagerIdle() }
    )

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Twice the platform minimum, so a slow release settles by rounding the position rather than
     * stepping a page.
     */
    private val minimumVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 2
    private val maximumVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
    /**
     * Indexed by selectedPage + 1, so -1 gives tasks, 0 gives functions and 1 gives video.
     */
    private val tabLabels = listOf(
        R.string.control_page_tasks,
        R.string.control_page_functions,
        R.string.control_page_video
    )

    // Keep it visible, but never touchable.
    private val boundaryDivider = View(context).apply {
        setBackgroundColor(Color.argb(90, 255, 255, 255))
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Always in -1..1, because showPage clamps every request.
     */
    private var selectedPage = 0
    private var embedded = false
    private var landscape = false
    private var controlOnLeft = false
    /**
     * Horizontal scroll in pixels, equal to selectedPage × width when settled and clamped to
     * [-width, width] during a drag; for example, width 600 on the video page gives 600.
     */
    private var pageOffset = 0f
    private var settleAnimator: ValueAnimator? = null
    private var velocity: VelocityTracker? = null
    private var dragging = false
    /**
     * Once set, this blocks page dragging until the next ACTION_DOWN clears it.
     */
    private var verticalGesture = false
    /**
     * True while a two-finger task-page gesture owns the whole touch stream.
     */
    private var consumesTaskGesture = false
    private var taskGesture: TaskPageGesture? = null
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var downX = 0f
    private var downY = 0f
    /**
     * pageOffset at the moment the current drag anchor was taken.
     */
    private var gestureOffset = 0f

    private val touchRegion = WorkspaceTouchRegion(this, ::fillTouchRegion)

    init {
        clipChildren = true
        clipToPadding = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // While the video is embedded, the action releases it; otherwise it moves to the video
        // page and captures only if capture is possible.
        functions.setOnVideoActionRequested {
            if (embedded) {
                video.releaseVideo()
            } else {
                showPage(1)
                if (video.canCaptureVideo()) {
                    video.captureVideo()
                }
            }
        }
        functions.setOnControlsChanged { updatePageLabels() }

        // Later children draw on top, so the divider added last is drawn above all pages.
        addView(video, pageParams())
        addView(functions, pageParams())
        addView(tasks, pageParams())
        addView(
            boundaryDivider,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(1f).toInt().coerceAtLeast(1),
                Gravity.BOTTOM
            )
        )
        // Width is still 0 here, so every page starts at translation 0 until onSizeChanged
        // re-anchors the offset.
        updatePagePositions()
    }

    /**
     * True only when no pointer is tracked, no task gesture is consumed, no internal app or task
     * drag runs and no settle animation is active.
     */
    private fun isVideoPagerIdle() =
        activePointerId == MotionEvent.INVALID_POINTER_ID &&
            !consumesTaskGesture &&
            !isInternalDragActive() &&
            settleAnimator?.isRunning != true

    private fun pageParams() = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
    )

    fun setLandscape(
        value: Boolean,
        isControlOnLeft: Boolean,
        refreshHost: Boolean = true
    ) {
        // Nothing changed, so the host refresh and relayout are skipped.
        if (landscape == value && controlOnLeft == isControlOnLeft) return
        landscape = value
        controlOnLeft = isControlOnLeft
        if (refreshHost) video.refreshHost()
        requestLayout()
    }

    override fun onPanelRotationChanged(rotationDegrees: Float) {
        video.setPanelRotation(rotationDegrees)
    }

    fun setWorkspaceState(visible: Boolean, locked: Boolean) {
        // The task list counts as visible only when the workspace is both shown and unlocked;
        // hiding or locking also jumps to page 0 without animating.
        tasks.setWorkspaceVisible(visible && !locked)
        if (!visible || locked) {
            cancelGesture()
            showPage(0, animate = false)
        }
        video.setWorkspaceState(visible, locked)
    }

    fun refreshHost() {
        video.refreshHost()
    }

    fun openDockedPip(taskId: Int) = video.openDockedPip(taskId)

    fun onTasksChanged() {
        tasks.onTasksChanged()
    }

    fun onSnapshotChanged(taskId: Int, invalidated: Boolean) = tasks.onSnapshotChanged(taskId, invalidated)

    /** The recents card that shows [taskId], if it is listed. */
    fun recentCard(taskId: Int): View? = tasks.card(taskId)

    fun setAutomaticCaptureEnabled(enabled: Boolean) = video.setAutomaticCaptureEnabled(enabled)

    fun finishInternalTaskDrag() {
        tasks.finishInternalDrag()
    }

    private fun isInternalDragActive() =
        functions.isInternalAppDragActive() || tasks.isInternalDragActive()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // install() reports whether the native touch region took effect, and the video view uses
        // that to enable its native input.
        video.setNativeInputAvailable(touchRegion.install())
        post { SystemUiStatusBarGestureInstaller.install(this) }
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        video.setNativeInputAvailable(false)
        touchRegion.remove()
        WorkspacePipMotionHook.layer = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        cancelGesture()
        // Re-anchors to the new width, so a tasks page at width 800 gets offset -800 and no page
        // is left partly visible.
        pageOffset = selectedPage * width.toFloat()
        updatePagePositions()
        video.refreshHost()
    }

    /**
     * Pointer and velocity tracking happen here, before children see the event, so they work even
     * when a child consumes the touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (dispatchTaskGesture(event)) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                velocity?.recycle()
                velocity = VelocityTracker.obtain()
                activePointerId = event.getPointerId(0)
                downX = event.x
                downY = event.y
                gestureOffset = pageOffset
                verticalGesture = false
                // Touching during a settle animation continues straight into a drag, so
                // onInterceptTouchEvent takes the stream at once.
                dragging = settleAnimator?.isRunning == true
                settleAnimator?.cancel()
                settleAnimator = null
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == activePointerId) {
                    // If the tracked finger lifts, the other of the first two pointers takes over,
                    // and the anchor resets so the page does not jump.
                    val replacementIndex = if (event.actionIndex == 0) 1 else 0
                    activePointerId = event.getPointerId(replacementIndex)
                    downX = event.getX(replacementIndex)
                    downY = event.getY(replacementIndex)
                    gestureOffset = pageOffset
                    velocity?.clear()
                }
            }
        }
        velocity?.addMovement(event)
        val handled = super.dispatchTouchEvent(event)
        // Cleanup comes after super, so onTouchEvent still sees activePointerId and velocity on
        // the final UP.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            velocity?.recycle()
            velocity = null
            activePointerId = MotionEvent.INVALID_POINTER_ID
            dragging = false
        }
        return handled
    }

    /**
     * Returns true while a two-finger task gesture is consumed, so neither children nor the page
     * drag get those events.
     */
    private fun dispatchTaskGesture(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                taskGesture = null
                consumesTaskGesture = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A third finger drops the recorded gesture so it cannot match, but the stream
                // stays consumed until the final UP or CANCEL.
                if (consumesTaskGesture) {
                    taskGesture = null
                } else if (
                    event.pointerCount == 2 &&
                    selectedPage == -1 &&
                    tasks.canStartPageGesture()
                ) {
                    // Children get a cancelled copy of the event so their pending touches end
                    // before the pager takes over.
                    val cancel = MotionEvent.obtain(event)
                    try {
                        cancel.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancel)
                    } finally {
                        cancel.recycle()
                    }
                    cancelGesture()
                    consumesTaskGesture = true
                    taskGesture = TaskPageGesture(
                        GestureFinger(event, 0),
                        GestureFinger(event, 1)
                    )
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val gesture = taskGesture
                taskGesture = null
                // Only the first lifted finger is evaluated, because taskGesture is cleared here.
                if (gesture != null && selectedPage == -1 && tasks.canStartPageGesture()) {
                    val distance = requiredDistance()
                    // With distance 80px, a finger moving dx -100, dy 30 matches the functions
                    // direction, since 100 ≥ 80 and 100 > 36. An upward swipe of both fingers
                    // clears background tasks instead.
                    if (gesture.matches(event, distance, wantsFunctions = true)) {
                        showPage(0)
                    } else if (gesture.matches(event, distance, wantsFunctions = false)) {
                        tasks.clearBackgroundTasks()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                taskGesture = null
                // Consumption is reported once more for the closing event, then reset.
                val handled = consumesTaskGesture
                consumesTaskGesture = false
                return handled
            }
        }
        return consumesTaskGesture
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Internal app or task drags take priority over paging.
        if (isInternalDragActive()) return false
        if (dragging) return true
        return tryStartPageDrag(event)
    }

    private fun tryStartPageDrag(event: MotionEvent): Boolean {
        if (isInternalDragActive()) return false
        if (event.actionMasked == MotionEvent.ACTION_MOVE && !verticalGesture) {
            val index = event.findPointerIndex(activePointerId)
            if (index < 0) return false
            val dx = event.getX(index) - downX
            val dy = event.getY(index) - downY
            // A mostly vertical move past the slop is left to children for the rest of the
            // gesture.
            if (abs(dy) > touchSlop && abs(dy) > abs(dx)) {
                verticalGesture = true
                return false
            }
            // Horizontal travel must pass the slop and beat 1.2× the vertical travel; with slop
            // 16, dx 30 and dy 20 passes because 30 > 24.
            if (abs(dx) <= touchSlop || abs(dx) <= abs(dy) * 1.2f) return false

            // A leftward finger move asks for the next page (+1).
            val requestedOffset = if (dx < 0f) 1 else -1
            // A child that can still scroll in that direction keeps the gesture; subtracting
            // translationX converts the down point into the child's coordinates.
            if (selectedPage == 0 && functions.canScrollHorizontallyAt(downX - functions.translationX, downY, requestedOffset)) {
                return false
            }
            if (selectedPage == -1 && tasks.canScrollHorizontallyAt(downX - tasks.translationX, downY, requestedOffset)) {
                return false
            }
            // At page -1 a rightward drag is refused, and at page 1 a leftward one, since there is
            // no page beyond.
            if (
                pageOffset <= -width && dx > 0f ||
                pageOffset >= width && dx < 0f
            ) {
                return false
            }
            // The anchor moves to the point where dragging begins, so the slop distance is not
            // applied as a sudden jump.
            dragging = true
            downX = event.getX(index)
            downY = event.getY(index)
            gestureOffset = pageOffset
            velocity?.clear()
            velocity?.addMovement(event)
            parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.findPointerIndex(activePointerId)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) tryStartPageDrag(event)
                if (dragging && index >= 0) {
                    val delta = event.getX(index) - downX
                    // Finger travel moves the offset the opposite way; from offset 0, a move of
                    // +150 gives -150, sliding the tasks page in from the left.
                    pageOffset = (gestureOffset - delta).coerceIn(-width.toFloat(), width.toFloat())
                    updatePagePositions()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (index < 0) return true
                velocity?.computeCurrentVelocity(1000, maximumVelocity.toFloat())
                val pointerVelocity = velocity?.getXVelocity(activePointerId) ?: 0f
                // A fast enough fling steps one page from selectedPage in its direction. Otherwise
                // the offset is rounded, so width 600 at offset 350 rounds 0.58 to page 1.
                // showPage clamps overshoot at the ends.
                val target = when {
                    dragging && abs(pointerVelocity) > minimumVelocity ->
                        selectedPage + if (pointerVelocity < 0f) 1 else -1
                    width > 0 -> (pageOffset / width.toFloat()).roundToInt()
                    else -> selectedPage
                }
                showPage(target)
                parent?.requestDisallowInterceptTouchEvent(false)
                // Each completed touch is reported as a click, which the override always marks as
                // handled.
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                showPage(selectedPage)
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun gatherTransparentRegion(region: Region?): Boolean {
        super.gatherTransparentRegion(region)
        // Emptying the region means no part of this view is reported as transparent to the window.
        region?.setEmpty()
        return false
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isScrollable = true
        // Forward is offered except on the video page, and backward except on the tasks page.
        if (selectedPage < 1) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        if (selectedPage > -1) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (!isInternalDragActive() && action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && selectedPage < 1) {
            showPage(selectedPage + 1)
            return true
        }
        if (!isInternalDragActive() && action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && selectedPage > -1) {
            showPage(selectedPage - 1)
            return true
        }
        return super.performAccessibilityAction(action, arguments)
    }

    /**
     * Passes pip bounds and layer on, and updates the functions strip's video action before
     * picking a page.
     */
    private fun onVideoStateChanged(state: ControlAreaVideoState) {
        onFloatingPipBoundsChanged(state.floatingPipBounds)
        WorkspacePipMotionHook.layer = state.floatingPipLayer
        val wasEmbedded = embedded
        embedded = state.embedded
        functions.setVideoActionState(video.canCaptureVideo(), embedded)
        // Becoming embedded brings up the video page; losing embedding while on it returns to
        // functions.
        if (embedded && !wasEmbedded && selectedPage != 1) {
            showPage(1)
        } else if (!embedded && wasEmbedded && selectedPage == 1) {
            cancelGesture()
            showPage(0)
        }
        updatePagePositions()
    }

    private fun showPage(page: Int, animate: Boolean = true) {
        // Any running settle animation is dropped so that only one animator ever writes
        // pageOffset.
        selectedPage = page.coerceIn(-1, 1)
        settleAnimator?.cancel()
        settleAnimator = null
        val target = pageTranslation(selectedPage)
        // The offset jumps straight to the target when not animating, before layout (width 0) or
        // when less than 1px away.
        if (!animate || width == 0 || abs(target - pageOffset) < 1f) {
            pageOffset = target
            updatePagePositions()
            return
        }

        // Eases over 220ms, moving every page on each frame through pageOffset.
        val animator = ValueAnimator.ofFloat(pageOffset, target).apply {
            duration = 220L
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener {
                pageOffset = it.animatedValue as Float
                updatePagePositions()
            }
        }
        animator.start()
        settleAnimator = animator
    }

    private fun pageTranslation(page: Int): Float =
        page.toFloat() * width

    private fun requiredDistance() = max(dp(40f), touchSlop * 2f)

    /**
     * With width 600 and offset 600, functions sits at -600, tasks at -1200 and video at 0.
     */
    private fun updatePagePositions() {
        functions.translationX = -pageOffset
        tasks.translationX = -width - pageOffset
        video.translationX = width - pageOffset
        video.setPageViewport(video.translationX, width, height)
        functions.setMonitorControlsSelected(selectedPage == 0)
        // A page is active only when selected and settled within 1px of its position, so a page
        // mid-slide stays inactive.
        tasks.setPageActive(selectedPage == -1 && abs(pageOffset + width) < 1f)
        video.setPageActive(selectedPage == 1 && abs(pageOffset - width) < 1f)
        // Off-screen pages and their descendants are hidden from accessibility.
        functions.importantForAccessibility =
            if (selectedPage == 0) IMPORTANT_FOR_ACCESSIBILITY_AUTO else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        tasks.importantForAccessibility =
            if (selectedPage == -1) IMPORTANT_FOR_ACCESSIBILITY_AUTO else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        video.importantForAccessibility =
            if (selectedPage == 1) IMPORTANT_FOR_ACCESSIBILITY_AUTO else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        updatePageLabels()
        invalidate()
    }

    private fun updatePageLabels() {
        contentDescription = AppLanguage.string(context, tabLabels[selectedPage + 1])
    }

    /**
     * Leaves pageOffset and consumesTaskGesture unchanged; callers that need a settled page follow
     * with showPage.
     */
    private fun cancelGesture() {
        taskGesture = null
        settleAnimator?.cancel()
        settleAnimator = null
        velocity?.recycle()
        velocity = null
        dragging = false
        activePointerId = MotionEvent.INVALID_POINTER_ID
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    private fun fillTouchRegion(region: Region) {
        // The excluded boundary strip is 40dp, clamped to the view's height.
        val boundarySize = dp(40f).toInt().coerceIn(0, height)
        // In landscape the rectangle uses height for its horizontal extent and width for its
        // vertical one, and removes the strip from the left or right side depending on
        // controlOnLeft.
        if (landscape) {
            if (controlOnLeft) {
                region.set(boundarySize, 0, height, width)
            } else {
                region.set(0, 0, height - boundarySize, width)
            }
        } else {
            // In portrait the strip is removed from the top edge.
            region.set(0, boundarySize, width, height)
        }
        (rootView as? WorkspacePanelHost)?.subtractFloatingPip(region)
        // If the video view cannot subtract its region, native player input is switched off and a
        // warning is logged; the region keeps its earlier subtractions.
        runCatching { video.subtractNativeInputRegion(region) }.onFailure {
            video.setNativeInputAvailable(false)
            NeXtepLog.warn("control_video", "Native player touch region unavailable", it)
        }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Stores one pointer's id and start position at the moment the second finger went down.
     */
    private class GestureFinger(event: MotionEvent, pointerIndex: Int) {
        private val id = event.getPointerId(pointerIndex)
        private val x = event.getX(pointerIndex)
        private val y = event.getY(pointerIndex)

        fun matches(event: MotionEvent, distance: Float, wantsFunctions: Boolean): Boolean {
            val index = event.findPointerIndex(id)
            if (index < 0) return false
            val dx = event.getX(index) - x
            val dy = event.getY(index) - y
            // The functions direction measures leftward travel (-dx), and the other direction
            // measures upward travel (-dy). The crossing axis must stay under 1/1.2 of the main
            // travel.
            val largest = if (wantsFunctions) -dx else -dy
            val orthogonal = if (wantsFunctions) abs(dy) else abs(dx)
            return largest >= distance && largest > orthogonal * 1.2f
        }
    }

    private data class TaskPageGesture(
        val first: GestureFinger,
        val second: GestureFinger
    ) {
        /**
         * Both fingers must pass the same direction test, so a one-finger swipe or a spread never
         * matches.
         */
        fun matches(event: MotionEvent, distance: Float, wantsFunctions: Boolean): Boolean =
            first.matches(event, distance, wantsFunctions) &&
                second.matches(event, distance, wantsFunctions)
    }

}

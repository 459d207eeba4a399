/*
 * A header that shows one of several full-size pages stacked in one frame: a monitor, media
 * controls, a jump game, or a blank page when nothing is enabled. setContent turns the enabled
 * configured pages into the local page list, and updateActivePages uses selectedPage,
 * workspaceVisible and controlsSelected to tell each child whether it is active. A gesture is
 * tracked from ACTION_DOWN in onInterceptTouchEvent. A mostly vertical drag past twice the touch
 * slop claims the gesture, and on release switchPage moves the selection while renderPage animates
 * the new page in. Accessibility scroll actions go through the same switchPage path.
 */
package io.github.caldalin.nextep.systemui

import android.graphics.Bitmap
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.session.MediaController
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.config.WorkspaceHeaderContent

class WorkspaceHeaderPager(
    context: Context,
    slotSnapshot: () -> Bundle,
    playerIcon: Drawable?,
    onMediaClicked: (MediaController) -> Unit,
) : FrameLayout(context) {
    /**
     * The title is a string resource that is announced after an accessibility scroll; EMPTY is
     * used when no configured page is enabled.
     */
    private enum class Page(val title: Int) {
        MONITOR(R.string.workspace_monitor_title),
        MEDIA(R.string.media_control_title),
        GAME(R.string.workspace_game_title),
        EMPTY(R.string.workspace_monitor_empty),
    }

    private val monitor = WorkspaceMonitorView(context, slotSnapshot)
    private val media = MediaControlView(context, onMediaClicked)
    private val game = WorkspaceJumpGameView(context, playerIcon)
    /**
     * Monitor and media sit inside their own frames, so visibility and animation apply to the
     * frame. The game view is used directly.
     */
    private val pageViews = mapOf(
        Page.MONITOR to FrameLayout(context).apply { addView(monitor, pageParams()) },
        Page.MEDIA to FrameLayout(context).apply { addView(media, pageParams()) },
        Page.GAME to game,
        Page.EMPTY to View(context),
    )
    /**
     * This value is both the minimum vertical travel for a swipe and the largest drift that still
     * counts as a tap on the game page.
     */
    private val swipeThreshold = ViewConfiguration.get(context).scaledTouchSlop * 2f
    /**
     * Holds the last configured order so that setContent can tell whether only the enabled set
     * changed or the order itself did.
     */
    private var pageOrder: List<WorkspaceHeaderContent.Page> = WorkspaceHeaderContent.Page.entries
    private var pages = listOf(Page.MONITOR, Page.GAME)
    private var selectedPage = Page.MONITOR
    private var workspaceVisible = false
    private var controlsSelected = true
    /**
     * tracking is true while the current gesture can still become a swipe or a tap. swiping is set
     * once the parent has been asked not to intercept.
     */
    private var tracking = false
    private var swiping = false

    private var downX = 0f
    private var downY = 0f

    init {
        pageViews.values.forEach { addView(it, pageParams()) }
        renderPage(0)
    }

    fun setContent(content: WorkspaceHeaderContent, ids: List<String>) {
        monitor.setItems(ids)
        // This comparison runs before pageOrder is overwritten on the next line.
        val sameOrder = pageOrder == content.order
        pageOrder = content.order
        val next = content.order.filter(content::isEnabled).map {
            when (it) {
                WorkspaceHeaderContent.Page.MONITOR -> Page.MONITOR
                WorkspaceHeaderContent.Page.MEDIA -> Page.MEDIA
                WorkspaceHeaderContent.Page.GAME -> Page.GAME
            }
        }.ifEmpty { listOf(Page.EMPTY) }
        if (pages != next) {
            pages = next
            tracking = false
            // The selection survives when the order is unchanged and the selected page is still
            // enabled. For example, disabling GAME while MONITOR is shown keeps MONITOR with no
            // re-render.
            if (!sameOrder || selectedPage !in pages) {
                selectedPage = pages.first()
                renderPage(0)
            }
        }
    }

    fun setObstacleIcons(icons: Map<String, Bitmap>) = game.setObstacleIcons(icons)

    fun refreshLanguage() = media.refreshLanguage()

    fun setWallpaperLight(light: Boolean) {
        monitor.setWallpaperLight(light)
        media.setWallpaperLight(light)
    }

    fun setWorkspaceVisible(visible: Boolean) {
        workspaceVisible = visible
        monitor.setWorkspaceVisible(visible)
        if (!visible) tracking = false
        // Hiding the workspace resets to the first page. renderPage already calls
        // updateActivePages, so the else branch only needs the direct call.
        if (!visible && selectedPage != pages.first()) {
            selectedPage = pages.first()
            renderPage(0)
        } else updateActivePages()
    }

    fun setControlsSelected(selected: Boolean) {
        if (controlsSelected == selected) return
        controlsSelected = selected
        if (!selected) tracking = false
        updateActivePages()
    }

    private fun updateActivePages() {
        val active = workspaceVisible && controlsSelected
        monitor.setControlsSelected(active && selectedPage == Page.MONITOR)
        media.setPageActive(active && selectedPage == Page.MEDIA)
        game.setPageActive(active && selectedPage == Page.GAME)
    }

    private fun renderPage(direction: Int) {
        pageViews.forEach { (page, view) ->
            view.animate().cancel()
            view.visibility = if (page == selectedPage) VISIBLE else INVISIBLE
        }
        val current = pageViews.getValue(selectedPage)
        // Direction 1 starts the page above by 32% of the height and slides it down. With a height
        // of 200 that is -64, while -1 starts it 64 below.
        current.translationY = -direction * height * 0.32f
        current.alpha = if (direction == 0) 1f else 0f
        if (direction != 0) {
            current.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(170)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        // Only the game page is clickable, so a tap can reach performClick.
        isClickable = selectedPage == Page.GAME
        updateActivePages()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Tracking starts only when the pager can respond; otherwise later moves are
                // ignored.
                tracking = workspaceVisible && controlsSelected && selectedPage != Page.EMPTY
                swiping = false
                downX = event.x
                downY = event.y
            }
            // Returning true takes the gesture from the children, and the remaining events then
            // arrive in onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (tracking && pages.size > 1 && isVerticalSwipe(event)) {
                startSwipe()
                return true
            }
            // A second finger ends tracking, so a multi-touch gesture never switches pages.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> tracking = false
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while inactive leaves the touch unconsumed.
        if (!workspaceVisible || !controlsSelected || selectedPage == Page.EMPTY) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (tracking && pages.size > 1 && isVerticalSwipe(event)) {
                startSwipe()
            }
            MotionEvent.ACTION_UP -> if (tracking) {
                tracking = false
                // Releasing below the down point gives direction 1, which selects the previous
                // page in the list. A release that barely moved on the game page is treated as a
                // tap.
                if (pages.size > 1 && isVerticalSwipe(event)) switchPage(if (event.y > downY) 1 else -1)
                else if (!swiping && selectedPage == Page.GAME &&
                        abs(event.x - downX) < swipeThreshold && abs(event.y - downY) < swipeThreshold) {
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> tracking = false
        }
        return true
    }

    /**
     * The flag makes sure the parent is asked only once per gesture.
     */
    private fun startSwipe() { if (!swiping) { swiping = true; parent?.requestDisallowInterceptTouchEvent(true) } }

    private fun switchPage(direction: Int) {
        // Adding pages.size keeps the index non-negative before the modulo. With three pages,
        // index 0 and direction 1 give (0 - 1 + 3) % 3 = 2.
        val next = (pages.indexOf(selectedPage) - direction + pages.size) % pages.size
        selectedPage = pages[next]
        renderPage(direction)
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (selectedPage != Page.GAME) return false
        game.tap()
        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isScrollable = pages.size > 1
        if (!info.isScrollable) return
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        val up = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.id
        val down = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.id
        if (!workspaceVisible || !controlsSelected || pages.size <= 1 || action != up && action != down) {
            return super.performAccessibilityAction(action, arguments)
        }
        // Scroll up maps to -1, which selects the next page in the list, and the new page's title
        // is then announced.
        switchPage(if (action == up) -1 else 1)
        announceForAccessibility(AppLanguage.string(context, selectedPage.title))
        return true
    }

    /**
     * Running animations are cancelled and the game is deactivated so nothing keeps running after
     * detach.
     */
    override fun onDetachedFromWindow() {
        tracking = false
        pageViews.values.forEach { it.animate().cancel() }
        game.setPageActive(false)
        super.onDetachedFromWindow()
    }

    private fun isVerticalSwipe(event: MotionEvent): Boolean {
        val dy = abs(event.y - downY)
        // Vertical travel must exceed 1.25 times the horizontal travel. With a threshold of 32, dy
        // 40 and dx 30 give 40 > 37.5, a swipe; with dx 33 the limit is 41.25, so it is not a
        // swipe.
        return dy >= swipeThreshold && dy > abs(event.x - downX) * 1.25f
    }

    private fun pageParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
}

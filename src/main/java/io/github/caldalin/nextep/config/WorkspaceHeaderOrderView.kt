/*
 * Builds a vertical list with one row per header page, where each row has a checkbox that enables
 * or disables the page and a handle for reordering it. Reordering comes from drag-and-drop onto
 * this container or from accessibility scroll actions on a handle, and both paths go through move.
 * move reorders the page list and the child rows together, so child index i always shows
 * content.order[i]. Every toggle or move replaces content with a new copy and reports it through
 * onChanged.
 */
package io.github.caldalin.nextep.config

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.checkbox.MaterialCheckBox
import io.github.caldalin.nextep.R
import kotlin.math.abs

class WorkspaceHeaderOrderView(
    context: Context,
    initialContent: WorkspaceHeaderContent,
    private val onChanged: (WorkspaceHeaderContent) -> Unit,
) : LinearLayout(context) {
    /**
     * Sole copy of the current state: the checkbox listeners and move replace it, and the
     * accessibility delegate reads it at call time.
     */
    private var content = initialContent
    /**
     * Row currently tinted as the drop target, or null when none is tinted.
     */
    private var dropTarget: View? = null

    init {
        orientation = VERTICAL
        content.order.forEach { page -> addView(optionRow(page), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        // The page passed as localState to startDragAndDrop identifies what is being moved; a drag
        // whose localState is not a Page gets false. Every other event returns true, including
        // ACTION_DRAG_STARTED, so this view keeps receiving the drag.
        setOnDragListener { _, event ->
            val page = event.localState as? WorkspaceHeaderContent.Page
                ?: return@setOnDragListener false
            when (event.action) {
                DragEvent.ACTION_DRAG_LOCATION -> highlightDropTarget(rowAt(event.y))
                DragEvent.ACTION_DROP -> {
                    // The tint is cleared before the bounds check, so a drop below the last row
                    // leaves no row highlighted.
                    val position = rowAt(event.y); highlightDropTarget(-1)
                    if (position == -1) return@setOnDragListener false
                    move(page, position)
                }
                DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> highlightDropTarget(-1)
            }; true
        }
    }

    private fun optionRow(page: WorkspaceHeaderContent.Page): LinearLayout {
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val label = when (page) {
            WorkspaceHeaderContent.Page.MONITOR -> R.string.workspace_header_monitor
            WorkspaceHeaderContent.Page.MEDIA -> R.string.media_control_title
            WorkspaceHeaderContent.Page.GAME -> R.string.workspace_header_game
        }
        val check = MaterialCheckBox(row.context).apply {
            setText(label); setTextColor(SettingsPalette.text(context)); minimumHeight = dp(38)
            isChecked = content.isEnabled(page)
            // withEnabled builds a new content value, so the rows' order is untouched by a toggle.
            setOnCheckedChangeListener { _, checked ->
                content = content.withEnabled(page, checked)
                onChanged(content)
            }
        }
        row.addView(check, LayoutParams(0, -2, 1f))
        row.addView(dragHandle(row, page, label), LayoutParams(dp(44), dp(38)))
        return row
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun dragHandle(row: View, page: WorkspaceHeaderContent.Page, label: Int): ImageView =
        ImageView(context).apply {
            setImageResource(R.drawable.ic_drag_handle); scaleType = ImageView.ScaleType.CENTER
            setColorFilter(SettingsPalette.secondary(context))
            contentDescription = context.getString(R.string.app_drag_position, context.getString(label))
            isFocusable = true
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            // Null means no pending press: either the finger is up or a drag has already begun.
            var pressedY: Float? = null
            // Dragging starts once the finger moves past the touch slop; a release before that counts as a click.
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        pressedY = event.rawY
                        // Keeps a parent from intercepting the gesture while the handle is held,
                        // so the vertical move reaches the slop check.
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val startY = pressedY
                        // For example, with a slop of 24 px, a press at rawY 500 that moves to 530
                        // (30 > 24) starts a drag, while a move to 520 does not.
                        if (startY != null && abs(event.rawY - startY) > touchSlop) {
                            pressedY = null
                            // The row itself serves as the drag shadow, and page becomes the
                            // localState read by the container's drag listener.
                            view.startDragAndDrop(
                                ClipData.newPlainText("NeXtep", page.id),
                                View.DragShadowBuilder(row),
                                page,
                                0,
                            )
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // A click is performed only when no drag was started, because starting a
                        // drag clears pressedY.
                        if (event.actionMasked == MotionEvent.ACTION_UP && pressedY != null) view.performClick()
                        pressedY = null
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
                true
            }
            ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.isScrollable = true
                    // The index is looked up each time because rows change places after moves, so
                    // the first row offers only scroll down and the last row only scroll up.
                    val index = content.order.indexOf(page)
                    if (index > 0) info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP)
                    if (index < content.order.lastIndex) info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN)
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?,
                ): Boolean {
                    val index = content.order.indexOf(page)
                    return when (action) {
                        // At an end, index - 1 or index + 1 falls outside 0 until childCount, so
                        // move returns false and the action is reported as not handled.
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP.id -> move(page, index - 1)
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN.id -> move(page, index + 1)
                        else -> super.performAccessibilityAction(host, action, args)
                    }
                }
            })
        }

    /**
     * Uses container coordinates, with top inclusive and bottom exclusive, and returns -1 when y
     * lies past every row.
     */
    private fun rowAt(y: Float) = (0 until childCount).firstOrNull { index ->
        val child = getChildAt(index); y >= child.top && y < child.bottom
    } ?: -1

    private fun highlightDropTarget(index: Int) {
        val next = if (index >= 0) getChildAt(index) else null
        // Identity comparison means repeated ACTION_DRAG_LOCATION events over the same row do not
        // repaint it.
        if (next === dropTarget) return
        dropTarget?.setBackgroundColor(Color.TRANSPARENT)
        dropTarget = next
        next?.setBackgroundColor(SettingsPalette.container(context))
    }

    private fun move(page: WorkspaceHeaderContent.Page, to: Int): Boolean {
        val from = content.order.indexOf(page)
        if (from < 0 || to !in 0 until childCount || from == to) return false
        // For example, moving GAME to 0 in [MONITOR, MEDIA, GAME]: removeAt(2) leaves [MONITOR,
        // MEDIA], and add(0, GAME) gives [GAME, MONITOR, MEDIA]. The views are moved the same way
        // on the next line.
        val next = content.order.toMutableList().apply { add(to, removeAt(from)) }
        val row = getChildAt(from); removeViewAt(from); addView(row, to)
        content = content.copy(order = next)
        onChanged(content)
        return true
    }

    /**
     * The result is truncated: at density 2.75, 38 dp gives 104.5, which becomes 104 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.app.StatusBarManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import io.github.caldalin.nextep.logging.NeXtepLog

/**
 * The workspace panel covers the status bar, so a downward fling that starts at a panel view's top
 * edge opens SystemUI's notification shade, as it would on the status bar. The view's own touch
 * handling still sees every event.
 */
internal object SystemUiStatusBarGestureInstaller {
    @SuppressLint("ClickableViewAccessibility")
    fun install(view: View) {
        val edge = 24 * view.resources.displayMetrics.density
        val detector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(down: MotionEvent?, up: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (down == null || down.y > edge || velocityY <= Math.abs(velocityX)) return false
                runCatching { view.context.getSystemService(StatusBarManager::class.java)?.expandNotificationsPanel() }
                    .onFailure { NeXtepLog.warn("status_bar_gesture", "Unable to open the notification shade", it) }
                return true
            }
        })
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }
    }
}

/*
 * Recognises a four-finger pinch on the touchscreen and turns it into a single ENTER or EXIT
 * action per touch sequence. Every event of the sequence goes to observe: ACTION_DOWN arms the
 * detector, and the moment the fourth finger lands fixes the starting centroid and the per-finger
 * radii. Later moves are compared against those values. The spread of the fingers is measured as
 * the root-mean-square distance of the four fingers from their centroid. Any non-finger tool, a
 * fifth pointer, a lifted finger, a timeout or too much drift of the centroid abandons the
 * sequence until the next ACTION_DOWN.
 */
package io.github.caldalin.nextep.systemui

import android.view.InputDevice
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * minimumSpanChangePx is the base pixel unit for every threshold. For example, with 20px the
 * starting spread must be at least 30px, the centroid may drift up to max(40, 0.4 × spread), and
 * each finger must move at least 6px in the pinch direction to count.
 */
internal class FourFingerGestureDetector(private val minimumSpanChangePx: Float) {
    /**
     * Pointer ids of the four fingers, captured once the fourth finger lands, so later moves can
     * look fingers up by id even if their index order changes.
     */
    private val pointerIds = IntArray(FINGER_COUNT)
    private val initialRadii = FloatArray(FINGER_COUNT)
    private val x = FloatArray(FINGER_COUNT)
    private val y = FloatArray(FINGER_COUNT)

    private var started = false
    private var tracking = false
    private var abandoned = true
    private var downAt = 0L
    private var trackingAt = 0L
    private var initialCenterX = 0f
    private var initialCenterY = 0f
    private var initialSpan = 0f

    /**
     * Returns an action at most once per sequence, because detection ends by abandoning; returns
     * null for every other event. The allowed flag is read only when the fourth finger lands.
     */
    fun observe(event: MotionEvent, allowed: Boolean): Action? {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                started = true
                abandoned = false
                downAt = event.eventTime
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                reset()
                return null
            }
        }
        // After abandon or reset, everything is ignored until a fresh ACTION_DOWN.
        if (!started || abandoned) return null

        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) ||
            event.pointerCount > FINGER_COUNT ||
            event.actionMasked == MotionEvent.ACTION_POINTER_UP ||
            (0 until event.pointerCount).any { index ->
                event.getToolType(index) != MotionEvent.TOOL_TYPE_FINGER
            }
        ) {
            abandon()
            return null
        }

        if (!tracking) {
            // While the fingers are still landing, the second and third pointer downs and any
            // moves are ignored without abandoning.
            if (event.actionMasked != MotionEvent.ACTION_POINTER_DOWN ||
                event.pointerCount != FINGER_COUNT
            ) return null
            // The fourth finger has to land within 400ms of the first touch.
            if (!allowed || event.eventTime - downAt > ASSEMBLE_TIMEOUT_MS) {
                abandon()
                return null
            }
            for (index in 0 until FINGER_COUNT) {
                pointerIds[index] = event.getPointerId(index)
                x[index] = event.getX(index)
                y[index] = event.getY(index)
            }
            initialCenterX = x.average().toFloat()
            initialCenterY = y.average().toFloat()
            var squaredSpan = 0f
            for (index in 0 until FINGER_COUNT) {
                val radius = hypot(
                    (x[index] - initialCenterX).toDouble(),
                    (y[index] - initialCenterY).toDouble(),
                ).toFloat()
                initialRadii[index] = radius
                squaredSpan += radius * radius
            }
            initialSpan = sqrt(squaredSpan / FINGER_COUNT)
            // A starting spread that is too tight, below 1.5 × minimumSpanChangePx, is rejected,
            // since small absolute changes on it would give unreliable scale changes.
            if (initialSpan < minimumSpanChangePx * 1.5f) {
                abandon()
                return null
            }
            tracking = true
            trackingAt = event.eventTime
            return null
        }

        if (event.actionMasked != MotionEvent.ACTION_MOVE ||
            event.pointerCount != FINGER_COUNT
        ) return null
        // The pinch has to complete within 1.2s of the fourth finger landing.
        if (event.eventTime - trackingAt > GESTURE_TIMEOUT_MS) {
            abandon()
            return null
        }

        for (index in 0 until FINGER_COUNT) {
            val pointer = event.findPointerIndex(pointerIds[index])
            if (pointer < 0) {
                abandon()
                return null
            }
            x[index] = event.getX(pointer)
            y[index] = event.getY(pointer)
        }

        val centerX = x.average().toFloat()
        val centerY = y.average().toFloat()
        val centerMove = hypot(
            (centerX - initialCenterX).toDouble(),
            (centerY - initialCenterY).toDouble(),
        ).toFloat()
        // A large drift of the centroid means the hand is panning rather than pinching, so the
        // sequence is abandoned.
        if (centerMove > max(minimumSpanChangePx * 2f, initialSpan * 0.4f)) {
            abandon()
            return null
        }

        var squaredSpan = 0f
        for (index in 0 until FINGER_COUNT) {
            val radius = hypot(
                (x[index] - centerX).toDouble(),
                (y[index] - centerY).toDouble(),
            ).toFloat()
            squaredSpan += radius * radius
        }
        val span = sqrt(squaredSpan / FINGER_COUNT)
        val spanChange = span - initialSpan
        // The needed change is 22% of the starting spread, with the pixel floor as a minimum; for
        // a 200px spread and a 20px unit this is max(20, 44) = 44px.
        val requiredChange = max(minimumSpanChangePx, initialSpan * REQUIRED_SCALE_CHANGE)
        if (!spanChange.isFinite()) {
            abandon()
            return null
        }
        if (abs(spanChange) < requiredChange) return null

        val direction = if (spanChange < 0f) -1f else 1f
        var directionalFingers = 0
        for (index in 0 until FINGER_COUNT) {
            val radius = hypot(
                (x[index] - centerX).toDouble(),
                (y[index] - centerY).toDouble(),
            ).toFloat()
            if ((radius - initialRadii[index]) * direction >= minimumSpanChangePx * 0.3f) {
                directionalFingers++
            }
        }
        // At least three of the four fingers must each have moved along the overall direction, so
        // one finger sliding alone cannot trigger the action.
        if (directionalFingers < 3) return null

        // Pinching inward (spread shrinks) gives ENTER, whose active flag is true; spreading
        // outward gives EXIT.
        val action = if (spanChange < 0f) Action.ENTER else Action.EXIT
        abandon()
        return action
    }

    /**
     * abandon keeps started set while reset clears it; in observe both block further events until
     * the next ACTION_DOWN.
     */
    fun abandon() { abandoned = true; tracking = false }
    fun reset() { started = false; abandoned = true; tracking = false }

    enum class Action(val active: Boolean) { ENTER(true), EXIT(false) }

    private companion object {
        const val FINGER_COUNT = 4
        const val ASSEMBLE_TIMEOUT_MS = 400L
        const val GESTURE_TIMEOUT_MS = 1_200L
        const val REQUIRED_SCALE_CHANGE = 0.22f
    }
}

/*
 * Shows a video's elapsed time, a seek bar and its duration, and turns drags or other slider
 * changes into seek requests through onSeek. bind() stores each new ControlAreaVideoState
 * snapshot. Between snapshots, a 250 ms tick on the main looper moves the displayed position
 * forward from positionMs by the elapsed time multiplied by playbackSpeed. During a drag,
 * trackingState pins the state the seek is aimed at, and ticking stops. After a seek,
 * pendingPosition keeps showing the requested position until a newer report confirms it or 2
 * seconds pass. The cancelled flag, set by cancelTracking() or ACTION_CANCEL, blocks the rest of a
 * gesture.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Compact seek strip that shows and seeks the bound video's playback position. */
internal class ControlAreaVideoProgressView(
  context: Context,
  private val onSeek: (ControlAreaVideoState, Long) -> Unit,
  private val onTrackingChanged: (Boolean) -> Unit
) : LinearLayout(context) {

  /**
   * Posts the tick; onDetachedFromWindow clears everything queued on it.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val elapsed = timeLabel(Gravity.START)
  private val duration = timeLabel(Gravity.END)
  /**
   * Kept in a field so bind() can put the thumb back after hiding it while seeking is disabled.
   */
  private val seekThumb = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Color.WHITE)
    setStroke(dp(2), Color.rgb(61, 185, 232))
    setSize(dp(13), dp(13))
  }
  private val slider = SeekBar(context).apply {
    max = PROGRESS_MAX
    progressDrawable = ProgressTrackDrawable(dp(3).toFloat())
    thumb = seekThumb
    thumbOffset = dp(7)
    splitTrack = false
    minHeight = dp(24)
    setPadding(dp(7), 0, dp(7), 0)
  }

  /**
   * Latest snapshot from bind(); until the first bind it is a default state.
   */
  private var state = ControlAreaVideoState()
  /**
   * Set through setControlsActive() and cleared on detach; gates both seeking and ticking.
   */
  private var active = false
  /**
   * Requested seek position that estimatedPosition() shows instead of the reported one for up to
   * 2000 ms after pendingAt.
   */
  private var pendingPosition: Long? = null
  private var pendingAt = 0L
  /**
   * True from ACTION_DOWN to ACTION_UP/CANCEL, which separates finger drags from other progress
   * changes in onProgressChanged.
   */
  private var touchInteraction = false
  private var cancelled = false
  /**
   * Snapshot taken when a drag starts; non-null means a drag is in progress, and the final seek is
   * aimed at this snapshot.
   */
  private var trackingState: ControlAreaVideoState? = null
  /**
   * Renders, then lets scheduleTick() decide whether to run again.
   */
  private val tick = object : Runnable {
    override fun run() {
      renderProgress()
      scheduleTick()
    }
  }

  val isTracking: Boolean get() = trackingState != null

  init {
    orientation = HORIZONTAL
    setPadding(dp(12), dp(2), dp(12), dp(2))
    background = VideoGlassMaterial(resources.displayMetrics.density)
    elevation = dp(4).toFloat()

    elapsed.setPadding(0, 0, dp(3), 0)
    duration.setPadding(dp(3), 0, 0, 0)
    addView(elapsed, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    addView(slider, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    addView(duration, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))

    // Keep the parent from intercepting while the thumb is held; a cancelled
    // gesture swallows its moves and is cleared after the pointer is released.
    slider.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        // A new gesture clears any cancel left from an earlier one.
        MotionEvent.ACTION_DOWN -> {
          cancelled = false
          touchInteraction = true
          slider.parent?.requestDisallowInterceptTouchEvent(true)
        }

        MotionEvent.ACTION_MOVE -> {
          // Consuming the move keeps SeekBar from moving the thumb after the drag was cancelled.
          if (cancelled) return@setOnTouchListener true
        }

        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          if (event.actionMasked == MotionEvent.ACTION_CANCEL) cancelled = true
          slider.parent?.requestDisallowInterceptTouchEvent(false)
          touchInteraction = false
          // Posted so the reset runs after SeekBar has handled this UP, which means
          // onStopTrackingTouch still sees cancelled.
          slider.post {
            if (!touchInteraction && !isTracking) cancelled = false
          }
        }
      }
      // Returning false still lets SeekBar handle every event not consumed above.
      false
    }
    slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onStartTrackingTouch(seekBar: SeekBar) {
        // If refused, trackingState stays null and the drag ends without seeking.
        if (cancelled || !active || !canSeek(state)) return
        trackingState = state
        slider.handler.removeCallbacks(tick)
        onTrackingChanged(true)
      }

      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser || cancelled) return
        // Without a drag, the change is aimed at the current state.
        val target = trackingState ?: state
        val position = positionFor(progress, target.durationMs)
        elapsed.text = formatTime(position)
        // Changes not made by a finger, such as key or accessibility steps, seek at once; touch
        // drags wait for onStopTrackingTouch.
        if (!isTracking && !touchInteraction && active && canSeek(target)) {
          commitSeek(target, position)
          onTrackingChanged(false)
        }
      }

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        val target = trackingState
        trackingState = null
        // The seek is dropped if the media or its duration changed during the drag, for example
        // durationMs going from 60000 to 61000.
        if (!cancelled && active && target != null &&
          sameTarget(target, state) && canSeek(state)
        ) {
          commitSeek(target, positionFor(seekBar.progress, target.durationMs))
        }
        onTrackingChanged(false)
        renderProgress()
        scheduleTick()
      }
    })
  }

  fun bind(next: ControlAreaVideoState) {
    // A different media target or a state that can't seek ends any drag and drops the pending
    // seek.
    val targetChanged = !sameTarget(state, next) || !canSeek(next)
    if (targetChanged) {
      cancelTracking()
      pendingPosition = null
    }
    state = next
    val enabled = canSeek(next)
    if (slider.isEnabled != enabled) {
      slider.isEnabled = enabled
      slider.thumb = if (enabled) seekThumb else null
      // Set again after replacing the thumb so it stays at 7 dp.
      slider.thumbOffset = dp(7)
    }
    slider.contentDescription = AppLanguage.string(context, R.string.control_video_seek)
    duration.text = formatTime(next.durationMs)
    // The pending position is released once a report made at or after the seek lands within 2 s of
    // it; for example, a request of 30000 against an estimate of 29500 differs by 500 and is
    // cleared.
    pendingPosition?.let { requested ->
      if (next.positionUpdatedAt >= pendingAt &&
        abs(estimatedPosition(includePending = false) - requested) < 2000L
      ) {
        pendingPosition = null
      }
    }
    if (!isTracking) renderProgress()
    scheduleTick()
  }

  fun setControlsActive(value: Boolean) {
    active = value
    if (!value) cancelTracking()
    if (!isTracking) renderProgress()
    scheduleTick()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    scheduleTick()
  }

  override fun onDetachedFromWindow() {
    // Turning off activity first stops scheduleTick() from posting again while the view is
    // detaching.
    active = false
    cancelTracking()
    handler.removeCallbacksAndMessages(null)
    super.onDetachedFromWindow()
  }

  private fun commitSeek(target: ControlAreaVideoState, position: Long) {
    // Recorded before onSeek so the display jumps to the target instead of snapping back to the
    // old report.
    pendingPosition = position
    pendingAt = SystemClock.elapsedRealtime()
    onSeek(target, position)
    scheduleTick()
  }

  /** Abandons an in-progress drag without seeking. */
  private fun cancelTracking() {
    if (!isTracking) return
    trackingState = null
    cancelled = true
    slider.isPressed = false
    parent?.requestDisallowInterceptTouchEvent(false)
    onTrackingChanged(false)
  }

  /**
   * Extrapolates from either the pending seek or the last report; for example, positionMs 10000
   * updated 1000 ms ago at speed 1.5 gives 11500, clamped to the duration. bind() passes false to
   * judge the report alone.
   */
  private fun estimatedPosition(includePending: Boolean = true): Long {
    val now = SystemClock.elapsedRealtime()
    val requested = pendingPosition
    val usePending = includePending && requested != null && now - pendingAt < 2000L
    // An expired pending seek is dropped as a side effect.
    if (includePending && !usePending) pendingPosition = null
    val basePosition = if (usePending) checkNotNull(requested) else state.positionMs.coerceAtLeast(0L)
    val baseAt = if (usePending) pendingAt else state.positionUpdatedAt
    val speed = state.playbackSpeed.takeIf { it.isFinite() } ?: 0f
    // A zero timestamp means there is nothing to extrapolate from; a non-finite speed counts as 0.
    val elapsedSinceBase = if (baseAt > 0L) (now - baseAt).coerceAtLeast(0L).toDouble() * speed else 0.0
    return (basePosition + elapsedSinceBase)
      .coerceIn(0.0, state.durationMs.coerceAtLeast(0L).toDouble()).toLong()
  }

  private fun renderProgress() {
    if (isTracking) return
    val position = estimatedPosition()
    elapsed.text = formatTime(position)
    // For example, position 45000 of 90000 gives progress 5000.
    slider.progress = if (state.durationMs > 0L) {
      ((position.toDouble() / state.durationMs) * PROGRESS_MAX).roundToInt()
        .coerceIn(0, PROGRESS_MAX)
    } else {
      0
    }
  }

  private fun scheduleTick() {
    handler.removeCallbacks(tick)
    val shouldTick = active && isAttachedToWindow && state.hasPlaybackProgress && !isTracking &&
      (state.playbackSpeed != 0f || pendingPosition != null)
    if (shouldTick) handler.postDelayed(tick, 250L)
  }

  private fun canSeek(value: ControlAreaVideoState): Boolean =
    value.canSeek && value.hasPlaybackProgress

  private fun sameTarget(left: ControlAreaVideoState, right: ControlAreaVideoState): Boolean =
    left.sourceId == right.sourceId &&
      left.session == right.session &&
      left.mediaSessionToken == right.mediaSessionToken &&
      left.mediaId == right.mediaId &&
      left.durationMs == right.durationMs

  /**
   * For example, progress 2500 with duration 120000 gives 30000 ms.
   */
  private fun positionFor(progress: Int, duration: Long): Long =
    ((duration.toDouble() * progress.coerceIn(0, PROGRESS_MAX)) / PROGRESS_MAX).toLong()

  private fun timeLabel(alignment: Int) = TextView(context).apply {
    textSize = 11f
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    // Tabular digits keep the label width steady as the time changes.
    fontFeatureSettings = "tnum"
    maxLines = 1
    gravity = Gravity.CENTER_VERTICAL or alignment
    setTextColor(if (alignment == Gravity.START) Color.WHITE else Color.rgb(186, 199, 211))
    // The labels stay out of accessibility; the slider carries the description.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  /**
   * For example, 3725000 gives "1:02:05" and 65000 gives "1:05"; negative values show "0:00".
   */
  private fun formatTime(value: Long): String {
    val total = value.coerceAtLeast(0L) / 1000L
    val hours = total / 3600L
    val minutes = total / 60L % 60L
    val seconds = total % 60L
    return if (hours > 0L) "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
    else "%d:%02d".format(Locale.ROOT, total / 60L, seconds)
  }

  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

  /**
   * Draws a rounded track centred vertically, then fills its left part in proportion to the
   * drawable level, whose standard range 0..10000 matches PROGRESS_MAX.
   */
  private inner class ProgressTrackDrawable(private val thickness: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackColor = Color.argb(190, 222, 235, 245)
    private val progressColor = Color.rgb(89, 202, 244)
    private val track = RectF()
    private val played = RectF()

    override fun draw(canvas: Canvas) {
      val bounds = bounds
      if (bounds.isEmpty) return
      val radius = thickness / 2f
      val centerY = bounds.exactCenterY()
      track.set(bounds.left.toFloat(), centerY - radius, bounds.right.toFloat(), centerY + radius)
      paint.color = trackColor
      canvas.drawRoundRect(track, radius, radius, paint)
      // For example, level 2500 fills a quarter of the track width.
      val fraction = level.coerceIn(0, PROGRESS_MAX) / PROGRESS_MAX.toFloat()
      if (fraction <= 0f) return
      played.set(track.left, track.top, track.left + track.width() * fraction, track.bottom)
      paint.color = progressColor
      canvas.drawRoundRect(played, radius, radius, paint)
    }

    // Returning true tells the framework the level changes how the drawable looks.
    override fun onLevelChange(level: Int): Boolean {
      invalidateSelf()
      return true
    }

    override fun setAlpha(alpha: Int) {
      paint.alpha = alpha.coerceIn(0, 255)
      invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
      paint.colorFilter = colorFilter
      invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }

  private companion object {
    const val PROGRESS_MAX = 10_000
  }
}

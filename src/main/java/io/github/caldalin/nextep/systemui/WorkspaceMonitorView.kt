/*
 * Shows live workspace readings in a grid: setItems turns ids into metric slots, lays them out in
 * rows of three with blank spacers for empty slots, and keeps one ReadingCell per metric. Sampling
 * runs only while the workspace is visible, controls are selected, the view is visible on screen
 * and cells exist. Each sampler session reads on a shared worker thread and hands results back to
 * the main thread, which ignores results from a stopped session. Text is refit to the shortest
 * cell after layout, configuration, label or value changes.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.monitoring.WorkspaceMetric
import io.github.caldalin.nextep.monitoring.WorkspaceMonitorSampler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

internal class WorkspaceMonitorView(
    context: Context,
    private val slotSnapshot: () -> Bundle
) : LinearLayout(context) {
    companion object {
        private const val SAMPLE_INTERVAL_MS = 2_000L
        private const val FIRST_SAMPLE_FOLLOW_UP_MS = 500L
        private const val PREFERRED_CELL_INSET_DP = 8f
        private const val MIN_CELL_INSET_DP = 2f
        private const val MIN_LABEL_VALUE_GAP_DP = 1f
        /**
         * One thread shared by every instance, so reads from several views run one after another.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor {
            Thread(it, "NeXtep-workspace-monitor")
        }
    }

    /**
     * Slot list including nulls for empty slots; setItems compares against it to skip rebuilding.
     */
    private var positions: List<WorkspaceMetric?> = emptyList()
    /**
     * Insertion order follows layout order, and the keys form the metric set given to the sampler.
     */
    private val cells = linkedMapOf<WorkspaceMetric, ReadingCell>()
    private var workspaceVisible = false
    private var controlsSelected = true
    private var aggregatedVisible = false
    private var foreground = Color.WHITE
    private var labelForeground = Color.rgb(170, 219, 250)
    private val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(64, 224, 240, 255)
        strokeWidth = resources.displayMetrics.density
    }
    private var session: WorkspaceMonitorSampler? = null
    /**
     * Each tick takes a normal sample; stop removes any pending tick.
     */
    private val tick = Runnable { sample(firstSample = false) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = GONE
    }

    fun setItems(ids: List<String>) {
        val next = WorkspaceMetric.slots(ids)
            .map(WorkspaceMetric::fromId)
        // Same slots: only labels and descriptions are refreshed, and the running session and
        // readings are kept.
        if (positions == next) {
            updateLabels()
            return
        }
        // Dropping the session first makes any read still in flight for the old cells be discarded
        // on arrival.
        stop()
        positions = next
        cells.clear()
        removeAllViews()
        // For example, seven slots give rows of 3, 3 and 1. A short final row spreads its cells
        // across the full width, and rows of only empty slots are skipped so the remaining rows
        // share the height equally.
        next.chunked(3).forEach { row ->
            if (row.none { it != null }) return@forEach
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                row.forEach { metric ->
                    addView(
                        metric?.let(::readingCell) ?: View(context),
                        LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    )
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
        updateLabels()
        visibility = if (cells.isEmpty()) GONE else VISIBLE
        // May start a session now that cells exist, or stop one if none are left.
        updateSampling()
    }

    fun setWorkspaceVisible(visible: Boolean) {
        workspaceVisible = visible
        updateSampling()
    }

    fun setWallpaperLight(light: Boolean) {
        val nextForeground = if (light) Color.BLACK else Color.WHITE
        // Label and divider colors depend on the same flag, so they are unchanged too.
        if (foreground == nextForeground) return
        foreground = nextForeground
        labelForeground = if (light) Color.rgb(20, 83, 110) else Color.rgb(170, 219, 250)
        divider.color = if (light) Color.argb(62, 20, 67, 89) else Color.argb(64, 224, 240, 255)
        cells.values.forEach { cell ->
            cell.setColors(labelForeground, foreground)
        }
        invalidate()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Cell sizes are only known after layout, so text is refit on every pass.
        updateTypography()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateTypography()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Lines keep a 5 dp margin at top and bottom and are skipped when the view is too short
        // for that.
        val margin = 5f * resources.displayMetrics.density
        if (height <= margin * 2 || cells.isEmpty()) return
        for (column in 1 until 3) {
            // Lines sit at one and two thirds of the width, e.g. x = 100 and 200 for a width of
            // 300.
            val x = width * column / 3f
            canvas.drawLine(x, margin, x, height - margin, divider)
        }
    }

    fun setControlsSelected(selected: Boolean) {
        if (controlsSelected == selected) return
        controlsSelected = selected
        updateSampling()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        aggregatedVisible = isVisible
        updateSampling()
    }

    override fun onDetachedFromWindow() {
        // Sampling cannot restart until the view reports that it is visible again.
        aggregatedVisible = false
        stop()
        super.onDetachedFromWindow()
    }

    private fun updateSampling() {
        // An existing session is kept rather than recreated while all four conditions hold.
        if (workspaceVisible && controlsSelected && aggregatedVisible && cells.isNotEmpty()) {
            if (session == null) {
                session = WorkspaceMonitorSampler(context, cells.keys.toSet(), worker)
                sample(firstSample = true)
            }
            return
        }
        stop()
    }

    private fun stop() {
        // A read already running still finishes, but its result fails the session check and is
        // dropped.
        removeCallbacks(tick)
        session = null
    }

    private fun sample(firstSample: Boolean) {
        val sampler = session ?: return
        // The snapshot is taken on the main thread, and only when a slot metric is shown.
        val slots = if (
            cells.containsKey(WorkspaceMetric.SLOTS) ||
            cells.containsKey(WorkspaceMetric.SLOT_FRAMES)
        ) slotSnapshot() else null
        worker.execute {
            // A failed read counts as no readings, so later passes show every cell as unavailable.
            val values = runCatching { sampler.read(slots) }
                .getOrDefault(emptyMap())
            context.mainExecutor.execute {
                // Identity check: results from a stopped or replaced session are ignored.
                if (session != sampler) return@execute
                var changed = false
                cells.forEach { (metric, cell) ->
                    // The first pass leaves cells without a reading untouched until the follow-up sample.
                    val value = values[metric]
                        ?: if (firstSample) return@forEach else unavailable()
                    if (cell.value != value) {
                        updateReading(metric, cell, value)
                        changed = true
                    }
                }
                if (changed) updateTypography()
                // The next tick is scheduled after each result arrives, so the interval runs from
                // delivery. The first pass is followed by another pass after 500 ms, then every 2
                // s.
                postDelayed(
                    tick,
                    if (firstSample) FIRST_SAMPLE_FOLLOW_UP_MS else SAMPLE_INTERVAL_MS
                )
            }
        }
    }

    private fun updateLabels() {
        cells.forEach { (metric, cell) ->
            cell.label = AppLanguage.string(context, metric.compactLabel)
            updateReading(metric, cell, cell.value)
        }
        updateTypography()
    }

    private fun updateTypography() {
        // The smallest cell height sizes every cell, so text matches across rows; with no cells
        // nothing is done.
        val rowHeight = cells.values.minOfOrNull { it.height } ?: return
        cells.values.forEach { cell ->
            cell.fitText(rowHeight)
        }
    }

    private fun updateReading(
        metric: WorkspaceMetric,
        cell: ReadingCell,
        value: String
    ) {
        cell.value = value
        // Screen readers get the full label, while the cell shows the compact one.
        cell.contentDescription = "${AppLanguage.string(context, metric.label)}, $value"
    }

    private fun readingCell(metric: WorkspaceMetric): View = ReadingCell(
        context,
        labelForeground,
        foreground
    ).apply {
        // Cells show the unavailable text until a reading arrives.
        value = unavailable()
        cells[metric] = this
    }

    private fun unavailable(): String = AppLanguage.string(context, R.string.energy_unavailable)

    private class ReadingCell(
        context: Context,
        labelColor: Int,
        valueColor: Int
    ) : View(context) {
        private val labelPaint = Paint(
            Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        ).apply {
            color = labelColor
        }
        // Copies the label paint's flags and then only changes the color.
        private val valuePaint = Paint(labelPaint).apply {
            color = valueColor
        }
        // Set by fitText and used by onDraw to place both strings.
        private var textInset = 0f
        var label = ""
            set(value) {
                if (field == value) return
                field = value
                invalidate()
            }
        var value = ""
            set(next) {
                if (field == next) return
                field = next
                invalidate()
            }

        init {
            // Each cell is its own screen reader stop and reads its contentDescription.
            isScreenReaderFocusable = true
        }

        fun setColors(labelColor: Int, valueColor: Int) {
            labelPaint.color = labelColor
            valuePaint.color = valueColor
            invalidate()
        }

        // Worked example at density 2: width 100, label 80, value 50. The inset (100-80-50-2)/2 is
        // negative and is clamped to 4. Available width is 100-8-2=90. The label limit is min(80,
        // max(49.5, 40))=49.5, so label scaleX is about 0.62. The value gets 40.5, so value scaleX
        // is 0.81.
        fun fitText(rowHeight: Int) {
            preparePaint(labelPaint, 11f, rowHeight)
            preparePaint(valuePaint, 12f, rowHeight)
            val labelWidth = labelPaint.measureText(label)
            val valueWidth = valuePaint.measureText(value)
            val density = resources.displayMetrics.density
            val minimumGap = MIN_LABEL_VALUE_GAP_DP * density
            // Half the leftover width, kept between 2 dp and 8 dp.
            textInset = ((width - labelWidth - valueWidth - minimumGap) / 2f)
                .coerceIn(MIN_CELL_INSET_DP * density, PREFERRED_CELL_INSET_DP * density)
            val available = (width - textInset * 2f - minimumGap)
                .coerceAtLeast(0f)
            // The label gets at least 55% of the available width, or more when the value needs
            // less than the rest.
            val labelWidthLimit = min(
                labelWidth,
                max(available * 0.55f, available - valueWidth)
            )
            if (labelWidth > labelWidthLimit) {
                labelPaint.textScaleX = labelWidthLimit / labelWidth
            }
            val valueWidthLimit = available - labelWidthLimit
            if (valueWidth > valueWidthLimit) {
                valuePaint.textScaleX = valueWidthLimit / valueWidth
            }
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Nothing is drawn until there is a label and fitText has given it a size above zero.
            if (labelPaint.textScaleX <= 0f || labelPaint.textSize <= 0f || label.isEmpty()) return
            val start = textInset
            val end = width - textInset
            // In RTL the label moves to the right edge and the value to the left.
            val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
            labelPaint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
            valuePaint.textAlign = if (rtl) Paint.Align.LEFT else Paint.Align.RIGHT
            val labelX = if (rtl) end else start
            val valueX = if (rtl) start else end
            canvas.drawText(label, labelX, baseline(labelPaint), labelPaint)
            canvas.drawText(value, valueX, baseline(valuePaint), valuePaint)
        }

        private fun preparePaint(paint: Paint, sizeSp: Float, rowHeight: Int) {
            paint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sizeSp,
                resources.displayMetrics
            )
            val measuredHeight = paint.descent() - paint.ascent()
            if (measuredHeight > rowHeight) {
                // Shrinks so the font fits in rowHeight - 1, e.g. a height of 40 in a row of 30
                // scales the size by 29/40.
                paint.textSize *= ((rowHeight - 1).coerceAtLeast(0) / measuredHeight)
            }
            // Reset so that fitText works from unscaled widths each time.
            paint.textScaleX = 1f
        }

        // Centers the text box vertically: height 30, ascent -20 and descent 5 give a baseline of
        // 22.5.
        private fun baseline(paint: Paint): Float = (height - paint.ascent() - paint.descent()) / 2f
    }
}

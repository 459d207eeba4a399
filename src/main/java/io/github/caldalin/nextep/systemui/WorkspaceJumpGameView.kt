/*
 * Runs a small side-scrolling jump game inside a custom view, where onDraw drives every frame.
 * While the game is running and the page is active, onDraw first advances movement, spawning,
 * collision and scoring through step. It then draws the scenery, the avatar, stacked obstacle
 * sprites, the hint and the score. The tap and setPageActive methods move the game between its
 * phases through setPhase, which also restarts frame timing and updates the content description.
 * The best score is kept in device-protected shared preferences and cached in savedBest, and a
 * higher count is written when a run is reset, lost or paused.
 */
package io.github.caldalin.nextep.systemui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** Small tap-to-jump game with obstacle icons and a saved best score. */
internal class WorkspaceJumpGameView(
    context: Context,
    playerIcon: Drawable?,
) : View(context) {

    private enum class Phase { READY, RUNNING, PAUSED, LOST }

    /**
     * The x field is the obstacle's left edge in pixels and decreases as the obstacle scrolls. The
     * stack field is how many icons are piled up, which sets its height. The counted flag marks an
     * obstacle that has already been scored.
     */
    private data class Obstacle(
        var x: Float,
        val stack: Int,
        val icon: Bitmap?,
        var counted: Boolean = false,
    )

    private val density = resources.displayMetrics.density
    private val scenery by lazy { WorkspaceJumpScenery(density) }
    private val records: SharedPreferences by lazy {
        // Device-protected storage can still be read before the user unlocks the device.
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences("nextep_jump_game", Context.MODE_PRIVATE)
    }
    private val sprites = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dp(11f)
        color = Color.rgb(31, 66, 78)
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dp(1f)
        color = Color.rgb(109, 157, 86)
    }
    private val bounds = RectF()
    private val avatar = bitmap(playerIcon)
    private val obstacles = mutableListOf<Obstacle>()
    private var obstacleIcons = emptyMap<String, Bitmap>()
    private val iconCycle = mutableListOf<String>()
    /**
     * Holds the key of the last icon dealt, so the no-repeat rule carries across refills of the
     * cycle.
     */
    private var lastIcon: String? = null
    private var phase = Phase.READY
    private var active = false
    private var lastFrame = 0L
    /**
     * Null means the avatar is on the ground; otherwise it holds the seconds since the jump began.
     */
    private var jumpTime: Float? = null
    private var passed = 0
    private var distance = 0f
    private var scoreText = ""
    private var savedBest: Int? = null

    fun setObstacleIcons(icons: Map<String, Bitmap>) {
        // Only a change in the key set restarts the deal. The same keys with new bitmaps keep the
        // current order, because bitmaps are looked up by key when dealt.
        if (icons.keys != obstacleIcons.keys) iconCycle.clear()
        obstacleIcons = icons
    }

    /** Draws icons from a shuffled cycle, avoiding the same icon twice in a row. */
    private fun nextObstacleIcon(): Bitmap? {
        if (iconCycle.isEmpty()) {
            iconCycle += obstacleIcons.keys
            iconCycle.shuffle()
        }
        val last = iconCycle.lastIndex
        // If the only key left is the one just dealt, this returns null so a fallback shape is
        // drawn, and clears lastIcon. With one icon, the obstacles therefore alternate between the
        // icon and the fallback.
        if (last < 0 || (last == 0 && iconCycle[0] == lastIcon)) return null.also { lastIcon = null }
        // Takes the last key, or the one before it when the last key would repeat the previous
        // icon.
        val selected = if (iconCycle[last] == lastIcon) last - 1 else last
        return iconCycle.removeAt(selected).also { icon ->
            lastIcon = icon
        }.let(obstacleIcons::getValue)
    }

    fun setPageActive(visible: Boolean) {
        if (active == visible) return
        active = visible
        // Hiding the page pauses a running game. Clearing lastFrame gives the next frame a zero
        // delta, so hidden time is never simulated.
        if (!visible && phase == Phase.RUNNING) setPhase(Phase.PAUSED)
        lastFrame = 0L
        invalidate()
    }

    fun tap() {
        // Taps are ignored while the page is hidden or before the view has a size.
        if (!active || width <= 0 || height <= 0) return
        when (phase) {
            Phase.READY, Phase.LOST -> {
                reset()
                // The tap that starts a run also starts a jump.
                jumpTime = 0f
                setPhase(Phase.RUNNING)
            }
            Phase.PAUSED -> setPhase(Phase.RUNNING)
            // A tap during a jump does nothing, so there is no double jump.
            Phase.RUNNING -> if (jumpTime == null) jumpTime = 0f
        }
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Positions are in pixels of the old size, so a resize drops the run; reset saves the
        // record first.
        reset()
        setPhase(Phase.READY)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ground = height - dp(5f)
        // For example, at height 100px and density 2, ground is 90 and unit is min(24,
        // 86/5.5≈15.6), which is 15.6.
        val unit = min(dp(12f), (ground - dp(2f)) / 5.5f)
        if (unit < dp(3f)) return
        val avatarX = dp(14f)
        val avatarSize = unit * 1.65f
        val obstacleSize = unit * 1.5f
        // The simulation advances only here, so its speed depends on the frame times that step
        // measures.
        if (phase == Phase.RUNNING && active) step(avatarX, avatarSize, unit, obstacleSize)
        val lift = jumpLift(unit)

        scenery.draw(canvas, width, height, ground, distance)
        canvas.drawLine(0f, ground, width.toFloat(), ground, line)
        sprite(canvas, avatar, avatarX, ground - lift - avatarSize, avatarSize,
            Color.rgb(65, 159, 100), round = true)
        for (item in obstacles) {
            repeat(item.stack) { level ->
                sprite(canvas, item.icon, item.x, ground - ((level + 1) * obstacleSize),
                    obstacleSize, Color.rgb(71, 130, 180))
            }
        }

        if (phase != Phase.RUNNING) {
            text.textAlign = Paint.Align.CENTER
            canvas.drawText(AppLanguage.string(context, hint()), width / 2f,
                max(dp(25f), height * 0.53f), text)
        }
        if (scoreText.isEmpty()) refreshScore()
        text.textAlign = Paint.Align.RIGHT
        canvas.drawText(scoreText, width - dp(4f), dp(12f), text)
        // Animation continues only while the game is running and active; otherwise drawing stops
        // until the next invalidate.
        if (active && phase == Phase.RUNNING) postInvalidateOnAnimation()
    }

    private fun step(avatarX: Float, avatarSize: Float, unit: Float, obstacleSize: Float) {
        val now = SystemClock.uptimeMillis()
        // Delta is capped at 50 ms, so a long stall cannot carry an obstacle through the avatar in
        // one step.
        val delta = if (lastFrame == 0L) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, 0.05f)
        lastFrame = now
        // The jump ends once its time reaches JUMP_SECONDS.
        jumpTime = jumpTime?.let { (it + delta).takeIf { time -> time < JUMP_SECONDS } }

        // Speed rises by 4dp/s for each obstacle passed, up to 24 obstacles: 10 passed gives
        // 216dp/s, and the cap is 272dp/s.
        val speed = dp(176f + passed.coerceAtMost(24) * 4f)
        distance += speed * delta
        obstacles.forEach { it.x -= speed * delta }
        val last = obstacles.lastOrNull()
        // With width 400px and speed 352px/s, the gap is max(184, 323.8), which is 323.8px.
        val occupiedGap = max(width * 0.46f, speed * 0.92f)
        if (last == null || width - last.x > occupiedGap) {
            val entryDelay = dp(if (last == null) 8f else Random.nextInt(5, 45).toFloat())
            // The upper bound is exclusive, so the first three obstacles are single and later ones
            // stack 1 or 2 high.
            obstacles += Obstacle(width + entryDelay, Random.nextInt(1, if (passed < 3) 2 else 3),
                nextObstacleIcon())
        }

        val avatarRight = avatarX + avatarSize
        val lift = jumpLift(unit)
        for (item in obstacles) {
            val left = item.x
            val right = item.x + obstacleSize
            // Each box is shrunk by 0.12 unit on its sides. The vertical test is true while the
            // raised avatar base is below the top of the stack.
            val collides = right - unit * 0.12f > avatarX + unit * 0.12f &&
                left + unit * 0.12f < avatarRight - unit * 0.12f &&
                lift + unit * 0.12f < item.stack * obstacleSize
            if (collides) {
                setPhase(Phase.LOST)
                // Returning skips scoring and cleanup for the frame that ends the run.
                return
            }
        }
        var changed = false
        obstacles.forEach {
            // An obstacle scores once, when its right edge passes the avatar's left x.
            if (!it.counted && it.x + obstacleSize < avatarX) {
                it.counted = true
                passed++
                changed = true
            }
        }
        if (changed) refreshScore()
        obstacles.removeAll { it.x + obstacleSize < 0f }
    }

    private fun sprite(
        canvas: Canvas,
        bitmap: Bitmap?,
        x: Float,
        y: Float,
        size: Float,
        fallbackColor: Int,
        round: Boolean = false,
    ) {
        bounds.set(x, y, x + size, y + size)
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, sprites)
            return
        }
        sprites.color = fallbackColor
        val radius = if (round) size * 0.5f else size * 0.18f
        canvas.drawRoundRect(bounds, radius, radius, sprites)
    }

    /** Parabolic jump height for the current jump time. */
    private fun jumpLift(unit: Float): Float {
        val time = jumpTime ?: return 0f
        val normalized = time / JUMP_SECONDS
        // The term 4n(1-n) peaks at 1 when n is 0.5, so the highest lift is 3.65 units, about 57px
        // when unit is 15.6.
        return 4f * normalized * (1f - normalized) * unit * 3.65f
    }

    private fun reset() {
        // The record is saved before passed is zeroed.
        saveRecord()
        obstacles.clear()
        lastFrame = 0L
        jumpTime = null
        passed = 0
        distance = 0f
        scoreText = ""
    }

    private fun setPhase(next: Phase) {
        if (next == Phase.LOST || next == Phase.PAUSED) saveRecord()
        phase = next
        lastFrame = 0L
        // The accessibility description follows the on-screen hint.
        contentDescription = AppLanguage.string(context, hint())
    }

    private fun hint(): Int = when (phase) {
        Phase.READY, Phase.RUNNING -> R.string.workspace_game_jump
        Phase.LOST -> R.string.workspace_game_retry
        Phase.PAUSED -> R.string.workspace_game_resume
    }

    /**
     * Preferences are read once, and later calls use the cached value.
     */
    private fun record(): Int =
        savedBest ?: records.getInt(BEST_SCORE_KEY, 0).also { savedBest = it }

    private fun saveRecord() {
        // A run that scored nothing never touches storage.
        if (passed <= 0) return
        val current = records.getInt(BEST_SCORE_KEY, 0)
        savedBest = max(current, passed)
        if (passed > current) records.edit().putInt(BEST_SCORE_KEY, passed).apply()
    }

    private fun refreshScore() {
        scoreText = AppLanguage.string(context, R.string.workspace_game_score,
            passed, max(passed, record()))
    }

    /**
     * A failed conversion yields null, and the avatar is then drawn as a green circle.
     */
    private fun bitmap(icon: Drawable?): Bitmap? = runCatching {
        icon?.toBitmap(64, 64)
    }.getOrNull()

    private fun dp(value: Float): Float = value * density

    private companion object {
        const val JUMP_SECONDS = 0.66f
        const val BEST_SCORE_KEY = "best"
    }
}

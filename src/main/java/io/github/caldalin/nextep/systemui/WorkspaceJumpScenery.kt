/*
 * Paints a side-scrolling landscape: a sky gradient, clouds, birds, two bands of hills, cottages,
 * trees and a ground strip below `floor`. The cloud, cottage and tree pictures are rendered into
 * bitmaps once, while the object is being built. Each `draw` call then paints the layers back to
 * front, and each layer is shifted by its own fraction of `distance` to give parallax. All helpers
 * share one fill `Paint`, two `Path`s and one `RectF`, and each helper sets the paint color it
 * needs before drawing.
 */
package io.github.caldalin.nextep.systemui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.ceil
import kotlin.math.sin

/**
 * `density` limits the layout scale, sets the resolution of the sprite bitmaps and sets how fast
 * the birds flap per unit of `distance`.
 */
internal class WorkspaceJumpScenery(private val density: Float) {
    /**
     * The value -1 makes the first `draw` build the gradient. After that the gradient is rebuilt
     * only when `floor` changes.
     */
    private var skyHeight = -1f
    private val sky = Paint()
    /**
     * The shared fill paint is also used by the sprite builders below. Kotlin runs property
     * initializers in order, so this paint, `bounds` and `roof` must stay declared above `clouds`,
     * `houses` and `trees`.
     */
    private val shape =
        Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Bitmap filtering smooths the sprites when they are drawn smaller than their pixel size.
     * `drawSprites` sets the alpha for each layer.
     */
    private val blit = Paint(Paint.FILTER_BITMAP_FLAG)
    private val bounds = RectF()
    private val birdPath = Path()
    private val roof = Path()
    /**
     * The path is defined in a unit square: x runs from 0 to 1 across one tile, and y runs from 0
     * at the band's top to 1 at its baseline. Both ends sit at y 0.25, so neighbouring tiles join
     * without a step.
     */
    private val farHills = Path().apply {
        moveTo(0f, 0.25f)
        cubicTo(0.11f, 0.25f, 0.18f, 0f, 0.34f, 0f)
        cubicTo(0.48f, 0f, 0.53f, 0.56f, 0.66f, 0.56f)
        cubicTo(0.80f, 0.56f, 0.88f, 0.25f, 1f, 0.25f)
        lineTo(1f, 1f)
        lineTo(0f, 1f)
        close()
    }
    /**
     * The near band is built the same way, with both ends at y 0.42.
     */
    private val nearHills = Path().apply {
        moveTo(0f, 0.42f)
        cubicTo(0.12f, 0.42f, 0.18f, 0.75f, 0.31f, 0.75f)
        cubicTo(0.52f, 0.75f, 0.57f, 0f, 0.73f, 0f)
        cubicTo(0.86f, 0f, 0.88f, 0.42f, 1f, 0.42f)
        lineTo(1f, 1f)
        lineTo(0f, 1f)
        close()
    }
    /**
     * `spacing` is the unscaled gap from this flock's anchor to the next flock's anchor.
     * `altitude` is a fraction of `floor`. Each bird holds an x/y offset from the anchor, a size
     * factor and a phase added to its wave.
     */
    private val flocks = listOf(
        Flock(173f, 0.49f, listOf(FlyingBird(0f, 0f, 0.92f, 0f))),
        Flock(
            235f,
            0.33f,
            listOf(
                FlyingBird(0f, 0f, 0.91f, 1.3f),
                FlyingBird(15f, 6f, 0.72f, 3.8f),
                FlyingBird(32f, -2f, 0.66f, 5.1f),
            ),
        ),
        Flock(
            144f,
            0.43f,
            listOf(FlyingBird(0f, 0f, 0.77f, 2.5f), FlyingBird(21f, -7f, 0.67f, 6f)),
        ),
        Flock(207f, 0.30f, listOf(FlyingBird(0f, 0f, 0.67f, 4.1f))),
    )
    /**
     * 173 + 235 + 144 + 207 = 759 units, the length after which the flock pattern repeats.
     */
    private val flockCycle = flocks.sumOf { it.spacing.toDouble() }.toFloat()

    /**
     * Each cloud first paints a shade oval set lower, then cream ovals on top, so a shaded rim
     * shows along the bottom.
     */
    private val clouds = listOf(
        sprite(47f, 16f) {
            oval(1f, 7f, 46f, 15f, CLOUD_SHADE); oval(1f, 5f, 46f, 13f, CLOUD_CREAM)
            oval(7f, 3f, 25f, 13f, CLOUD_CREAM); oval(21f, 1f, 38f, 13f, CLOUD_CREAM)
        },
        sprite(61f, 13f) {
            oval(1f, 6f, 59f, 12f, CLOUD_SHADE); oval(1f, 4f, 57f, 10f, CLOUD_CREAM)
            oval(15f, 1f, 41f, 10f, CLOUD_CREAM); oval(41f, 5f, 60f, 10f, CLOUD_CREAM)
        },
        sprite(37f, 21f) {
            oval(1f, 10f, 36f, 20f, CLOUD_SHADE); oval(1f, 9f, 36f, 18f, CLOUD_CREAM)
            oval(6f, 5f, 21f, 18f, CLOUD_CREAM); oval(14f, 1f, 30f, 18f, CLOUD_CREAM)
        },
    )
    /**
     * Arguments are wall, roof tile, eave and trim colors, then width, height, the x of the roof
     * peak, and whether a chimney is drawn.
     */
    private val houses = listOf(
        cottage(0xFFF1DAB1.toInt(), 0xFFCA8A72.toInt(), 0xFF734E49.toInt(), 0xFF6B8990.toInt(), 32f, 23f, 12f, true),
        cottage(0xFFC5D8CE.toInt(), 0xFF647E8B.toInt(), 0xFF3A5668.toInt(), 0xFF466878.toInt(), 33f, 20f, 22f, false),
        cottage(0xFFEDDFC3.toInt(), 0xFF85997B.toInt(), 0xFF536C63.toInt(), 0xFF857666.toInt(), 26f, 27f, 13f, true),
    )
    private val trees = listOf(
        sprite(27f, 34f) {
            rect(12f, 19f, 15f, 34f, TRUNK); oval(1f, 8f, 25f, 27f, LEAF_DARK)
            oval(5f, 2f, 24f, 20f, LEAF_MID); oval(1f, 9f, 16f, 22f, LEAF_MID)
            oval(7f, 4f, 18f, 12f, LEAF_LIGHT)
        },
        sprite(32f, 32f) {
            // This trunk is a freeform path, so it is drawn straight onto the canvas instead of
            // through a shape helper.
            val branches = Path().apply {
                moveTo(15f, 32f); quadTo(17f, 25f, 14f, 19f); lineTo(8f, 14f)
                lineTo(10f, 12f); lineTo(17f, 18f); lineTo(21f, 11f); lineTo(23f, 13f)
                quadTo(17f, 22f, 19f, 32f); close()
            }
            shape.color = TRUNK; drawPath(branches, shape)
            oval(2f, 8f, 16f, 22f, BLOSSOM_SHADE); oval(13f, 8f, 31f, 23f, BLOSSOM_SHADE)
            oval(5f, 1f, 23f, 18f, BLOSSOM_PINK); oval(15f, 4f, 29f, 17f, BLOSSOM_PINK)
            oval(2f, 7f, 13f, 18f, BLOSSOM_PINK); oval(7f, 4f, 14f, 10f, BLOSSOM_LIGHT)
            oval(20f, 8f, 25f, 12f, BLOSSOM_LIGHT)
        },
        sprite(24f, 31f) {
            rect(11f, 22f, 14f, 31f, TRUNK); triangle(1f, 25f, 12f, 3f, 23f, 25f, LEAF_DARK)
            triangle(3f, 19f, 12f, 1f, 21f, 19f, LEAF_MID); triangle(5f, 13f, 12f, 1f, 12f, 15f, LEAF_LIGHT)
        },
    )

    /**
     * `floor` is the y where the ground starts, and `distance` is the scroll amount that drives
     * every parallax offset and the bird animation.
     */
    fun draw(canvas: Canvas, width: Int, height: Int, floor: Float, distance: Float) {
        if (skyHeight != floor) {
            skyHeight = floor
            sky.shader =
                LinearGradient(0f, 0f, 0f, floor, SKY_BLUE, SKY_WARM, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), floor, sky)
        // Example: floor 148 at density 2 gives 2.0, inside [1.04, 2.5]. Floor 300 gives 4.05,
        // which is clamped to 2.5.
        val scale = (floor / 74f).coerceIn(0.52f * density, 1.25f * density)
        // Clouds use the smallest factor (0.13), so they move slowest. Their bottoms sit at 40% of
        // the sky height.
        drawSprites(
            canvas, clouds, width, floor * 0.40f, scale, distance * 0.13f,
            110f * scale, 12f * scale, 220,
        )
        // Birds are painted before the hills, so a low bird is hidden behind them.
        drawBirds(canvas, width, floor, scale, distance)
        drawHills(
            canvas,
            farHills,
            width,
            floor,
            24f * scale,
            285f * scale,
            distance * 0.20f,
            FAR_HILL,
        )
        // The extra 73 × scale moves the near band's tiling phase relative to the far band.
        drawHills(
            canvas,
            nearHills,
            width,
            floor,
            15f * scale,
            204f * scale,
            73f * scale + distance * 0.25f,
            NEAR_HILL,
        )
        drawSprites(
            canvas, houses, width, floor - 2f * scale, scale, distance * 0.36f,
            126f * scale, 84f * scale, 230,
        )
        drawSprites(
            canvas, trees, width, floor, scale, distance * 0.53f, 119f * scale, 45f * scale, 240,
        )
        // The ground is painted last and covers everything from `floor` to the bottom of the view.
        shape.color = GROUND
        canvas.drawRect(0f, floor, width.toFloat(), height.toFloat(), shape)
    }

    private fun drawHills(
        canvas: Canvas,
        path: Path,
        width: Int,
        floor: Float,
        height: Float,
        span: Float,
        offset: Float,
        color: Int,
    ) {
        shape.color = color
        // Example: offset 300 and span 285 give x = -15, so tiles go at -15, 270, 555 and so on
        // until x reaches `width`. A non-negative offset puts the first tile's left edge in
        // (-span, 0], so the left edge of the view is covered.
        var x = -(offset % span)
        while (x < width) {
            canvas.save()
            canvas.translate(x, floor - height)
            canvas.scale(span, height)
            canvas.drawPath(path, shape)
            canvas.restore()
            x += span
        }
    }

    private fun drawSprites(
        canvas: Canvas,
        sprites: List<Sprite>,
        width: Int,
        bottom: Float,
        scale: Float,
        offset: Float,
        spacing: Float,
        start: Float,
        alpha: Int,
    ) {
        // One period holds each sprite of the list once.
        val period = sprites.size * spacing
        // Example: 3 clouds, scale 1, spacing 110, period 330, offset 400. Then 400 % 330 = 70 and
        // x = 12 − 70 − 330 = -388. Starting a whole period to the left leaves no gap at the left
        // edge.
        var x = start - offset % period - period
        blit.alpha = alpha
        var index = 0
        while (x < width) {
            // The index starts at 0 at a period boundary and grows with x, so each slot in the
            // scene keeps the same sprite as it scrolls.
            val item = sprites[index++ % sprites.size]
            val right = x + item.width * scale
            // Sprites whose right edge is at or left of 0 are off screen and are skipped.
            if (right > 0f) {
                bounds.set(x, bottom - item.height * scale, right, bottom)
                canvas.drawBitmap(item.image, null, bounds, blit)
            }
            x += spacing
        }
    }

    private fun drawBirds(
        canvas: Canvas,
        width: Int,
        floor: Float,
        scale: Float,
        distance: Float,
    ) {
        // Time comes from `distance`, so the birds flap and bob only while the scenery moves.
        val time = distance / (density * 11f)
        // Start one full flock cycle to the left so the flocks wrap seamlessly.
        var x = (94f - distance * 0.52f / scale % flockCycle - flockCycle) * scale
        var index = 0
        // The margin lets a bird near the right edge be drawn before its anchor x enters the view.
        val margin = width + 10f * scale
        while (x < margin) {
            val flock = flocks[index++ % flocks.size]
            flock.members.forEach { bird ->
                val screenX = x + bird.x * scale
                // The culling range is 10 scaled units wider than the view on each side.
                if (screenX in -10f * scale..margin) {
                    val wave = time + bird.phase
                    // The body bobs up and down by up to 2.5 units, more slowly than it flaps.
                    val screenY = floor * flock.altitude +
                        (bird.y + sin(wave * 0.34f) * 2.5f) * scale
                    // The slower sine makes the flap size swing between 0.2 and 1, so `flap`
                    // always stays within [-1, 1].
                    val flap = sin(wave) * (0.6f + 0.4f * sin(wave * 0.28f))
                    bird(canvas, screenX, screenY, scale * bird.size, flap)
                }
            }
            x += flock.spacing * scale
        }
    }

    /**
     * Draws one bird around the origin in bird units, after moving and scaling the canvas. Only
     * the wing-tip control points move with `flap`.
     */
    private fun bird(canvas: Canvas, x: Float, y: Float, scale: Float, flap: Float) {
        // `save`/`restore` keeps this translate and scale from affecting later layers.
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)
        shape.color = BIRD
        // The wing moves by at most 4 units. Negative y is up, so a positive flap raises the
        // wings.
        val wing = flap * 4f
        // `rewind` clears the shared path so each bird is built fresh without a new allocation.
        birdPath.rewind()
        birdPath.moveTo(-6f, -0.7f)
        birdPath.quadTo(-3.3f, -1.2f, -2f, -1.3f)
        birdPath.cubicTo(-4.8f, -2f - wing, -5.8f, -3f - wing, -5.2f, -4.2f - wing)
        birdPath.quadTo(-1.9f, -3.2f - wing, 0.7f, -1.8f)
        birdPath.cubicTo(3.4f, -2.4f - wing, 5.8f, -4.7f - wing, 8.1f, -4.8f - wing)
        birdPath.cubicTo(7.2f, -3.1f - wing, 4.9f, -0.3f, 2.5f, 0.1f)
        birdPath.lineTo(6.1f, 0.1f)
        birdPath.quadTo(2.2f, 2.8f, -2.7f, 1.2f)
        birdPath.close()
        canvas.drawPath(birdPath, shape)
        canvas.restore()
    }

    private fun cottage(
        wall: Int,
        tile: Int,
        eave: Int,
        trim: Int,
        width: Float,
        height: Float,
        ridge: Float,
        chimney: Boolean,
    ) = sprite(width, height) {
        // The eave line sits at 43% of the cottage height. The wall fills the space below it and
        // the roof the space above.
        val roofY = height * 0.43f
        // The chimney is drawn first so the roof triangle covers its base.
        if (chimney) rect(width - 9f, 4f, width - 6f, roofY, eave)
        rect(3f, roofY, width - 3f, height, wall)
        rect(3f, roofY, width - 3f, roofY + 1.5f, eave)
        triangle(1f, roofY, ridge, 1f, width - 1f, roofY, tile)
        // This thin eave-colored triangle runs down the left slope of the roof, from the base to
        // just right of the peak.
        triangle(1f, roofY, ridge, 1f, ridge + 1f, 3.3f, eave)
        rect(6f, roofY + 3f, 10f, roofY + 7f, trim)
        rect(width - 10f, roofY + 3f, width - 6f, roofY + 7f, trim)
        // The door reaches 2 units below the bitmap, so its lower rounded corners are cut off and
        // only the top is rounded.
        bounds.set(width / 2f - 2.5f, height - 7.5f, width / 2f + 2.5f, height + 2f)
        shape.color = trim; drawRoundRect(bounds, 1.8f, 1.8f, shape)
    }

    private fun sprite(width: Float, height: Float, draw: Canvas.() -> Unit): Sprite {
        // Example: density 2 gives 3, so a 47 × 16 cloud becomes a 141 × 48 pixel bitmap. It is
        // drawn no larger than 1.25 × 2 = 2.5 per unit, so it is only ever shrunk.
        val scale = (density * 1.5f).coerceIn(1.5f, 5f)
        val image = Bitmap.createBitmap(
            ceil(width * scale).toInt(),
            ceil(height * scale).toInt(),
            Bitmap.Config.ARGB_8888,
        )
        // Scaling this canvas lets each builder draw in logical units. `ceil` makes the bitmap big
        // enough to hold the full logical size.
        Canvas(image).apply { this.scale(scale, scale); draw() }
        return Sprite(image, width, height)
    }

    private fun Canvas.rect(left: Float, top: Float, right: Float, bottom: Float, color: Int) {
        shape.color = color; drawRect(left, top, right, bottom, shape)
    }

    private fun Canvas.oval(left: Float, top: Float, right: Float, bottom: Float, color: Int) {
        shape.color = color; drawOval(left, top, right, bottom, shape)
    }

    private fun Canvas.triangle(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
        color: Int,
    ) {
        // The shared path is cleared before each triangle, so shapes never pile up in it.
        roof.rewind()
        roof.moveTo(x1, y1); roof.lineTo(x2, y2); roof.lineTo(x3, y3); roof.close()
        shape.color = color; drawPath(roof, shape)
    }

    private data class FlyingBird(val x: Float, val y: Float, val size: Float, val phase: Float)
    private data class Flock(
        val spacing: Float,
        val altitude: Float,
        val members: List<FlyingBird>,
    )

    /**
     * `width` and `height` are logical units. `drawSprites` multiplies them by the layout scale,
     * whatever the bitmap's pixel size.
     */
    private data class Sprite(val image: Bitmap, val width: Float, val height: Float)

    private companion object {
        val SKY_BLUE = 0xFF9FDCF4.toInt()
        val SKY_WARM = 0xFFFFF5CE.toInt()
        val FAR_HILL = 0xFFC4E4B4.toInt()
        val NEAR_HILL = 0xFF99CC8A.toInt()
        val GROUND = 0xFFB9DB8B.toInt()
        val BIRD = 0xFF52758C.toInt()
        val CLOUD_CREAM = 0xFFFFFDFA.toInt()
        val CLOUD_SHADE = 0xFFC4E3E9.toInt()
        val TRUNK = 0xFF8C694F.toInt()
        val LEAF_DARK = 0xFF3F7E55.toInt()
        val LEAF_MID = 0xFF6AA960.toInt()
        val LEAF_LIGHT = 0xFFA7CC77.toInt()
        val BLOSSOM_SHADE = 0xFFD38096.toInt()
        val BLOSSOM_PINK = 0xFFF3A8B5.toInt()
        val BLOSSOM_LIGHT = 0xFFFFD6D5.toInt()
    }
}

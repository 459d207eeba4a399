/*
 * Hosts one content view and can draw it rotated by a display rotation, with the content measured
 * at the rotated size. Callers request a frame through setProjection, or through stageRotation
 * using a table from setRotationFrames. A shared WorkspacePanelProjection applies that frame
 * during onMeasure only when the parent size matches. The pre-draw listener cancels drawing until
 * the applied frame matches the request. When touch-region management is enabled, the region is
 * the host bounds minus any floating PiP rectangle.
 */
package io.github.caldalin.nextep.systemui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import io.github.caldalin.nextep.logging.NeXtepLog

@SuppressLint("ViewConstructor")
internal class WorkspacePanelHost(
    context: Context,
    content: View,
    managesTouchRegion: Boolean = false,
) : ViewGroup(context) {
    private val projection = WorkspacePanelProjection()
    /**
     * Stays 0x0 and unrotated until the first onMeasure, which onLayout then reads.
     */
    private var frame = WorkspacePanelProjection.Frame(0, 0, 0f)
    private val touchRegion = if (managesTouchRegion) {
        // The callback fills the region with the whole host, then cuts out the PiP area.
        WorkspaceTouchRegion(this) { region ->
            region.set(0, 0, width, height)
            subtractFloatingPip(region)
        }
    } else {
        null
    }
    /** One frame per display rotation, indexed by rotation. */
    @Volatile private var rotationFrames: List<WorkspacePanelProjection.Frame> = emptyList()
    private var floatingPipBounds: Rect? = null
    /**
     * Reused buffers, so subtractFloatingPip allocates nothing per call.
     */
    private val screenOrigin = IntArray(2)
    private val windowPipBounds = Rect()

    /**
     * Returning false cancels the current draw pass, so content is never shown with a stale
     * rotation.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener { projection.canDraw(width, height) }

    init {
        addView(content)
    }

    fun setFloatingPipBounds(bounds: Rect?) {
        // Rect equality compares coordinates, so equal bounds or a repeated null skip the
        // relayout.
        if (bounds == floatingPipBounds) return
        // Stores a copy, so later changes to the caller's Rect have no effect here.
        floatingPipBounds = bounds?.let(::Rect)
        requestLayout()
    }

    /** Removes the floating PiP screen bounds, converted to window coordinates, from [region]. */
    fun subtractFloatingPip(region: Region) {
        val target = floatingPipBounds ?: return
        getLocationOnScreen(screenOrigin)
        windowPipBounds.set(target)
        // Shifts by the host's screen origin: PiP (800,100,1000,300) with the host at (0,50)
        // becomes (800,50,1000,250).
        windowPipBounds.offset(-screenOrigin[0], -screenOrigin[1])
        region.op(windowPipBounds, Region.Op.DIFFERENCE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(preDraw)
        touchRegion?.install()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDraw)
        touchRegion?.remove()
        super.onDetachedFromWindow()
    }

    fun setRotationFrames(frames: List<WorkspacePanelProjection.Frame>) {
        // Snapshot, so later changes to the caller's list do not alter lookups.
        rotationFrames = frames.toList()
    }

    fun stageRotation(rotation: Int) {
        // An out-of-range rotation or an empty table requests nothing; this path does not call
        // requestLayout itself.
        rotationFrames.getOrNull(rotation)?.let { projection.request(it.width, it.height, it.rotation) }
    }

    /** True only once the frame requested through [setProjection] has reached measure
     *  for the current bounds. */
    fun isProjectionReady(): Boolean = projection.canDraw(width, height)

    fun setProjection(rotation: Float, width: Int, height: Int) {
        // Relayout happens only when the request is new or not yet applied by measure.
        if (projection.request(width, height, rotation)) requestLayout()
    }

    fun setPanelBackground(drawable: Drawable) {
        // Child 0 is always the content added in init.
        getChildAt(0).background = drawable
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        runCatching {
            // windowConfiguration and getDisplayRotation are read reflectively; any missing
            // member, null or bad cast is caught and logged, and super still runs.
            val configuration = Configuration::class.java.getField("windowConfiguration").get(newConfig)
            val rotation = configuration!!.javaClass.getMethod("getDisplayRotation").invoke(configuration) as Int
            stageRotation(rotation)
            requestLayout()
        }.onFailure {
            NeXtepLog.warn("workspace_panel_rotation", "Window rotation configuration unavailable", it)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        frame = projection.measure(parentWidth, parentHeight)
        // With a rotated frame of 1080x2400, the content is measured at the swapped 2400x1080.
        getChildAt(0).measure(
            MeasureSpec.makeMeasureSpec(frame.logicalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(frame.logicalHeight, MeasureSpec.EXACTLY),
        )
        // The host always takes the full parent size, whatever frame was applied.
        setMeasuredDimension(parentWidth, parentHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val content = getChildAt(0)
        // Rotate about the top-left corner, then shift the rotated content back into the host bounds.
        content.pivotX = 0f
        content.pivotY = 0f
        content.rotation = frame.rotation
        // A +90 rotation about the top-left moves content to negative x, so shifting right by
        // frame.width brings it back. A -90 rotation moves it to negative y, so it is shifted down
        // by frame.height.
        content.translationX = if (frame.rotation > 0f) frame.width.toFloat() else 0f
        content.translationY = if (frame.rotation < 0f) frame.height.toFloat() else 0f
        (content as? WorkspacePanelRotationContent)?.onPanelRotationChanged(frame.rotation)
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
    }
}

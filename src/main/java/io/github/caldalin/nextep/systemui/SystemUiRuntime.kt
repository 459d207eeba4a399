package io.github.caldalin.nextep.systemui

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import io.github.caldalin.nextep.config.WorkspaceConfigContract
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.monitoring.WorkspaceMetric
import io.github.caldalin.nextep.task.MainTaskPresentationCoordinator
import io.github.caldalin.nextep.workspace.SidebarSide
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceGeometry

/**
 * The module's state in SystemUI. It follows the workspace's active flag: while the workspace is
 * active it shows the workspace panel (the header in the top bar, the control area in the sidebar,
 * and the exit and settings buttons) in windows over the display, shows the foreground task in
 * the content area and keeps it there as tasks change. It also answers four-finger requests from
 * system_server.
 */
internal object SystemUiRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var coordinator: MainTaskPresentationCoordinator? = null
    private val observer = RecentTasksObserver(::onTasksChanged) { taskId, invalidated ->
        handler.post { controlArea?.onSnapshotChanged(taskId, invalidated) }
    }
    @Volatile private var active = false
    private var viewport: WorkspaceViewport? = null
    private val windows = mutableListOf<PanelWindow>()
    private var shownGeometry: WorkspaceGeometry? = null
    private var controlArea: ControlAreaPager? = null
    private var header: WorkspaceHeaderPager? = null
    private var swap: WorkspaceSwapAnimator? = null
    private var swapDurationMs = WorkspaceConfigContract.DEFAULT_SWAP_ANIMATION_DURATION_MS
    private val settings = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            context?.let { if (active && windows.isNotEmpty()) applySettings(it) }
        }
    }
    private var gestures: FourFingerGestureController? = null
    private val fourFinger = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (gestures?.handleRequest(intent) == true) resultCode = FOUR_FINGER_HANDLED
        }
    }

    /** Runs once SystemUI's application exists; later calls do nothing. */
    fun start(context: Context) {
        if (this.context != null) return
        val application = context.applicationContext ?: context
        this.context = application
        coordinator = MainTaskPresentationCoordinator(application)
        viewport = WorkspaceViewport(application) {
            if (active) runCatching { showPanel(application) }.onFailure { NeXtepLog.warn("systemui_runtime", "Unable to lay out the workspace panel", it) }
        }
        gestures = FourFingerGestureController(
            application,
            isWorkspaceActive = ::isWorkspaceActive,
            visibleSlotTaskIds = { setOfNotNull(coordinator?.currentTaskId()) },
            canChangeWorkspace = { true },
            requestWorkspace = { SystemServerWorkspaceBridge.setWorkspaceActive(application, it) },
        )
        application.registerReceiver(
            fourFinger,
            IntentFilter("io.github.caldalin.nextep.action.FOUR_FINGER_WORKSPACE"),
            Context.RECEIVER_NOT_EXPORTED,
        )
        SystemServerWorkspaceBridge.startGeometryObservation(application)
        // Posted so that the bridge's own observer has read the new state first.
        SystemServerWorkspaceBridge.observeWorkspaceActive(application, handler) { handler.post(::update) }
        update()
    }

    fun isWorkspaceActive(): Boolean = active

    /** The workspace geometry that card animations place tasks into, while it is active. */
    fun cardAnimationGeometry(): WorkspaceGeometry? = SystemServerWorkspaceBridge.observedActiveGeometry()

    fun onTasksChanged() {
        handler.post {
            val geometry = cardAnimationGeometry() ?: return@post
            if (!active) return@post
            controlArea?.onTasksChanged()
            coordinator?.reconcileForeground(geometry)?.onFailure {
                NeXtepLog.warn("systemui_runtime", "Unable to keep the main task in the workspace", it)
            }
        }
    }

    private fun update() {
        val context = context ?: return
        val nowActive = SystemServerWorkspaceBridge.isWorkspaceActive(context)
        if (nowActive == active) return
        active = nowActive
        val coordinator = coordinator ?: return
        val result = if (nowActive) {
            runCatching { showPanel(context) }.onFailure { NeXtepLog.warn("systemui_runtime", "Unable to show the workspace panel", it) }
            observer.start()
            coordinator.presentForeground(checkNotNull(viewport).layout().geometry, animateFromFullscreen = true)
        } else {
            observer.stop()
            removePanel(context)
            coordinator.restoreForeground(animateToFullscreen = true)
        }
        result?.onFailure { NeXtepLog.warn("systemui_runtime", "Main task presentation failed", it) }
    }

    /**
     * Adds the panel windows, or lays them out anew for the current workspace layout. A change of
     * the display rotation alone keeps the windows and places them for the new rotation.
     */
    private fun showPanel(context: Context) {
        val geometry = checkNotNull(viewport).layout().geometry
        if (shownGeometry?.copy(displayRotation = geometry.displayRotation) == geometry) {
            placePanel(context, geometry)
            return
        }
        removePanel(context)
        val insets = geometry.navigationInsets
        val topBar = FrameLayout(context)
        val header = WorkspaceHeaderPager(context, ::slotSnapshot, null) {
            runCatching { it.sessionActivity?.send() }
        }
        val pager = ControlAreaPager(
            context,
            TopAppStripView(context, header),
            onTaskClicked = { task -> swapTo(task.taskId) },
            onTaskDragStarting = { _, _ -> false },
            onTaskDragTouch = { _, _ -> false },
            excludedTaskIds = { setOfNotNull(coordinator?.currentTaskId()) },
            onFloatingPipBoundsChanged = { bounds -> (controlArea?.parent as? WorkspacePanelHost)?.setFloatingPipBounds(bounds) },
        )
        val sidebarLeft = if (geometry.sidebarSide == SidebarSide.LEFT) insets.left else geometry.screenWidth - insets.right - geometry.sidebarWidth
        val buttonSize = geometry.topHeight
        topBar.addView(header, FrameLayout.LayoutParams(geometry.availableWidth - 2 * buttonSize, geometry.topHeight).apply {
            leftMargin = buttonSize
        })
        topBar.addView(WorkspaceExitButton(context).apply {
            setOnClickListener { SystemServerWorkspaceBridge.setWorkspaceActive(context, false) }
        }, FrameLayout.LayoutParams(buttonSize, buttonSize))
        topBar.addView(WorkspaceSettingsButton(context).apply {
            setOnClickListener {
                runCatching {
                    context.startActivity(Intent().setClassName(MODULE, "$MODULE.config.SettingsScreen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }, FrameLayout.LayoutParams(buttonSize, buttonSize).apply { leftMargin = geometry.availableWidth - buttonSize })
        controlArea = pager
        this.header = header
        swap = WorkspaceSwapAnimator(context)
        // Each window covers its own area, so touches elsewhere reach the task in the content
        // area; the sidebar's host also leaves the floating PiP out of its touch region.
        windows += PanelWindow("NeXtepTopBar", WorkspacePanelHost(context, topBar),
            Rect(insets.left, insets.top, geometry.screenWidth - insets.right, insets.top + geometry.topHeight))
        windows += PanelWindow("NeXtepSidebar", WorkspacePanelHost(context, pager, managesTouchRegion = true),
            Rect(sidebarLeft, insets.top + geometry.topHeight, sidebarLeft + geometry.sidebarWidth, geometry.screenHeight - insets.bottom))
        // The swap preview draws over the content area; this window never takes touches.
        val contentLeft = if (geometry.sidebarSide == SidebarSide.LEFT) sidebarLeft + geometry.sidebarWidth else insets.left
        windows += PanelWindow("NeXtepContentPanel", WorkspacePanelHost(context, FrameLayout(context)),
            Rect(contentLeft, insets.top + geometry.topHeight, contentLeft + geometry.contentWidth, geometry.screenHeight - insets.bottom),
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        placePanel(context, geometry)
        header.setWorkspaceVisible(true)
        pager.setWorkspaceState(visible = true, locked = false)
        // removePanel above has dropped any earlier registration.
        SETTINGS.forEach { context.contentResolver.registerContentObserver(Settings.Global.getUriFor(it), false, settings) }
        applySettings(context)
    }

    /** Hands the workspace settings that the settings app writes to the panel's parts. */
    private fun applySettings(context: Context) {
        val resolver = context.contentResolver
        header?.setContent(WorkspaceConfigContract.readHeaderContent(resolver), WorkspaceMetric.defaultSlots)
        // A changed layout makes the viewport lay the panel out again.
        viewport?.setNavigationButtonsEnabled(WorkspaceConfigContract.isEnabled(resolver, WorkspaceConfigContract.NAVIGATION_BUTTONS))
        controlArea?.setAutomaticCaptureEnabled(WorkspaceConfigContract.isEnabled(resolver, WorkspaceConfigContract.AUTOMATIC_VIDEO_CAPTURE))
        swapDurationMs = WorkspaceConfigContract.readInt(resolver, WorkspaceConfigContract.SWAP_ANIMATION_DURATION_MS, WorkspaceConfigContract.DEFAULT_SWAP_ANIMATION_DURATION_MS)
        val strength = WorkspaceConfigContract.readInt(resolver, WorkspaceConfigContract.FROST_STRENGTH, WorkspaceConfigContract.DEFAULT_FROST_STRENGTH).coerceIn(0, 100)
        val light = runCatching {
            val colors = context.getSystemService(WallpaperManager::class.java)?.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            colors != null && colors.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0
        }.getOrDefault(false)
        header?.setWallpaperLight(light)
        // The frost needs the window's view root, which exists once the host is attached.
        windows.filter { it.params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }.forEach { window ->
            window.host.post { window.host.setPanelBackground(frost(window.host, strength, light)) }
        }
    }

    /**
     * A frosted background of [strength] 0..100 (0 is clear): the platform's background blur where
     * the window has it, under a tint that keeps the text readable on the wallpaper, whose opacity
     * follows the strength.
     */
    private fun frost(host: View, strength: Int, light: Boolean): Drawable {
        val tint = ColorDrawable(Color.argb(strength * 160 / 100, if (light) 255 else 0, if (light) 255 else 0, if (light) 255 else 0))
        val blur = if (strength > 0 && host.isAttachedToWindow && host.isHardwareAccelerated) runCatching {
            val root = View::class.java.getMethod("getViewRootImpl").invoke(host) ?: return@runCatching null
            (root.javaClass.getMethod("createBackgroundBlurDrawable").invoke(root) as? Drawable)?.also {
                it.javaClass.getMethod("setBlurRadius", Int::class.javaPrimitiveType)
                    .invoke(it, (strength * 0.4f * host.resources.displayMetrics.density).toInt())
            }
        }.onFailure { NeXtepLog.warn("systemui_runtime", "Panel background blur unavailable", it) }.getOrNull() else null
        return if (blur != null) LayerDrawable(arrayOf(blur, tint)) else tint
    }

    /**
     * Places each window where its area lies on the physical screen in the geometry's rotation and
     * requests the matching projection; windows not yet shown are added.
     */
    private fun placePanel(context: Context, geometry: WorkspaceGeometry) {
        val windowManager = checkNotNull(context.getSystemService(WindowManager::class.java))
        val rotation = geometry.displayRotation
        windows.forEach { window ->
            val frames = window.frames(geometry)
            window.host.setRotationFrames(frames)
            val frame = frames[rotation]
            window.host.setProjection(frame.rotation, frame.width, frame.height)
            val placed = window.placed(geometry, rotation)
            window.params.x = placed.left
            window.params.y = placed.top
            window.params.width = placed.width()
            window.params.height = placed.height()
            if (window.host.parent == null) windowManager.addView(window.host, window.params)
            else windowManager.updateViewLayout(window.host, window.params)
        }
        controlArea?.setLandscape(rotation % 2 == 1, geometry.sidebarSide == SidebarSide.LEFT)
        shownGeometry = geometry
    }

    private fun removePanel(context: Context) {
        context.contentResolver.unregisterContentObserver(settings)
        swap?.cancel()
        swap = null
        shownGeometry = null
        controlArea = null
        header = null
        val windowManager = checkNotNull(context.getSystemService(WindowManager::class.java))
        windows.forEach { window ->
            runCatching { windowManager.removeView(window.host) }
                .onFailure { NeXtepLog.warn("systemui_runtime", "Unable to remove the workspace panel", it) }
        }
        windows.clear()
    }

    /**
     * Opens a tapped recent after an exchange preview in the content window: the recent's snapshot
     * moves from its card to the content area while the main task's moves to the card.
     */
    private fun swapTo(taskId: Int) {
        val geometry = shownGeometry
        val content = windows.firstOrNull { it.params.title.toString() == "NeXtepContentPanel" }
        val host = content?.host?.getChildAt(0) as? FrameLayout
        val swap = swap
        if (geometry == null || content == null || host == null || swap == null) {
            openRecent(taskId)
            return
        }
        val cardBounds = RectF()
        controlArea?.recentCard(taskId)?.let { card ->
            val bounds = Rect(0, 0, card.width, card.height)
            controlArea?.offsetDescendantRectToMyCoords(card, bounds)
            // Both windows' areas are in natural pixels, as is the content the hosts project.
            val sidebar = windows.first { it.params.title.toString() == "NeXtepSidebar" }.area
            bounds.offset(sidebar.left - content.area.left, sidebar.top - content.area.top)
            cardBounds.set(bounds)
        }
        val scale = geometry.contentScale
        swap.animate(
            source = RecentTasksRepository.snapshot(taskId),
            target = coordinator?.currentTaskId()?.let(RecentTasksRepository::snapshot),
            start = cardBounds,
            sourceBounds = RectF(cardBounds),
            targetBounds = RectF(0f, 0f, geometry.availableWidth * scale, geometry.availableHeight * scale),
            host = host,
            backdrop = null,
            stationaryBackground = null,
            durationMs = swapDurationMs,
            returningHome = false,
            move = { openRecent(taskId) },
            isLiveReady = { coordinator?.currentTaskId() == taskId },
            onFinished = {},
        )
    }

    /** Brings a recent task to the front; the task change then shows it in the content area. */
    private fun openRecent(taskId: Int): Boolean =
        runCatching {
            val service = ActivityTaskManagerCompat.service()
            service.javaClass.getMethod("startActivityFromRecents", Int::class.javaPrimitiveType, Bundle::class.java)
                .invoke(service, taskId, null)
        }.onFailure { NeXtepLog.warn("systemui_runtime", "Unable to open recent taskId=$taskId", it) }.isSuccess

    private fun slotSnapshot(): Bundle = Bundle().apply {
        putInt("slot_count", if (coordinator?.currentTaskId() != null) 1 else 0)
    }

    /**
     * A panel window and its [area] in pixels of the natural orientation. A rotated display gets
     * the area where it lies on the physical screen, and the host turns the content a quarter turn
     * back so that the panel keeps its place; a half turn cannot be projected, so it is placed as
     * rotation 0.
     */
    private class PanelWindow(title: String, val host: WorkspacePanelHost, val area: Rect, flags: Int = 0) {
        val params = WindowManager.LayoutParams(
            area.width(),
            area.height(),
            WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or flags,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.LEFT
            this.title = title
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }

        fun frames(geometry: WorkspaceGeometry) = (0..3).map { rotation ->
            val placed = placed(geometry, rotation)
            val turn = when (rotation) { Surface.ROTATION_90 -> -90f; Surface.ROTATION_270 -> 90f; else -> 0f }
            WorkspacePanelProjection.Frame(placed.width(), placed.height(), turn)
        }

        /** Rotation 1 maps a natural point (x, y) to (y, width - x); rotation 3 to (height - y, x). */
        fun placed(geometry: WorkspaceGeometry, rotation: Int): Rect = when (rotation) {
            Surface.ROTATION_90 -> Rect(area.top, geometry.screenWidth - area.right, area.bottom, geometry.screenWidth - area.left)
            Surface.ROTATION_270 -> Rect(geometry.screenHeight - area.bottom, area.left, geometry.screenHeight - area.top, area.right)
            else -> Rect(area)
        }
    }

    private val SETTINGS = listOf(
        WorkspaceConfigContract.HEADER_PAGES,
        WorkspaceConfigContract.HEADER_ORDER,
        WorkspaceConfigContract.NAVIGATION_BUTTONS,
        WorkspaceConfigContract.AUTOMATIC_VIDEO_CAPTURE,
        WorkspaceConfigContract.FROST_STRENGTH,
        WorkspaceConfigContract.SWAP_ANIMATION_DURATION_MS,
    )
    private const val MODULE = "io.github.caldalin.nextep"
    const val FOUR_FINGER_HANDLED = 20056
}

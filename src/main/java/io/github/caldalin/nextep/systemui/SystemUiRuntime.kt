package io.github.caldalin.nextep.systemui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Region
import android.os.Bundle
import android.view.WindowManager
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.MainTaskPresentationCoordinator
import io.github.caldalin.nextep.workspace.SidebarSide
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceGeometry

/**
 * The module's state in SystemUI. It follows the workspace's active flag: while the workspace is
 * active it shows the workspace panel (the header in the top bar, the control area in the sidebar,
 * and the exit and settings buttons) in a window over the display, shows the foreground task in
 * the content area and keeps it there as tasks change. It also answers four-finger requests from
 * system_server.
 */
internal object SystemUiRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var coordinator: MainTaskPresentationCoordinator? = null
    private val observer = RecentTasksObserver(::onTasksChanged) { _, _ -> }
    @Volatile private var active = false
    private var viewport: WorkspaceViewport? = null
    private var panel: WorkspacePanelHost? = null
    private var controlArea: ControlAreaPager? = null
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

    /** Adds the panel window, or lays it out anew for the current workspace layout. */
    private fun showPanel(context: Context) {
        val geometry = checkNotNull(viewport).layout().geometry
        removePanel(context)
        val insets = geometry.navigationInsets
        val root = FrameLayout(context)
        val header = WorkspaceHeaderPager(context, ::slotSnapshot, null) {
            runCatching { it.sessionActivity?.send() }
        }
        val pager = ControlAreaPager(
            context,
            TopAppStripView(context, header),
            onTaskClicked = { task -> openRecent(task.taskId) },
            onTaskDragStarting = { _, _ -> false },
            onTaskDragTouch = { _, _ -> false },
            excludedTaskIds = { setOfNotNull(coordinator?.currentTaskId()) },
            onFloatingPipBoundsChanged = { panel?.setFloatingPipBounds(it) },
        )
        val sidebarLeft = if (geometry.sidebarSide == SidebarSide.LEFT) insets.left else geometry.screenWidth - insets.right - geometry.sidebarWidth
        val buttonSize = geometry.topHeight
        root.addView(header, FrameLayout.LayoutParams(geometry.availableWidth - 2 * buttonSize, geometry.topHeight).apply {
            leftMargin = insets.left + buttonSize
            topMargin = insets.top
        })
        root.addView(WorkspaceExitButton(context).apply {
            setOnClickListener { SystemServerWorkspaceBridge.setWorkspaceActive(context, false) }
        }, FrameLayout.LayoutParams(buttonSize, buttonSize).apply { leftMargin = insets.left; topMargin = insets.top })
        root.addView(WorkspaceSettingsButton(context).apply {
            setOnClickListener {
                runCatching {
                    context.startActivity(Intent().setClassName(MODULE, "$MODULE.config.SettingsScreen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }, FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
            leftMargin = geometry.screenWidth - insets.right - buttonSize
            topMargin = insets.top
        })
        root.addView(pager, FrameLayout.LayoutParams(geometry.sidebarWidth, geometry.sidebarLogicalHeight).apply {
            leftMargin = sidebarLeft
            topMargin = insets.top + geometry.topHeight
        })
        // Only the top bar and the sidebar take touches; the content area passes them to the task.
        val touchRegion = WorkspaceTouchRegion(root) { region ->
            region.set(insets.left, insets.top, geometry.screenWidth - insets.right, insets.top + geometry.topHeight)
            region.op(Rect(sidebarLeft, insets.top + geometry.topHeight, sidebarLeft + geometry.sidebarWidth, geometry.screenHeight - insets.bottom), Region.Op.UNION)
        }
        val host = WorkspacePanelHost(context, root)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            title = "NeXtepWorkspace"
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        checkNotNull(context.getSystemService(WindowManager::class.java)).addView(host, params)
        touchRegion.install()
        panel = host
        controlArea = pager
        header.setWorkspaceVisible(true)
        pager.setWorkspaceState(visible = true, locked = false)
    }

    private fun removePanel(context: Context) {
        val host = panel ?: return
        panel = null
        controlArea = null
        runCatching { checkNotNull(context.getSystemService(WindowManager::class.java)).removeView(host) }
            .onFailure { NeXtepLog.warn("systemui_runtime", "Unable to remove the workspace panel", it) }
    }

    /** Brings a recent task to the front; the task change then shows it in the content area. */
    private fun openRecent(taskId: Int) {
        runCatching {
            val service = ActivityTaskManagerCompat.service()
            service.javaClass.getMethod("startActivityFromRecents", Int::class.javaPrimitiveType, Bundle::class.java)
                .invoke(service, taskId, null)
        }.onFailure { NeXtepLog.warn("systemui_runtime", "Unable to open recent taskId=$taskId", it) }
    }

    private fun slotSnapshot(): Bundle = Bundle().apply {
        putInt("slot_count", if (coordinator?.currentTaskId() != null) 1 else 0)
    }

    private const val MODULE = "io.github.caldalin.nextep"
    private const val FOUR_FINGER_HANDLED = 20056
}

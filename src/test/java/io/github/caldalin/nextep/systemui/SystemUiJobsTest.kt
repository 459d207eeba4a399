/*
 * Robolectric tests that load the module into a simulated SystemUI process and drive its hooks by
 * calling XposedModule.dispatch on the framework methods they hook. A task can be presented only
 * after the shadow ActivityManager reports it as running and its surface has appeared through
 * ShellTaskOrganizer.onTaskAppeared. So the presenting tests call startSystemUi, setTasks and
 * appear in that order. Workspace requests are broadcasts handled on the main looper, so request
 * idles that looper before the test reads any state. Hooks are removed after every test, and each
 * test that turns the workspace on turns it off again before it ends.
 */
package io.github.caldalin.nextep.systemui

import android.app.ActivityManager
import android.app.Application
import android.app.Instrumentation
import android.os.Looper
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.time.Duration
import org.junit.Assert.assertFalse
import android.content.ComponentName
import android.graphics.Rect
import android.view.SurfaceControl
import com.android.wm.shell.ShellTaskOrganizer
import io.github.caldalin.nextep.NeXtepModule
import io.github.caldalin.nextep.framework.TaskSurfaceCompat
import io.github.caldalin.nextep.task.MainTaskPresentationCoordinator
import io.github.caldalin.nextep.workspace.WorkspaceLayoutProfile
import io.github.caldalin.nextep.workspace.WorkspaceNavigationInsets
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemUiJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built for a 1080 by 2400 screen, the same size as the task bounds that fullscreenTask sets,
     * so the content area's scale and offset can be checked against that task.
     */
    private val geometry = WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets()).geometry

    @After
    fun unhook() = XposedModule.unhookAll()

    /**
     * Reports the SystemUI package as loaded with this test's class loader, which installs the
     * module's SystemUI hooks; returns the module.
     */
    private fun startSystemUi() = NeXtepModule().also {
        it.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = "com.android.systemui"
            override fun getClassLoader() = javaClass.classLoader!!
        })
    }

    private fun fullscreenTask(id: Int) = ActivityManager.RunningTaskInfo().apply {
        taskId = id
        displayId = 0
        topActivity = ComponentName("com.example.mail", "com.example.mail.Main")
        // Windowing mode 1 is WindowConfiguration's fullscreen mode.
        configuration.windowConfiguration.setWindowingMode(1)
        configuration.windowConfiguration.setBounds(Rect(0, 0, 1080, 2400))
    }

    private fun appear(task: ActivityManager.RunningTaskInfo) {
        val appeared = ShellTaskOrganizer::class.java.getDeclaredMethod(
            "onTaskAppeared", ActivityManager.RunningTaskInfo::class.java, SurfaceControl::class.java,
        )
        // Passes a new organizer and a named surface to the hooked onTaskAppeared, so the module
        // receives the task's surface as if Shell had reported it.
        XposedModule.dispatch(appeared, ShellTaskOrganizer(), task, SurfaceControl.Builder().setName("task ${task.taskId}").build())
    }

    @Test
    fun foregroundTaskIsPresentedInTheContentAreaAndRestored() {
        startSystemUi()
        val task = fullscreenTask(5)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
        appear(task)
        val coordinator = MainTaskPresentationCoordinator(context)
        // getOrThrow makes a failed presentation end the test with its cause.
        coordinator.presentForeground(geometry).getOrThrow()
        val shown = TaskSurfaceCompat.activePresentations.getValue(5)
        // The presented surface is scaled by contentScale, moved down by topHeight, and cropped to
        // the task's full 1080 by 2400 bounds.
        assertEquals(geometry.contentScale, shown.scale)
        assertEquals(geometry.topHeight.toFloat(), shown.y)
        assertEquals(Rect(0, 0, 1080, 2400), shown.crop)
        assertTrue(TaskSurfaceCompat.ownsMainTask(5))
        coordinator.restoreForeground().getOrThrow()
        // Restoring removes the presentation and clears the coordinator's current task.
        assertNull(TaskSurfaceCompat.activePresentations[5])
        assertNull(coordinator.currentTaskId())
    }

    @Test
    fun aTaskWhoseSurfaceNeverAppearedIsNotPresented() {
        startSystemUi()
        // The task is running but appear is never called, so no surface is known for task 6.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(fullscreenTask(6)))
        val coordinator = MainTaskPresentationCoordinator(context)
        // With no surface, presentation fails and the coordinator records no task.
        assertTrue(coordinator.presentForeground(geometry).isFailure)
        assertNull(coordinator.currentTaskId())
    }

    private fun request(action: String, active: Boolean? = null, onlyIfInactive: Boolean = false) {
        // The broadcast is limited to this package. REQUESTED_ACTIVE is added only when a value is
        // given, and ONLY_IF_INACTIVE is always added.
        context.sendBroadcast(android.content.Intent("io.github.caldalin.nextep.action.$action").setPackage(context.packageName).apply {
            active?.let { putExtra("io.github.caldalin.nextep.extra.REQUESTED_ACTIVE", it) }
            putExtra("io.github.caldalin.nextep.extra.ONLY_IF_INACTIVE", onlyIfInactive)
        })
        // One second of main-looper time lets the receiver and any work it posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun <T> views(root: android.view.View, type: Class<T>): List<T> = when {
        // A view that matches is returned without searching its own children.
        type.isInstance(root) -> listOf(type.cast(root))
        root is android.view.ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * SystemUI's Application.onCreate. The runtime starts once per process, so an earlier test's
     * start (on its own application) is dropped; each test leaves the workspace inactive.
     */
    private fun startRuntime() {
        // Clears SystemUiRuntime's static context so the runtime starts again on this test's
        // application instead of keeping an earlier start.
        io.github.caldalin.nextep.resetBridgeObservation()
        SystemUiRuntime::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        // Dispatches the hooked callApplicationOnCreate, as SystemUI's startup would.
        XposedModule.dispatch(onCreate, Instrumentation(), context)
    }

    /**
     * The workspace windows are the root views in WindowManagerGlobal that are WorkspacePanelHost
     * instances.
     */
    private fun panels() = android.view.WindowManagerGlobal.getInstance().windowViews.filterIsInstance<WorkspacePanelHost>()

    @Test
    @org.robolectric.annotation.Config(shadows = [io.github.caldalin.nextep.RecentTasksShadow::class])
    fun toggleShowsThePanelWithTheControlAreaAndRecentsAndTheMainTask() {
        // The main task, shown in the content area, is left out of recents.
        io.github.caldalin.nextep.RecentTasksShadow.recents = listOf(7 to "main", 31 to "mail", 32 to "maps").map { (id, app) ->
            ActivityManager.RecentTaskInfo().apply {
                taskId = id
                baseIntent = android.content.Intent().setComponent(ComponentName("com.example.$app", "com.example.$app.Main"))
            }
        }
        startSystemUi()
        val task = fullscreenTask(7)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
        appear(task)
        startRuntime()

        request("HOST_TOGGLE_REQUEST")
        assertTrue(SystemUiRuntime.isWorkspaceActive())
        // Several panel windows exist, and exactly one of them holds the control area pager.
        val panel = panels().single { views(it, ControlAreaPager::class.java).isNotEmpty() }
        // Once the workspace is active, the main task is presented at the runtime's card animation
        // scale.
        assertEquals(SystemUiRuntime.cardAnimationGeometry()!!.contentScale, TaskSurfaceCompat.activePresentations.getValue(7).scale)
        val controlArea = views(panel, ControlAreaPager::class.java).single()
        controlArea.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null)
        // Recent cards can take time to load, so the loop advances the looper in 100 ms steps and
        // sleeps briefly between them, for up to five seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (views(panel, PortraitRecentTaskCard::class.java).isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // Task 7 is the main task, so only the other two recents appear, in the order the shadow
        // lists them.
        assertEquals(listOf("mail", "maps"), views(panel, PortraitRecentTaskCard::class.java).map { it.contentDescription.toString().substringAfterLast('.') })
        // A tap opens the recent; with no snapshot to preview, at once.
        views(panel, PortraitRecentTaskCard::class.java).first().performClick()
        // The shadow records which task ids were started from recents.
        assertEquals(listOf(31), io.github.caldalin.nextep.RecentTasksShadow.startedFromRecents)

        request("HOST_TOGGLE_REQUEST")
        // A second toggle turns the workspace off, removes every panel window and ends the main
        // task's presentation.
        assertFalse(SystemUiRuntime.isWorkspaceActive())
        assertTrue(panels().isEmpty())
        assertNull(TaskSurfaceCompat.activePresentations[7])
    }

    @Test
    fun aHostTakenOutOfAWindowThatKeepsRunningNoLongerHoldsItsFrames() {
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val root = android.widget.FrameLayout(activity).also(activity::setContentView)
        val host = WorkspacePanelHost(activity, android.view.View(activity))
        root.addView(host)
        // A frame that does not fit the window is never applied, so the host holds each frame.
        host.setProjection(0f, 100, 100)
        // dispatchOnPreDraw returns true when a listener cancels the draw. Here it shows that the
        // attached host is holding the frame.
        assertTrue(root.viewTreeObserver.dispatchOnPreDraw())
        root.removeView(host)
        // After removal, the host's listener no longer cancels draws.
        assertFalse(root.viewTreeObserver.dispatchOnPreDraw())
    }

    @Test
    fun panelWindowsAreMarkedForSeamlessRotationAndDrawInEachRotation() {
        startSystemUi()
        startRuntime()
        request("HOST_TOGGLE_REQUEST")
        // Reads the hook's private set of window titles that it marks for seamless rotation.
        val marked = io.github.caldalin.nextep.systemserver.WorkspacePanelRotationHook::class.java.getDeclaredField("titles")
            .apply { isAccessible = true }.get(io.github.caldalin.nextep.systemserver.WorkspacePanelRotationHook) as Set<*>
        val hosts = panels()
        // Exactly three panel windows exist, one per title.
        assertEquals(setOf("NeXtepTopBar", "NeXtepSidebar", "NeXtepContentPanel"), hosts.map { (it.layoutParams as android.view.WindowManager.LayoutParams).title.toString() }.toSet())
        assertTrue(hosts.all { (it.layoutParams as android.view.WindowManager.LayoutParams).title.toString() in marked })
        // Sizes are taken before rotating so they can be compared with the sizes afterward.
        val sizes = hosts.map { it.width to it.height }
        assertTrue(hosts.all { it.isProjectionReady() })

        val display = context.getSystemService(android.hardware.display.DisplayManager::class.java)!!.getDisplay(0)
        shadowOf(display).setRotation(android.view.Surface.ROTATION_90)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After rotating to 90 degrees, the same host instances remain and each one's width and
        // height are swapped, so no window was recreated.
        assertEquals(hosts, panels())
        assertEquals(sizes.map { (width, height) -> height to width }, hosts.map { it.width to it.height })
        assertTrue(hosts.all { it.isProjectionReady() })
        request("HOST_TOGGLE_REQUEST")
    }

    @Test
    fun headerFollowsTheHeaderPagesSetting() {
        startSystemUi()
        startRuntime()
        request("HOST_TOGGLE_REQUEST")
        val header = panels().flatMap { views(it, WorkspaceHeaderPager::class.java) }.single()
        val monitor = views(header, WorkspaceMonitorView::class.java).single()
        assertEquals(android.view.View.VISIBLE, monitor.visibility)
        assertTrue(monitor.childCount > 0)

        // Changing the header pages setting to the game page must reach the header once the looper
        // delivers the settings change.
        android.provider.Settings.Global.putString(context.contentResolver, io.github.caldalin.nextep.config.WorkspaceConfigContract.HEADER_PAGES, "pages:game")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.view.View.VISIBLE, views(header, WorkspaceJumpGameView::class.java).single().visibility)
        // The monitor's parent is hidden but kept in layout, while the jump game view is shown.
        assertEquals(android.view.View.INVISIBLE, monitor.parent.let { it as android.view.View }.visibility)
        request("HOST_TOGGLE_REQUEST")
    }
}

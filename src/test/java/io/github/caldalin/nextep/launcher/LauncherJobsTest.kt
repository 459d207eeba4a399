/*
 * Tests the launcher-side hooks. NeXtepModule is started for a launcher package with HomeActivity
 * registered as home, and hooked launcher methods are driven through XposedModule.dispatch. Most
 * tests publish a layout, turn the workspace on and resume the home activity through the hooked
 * performResume. They then check where scaled views, touch hit rects, animation surfaces and
 * swipe-home targets land on the display. One test drives the recent-task lock receiver as
 * SystemUI through RecentTasksShadow. After each test all hooks are removed, and before each the
 * bridge observation is reset.
 */
package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import io.github.caldalin.nextep.workspace.RecentTaskLockContract
import io.github.caldalin.nextep.workspace.SelectedRecentTask
import org.robolectric.annotation.Config
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.View
import android.widget.FrameLayout
import com.android.launcher3.uioverrides.touchcontrollers.TaskViewTouchController
import com.android.launcher3.views.BaseDragLayer
import com.android.quickstep.util.SurfaceTransaction
import com.android.quickstep.util.TaskViewSimulator
import com.android.quickstep.util.TransformParams
import com.android.quickstep.views.TaskView
import com.android.systemui.shared.system.RemoteAnimationTargetCompat
import io.github.libxposed.api.XposedInterface
import io.github.caldalin.nextep.NeXtepModule
import io.github.caldalin.nextep.RecentTasksShadow
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceLayoutProfile
import io.github.caldalin.nextep.workspace.WorkspaceNavigationInsets
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A plain activity that startLauncher registers as the home screen.
 */
class HomeActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @org.junit.Before
    fun reset() = io.github.caldalin.nextep.resetBridgeObservation()

    private val context = RuntimeEnvironment.getApplication()

    /** Makes HomeActivity the home screen and starts the module in the launcher. */
    private fun startLauncher(): NeXtepModule {
        val home = ComponentName(context, HomeActivity::class.java)
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(home)
            // CATEGORY_DEFAULT is added with HOME because default-only activity resolution matches
            // only filters that carry it.
            addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        return NeXtepModule().also {
            it.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
                override fun getPackageName() = "com.android.launcher"
                override fun getClassLoader() = javaClass.classLoader!!
            })
        }
    }

    /**
     * With the workspace active, a resumed home activity is scaled into the content area; its
     * content is a drag layer holding [views] at the given places.
     */
    private fun placedLauncher(vararg views: Pair<View, Rect>): BaseDragLayer {
        // The layout is published and the workspace made active before the resume dispatch, which
        // is the point where the placement is checked.
        SystemServerWorkspaceBridge.publishLayout(context, WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets()))
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        XposedModule.dispatch(resume, activity, false, "test")
        val layer = BaseDragLayer(activity)
        // Each view is sized and placed by margins from its Rect. For example, Rect(100, 200, 400,
        // 600) gives a 300 by 400 view at left 100, top 200.
        views.forEach { (view, at) ->
            layer.addView(view, FrameLayout.LayoutParams(at.width(), at.height()).apply { leftMargin = at.left; topMargin = at.top })
        }
        activity.setContentView(layer)
        // Idling runs layout, so the views get their sizes, and delivers the bridge's pending
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        return layer
    }

    /** Where [view] is shown on the display. */
    private fun shown(view: View) = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()).also {
        // transformMatrixToGlobal includes every ancestor's scale and translation. Mapping the
        // view's own bounds through it gives its display rectangle after the workspace scaling.
        Matrix().apply(view::transformMatrixToGlobal).mapRect(it)
    }

    /**
     * The framework runs each hooked call that a hooked method's own code makes through its
     * hookers; here [body] stands for [method]'s code, inside the module's hookers, and makes
     * those calls through dispatch.
     */
    private fun XposedModule.playInside(method: java.lang.reflect.Method, body: (XposedInterface.Chain) -> Any?) {
        // The hooker returns body's value, so the real method runs only if body calls proceed on
        // the chain, as the setMatrix recorder does.
        hook(method).intercept { body(it) }
    }

    private val resume = Activity::class.java.getDeclaredMethod("performResume", Boolean::class.javaPrimitiveType, String::class.java)

    @Test
    fun homeResumePlacesTheLauncherInTheContentArea() {
        startLauncher()
        val profile = WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets())
        SystemServerWorkspaceBridge.publishLayout(context, profile)
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        XposedModule.dispatch(resume, activity, false, "test")
        val root = activity.window.decorView
        val geometry = profile.geometry
        // The decor view's scale and offset come straight from the geometry: contentScale on X,
        // and the top height as the Y translation.
        assertEquals(geometry.contentScale, root.scaleX)
        assertEquals(geometry.topHeight.toFloat(), root.translationY)
        assertEquals(true, LauncherTransformController.canUseWorkspaceAnimations(root))

        // Turning the workspace off takes effect only after idling. The decor then returns to
        // scale 1 and no animation transform remains.
        SystemServerWorkspaceBridge.setWorkspaceActive(context, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, root.scaleX)
        assertEquals(null, LauncherTransformController.currentAnimationTransform())
    }

    @Test
    @Config(shadows = [RecentTasksShadow::class])
    fun systemUiTogglesTheLockOfOneRecentTask() {
        startLauncher()
        XposedModule.dispatch(resume, Robolectric.buildActivity(HomeActivity::class.java).setup().get(), false, "test")
        // SystemUI is installed under uid 10_050, the same uid the pending result below names as
        // the sender.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.systemui"; uid = 10_050 }
        })
        val mail = ComponentName("com.example.mail", "com.example.mail.Main")
        RecentTasksShadow.recents = listOf(ActivityManager.RecentTaskInfo().apply {
            taskId = 12
            baseIntent = Intent(Intent.ACTION_MAIN).setComponent(mail)
        })
        // single also fails the test if more than one receiver handles the toggle action.
        val receiver = shadowOf(context).registeredReceivers.single { it.intentFilter.hasAction(RecentTaskLockContract.TOGGLE) }.broadcastReceiver
        fun toggle(vararg tasks: SelectedRecentTask): Pair<Int, BooleanArray?> {
            // A fresh PendingResult for each call gives onReceive a result to write and names uid
            // 10_050 and SystemUI as the sender.
            receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 1, true, false, false, null, 0, 0, 10_050, "com.android.systemui")
            val intent = Intent(RecentTaskLockContract.TOGGLE)
                .putParcelableArrayListExtra("tasks", ArrayList(tasks.map(RecentTaskLockContract::encode)))
            receiver.onReceive(context, intent)
            return receiver.resultCode to receiver.getResultExtras(false)?.getBooleanArray("locked")
        }
        val task = SelectedRecentTask(12, 0, mail)
        // The first toggle locks task 12 and the second unlocks it. Both answer with result code
        // 35204 and a one-entry locked array.
        assertEquals(35204 to listOf(true), toggle(task).let { it.first to it.second?.toList() })
        assertEquals(35204 to listOf(false), toggle(task).let { it.first to it.second?.toList() })
        // A toggle names exactly one task; two get no answer.
        assertEquals(0, toggle(task, SelectedRecentTask(13, 0, mail)).first)
    }

    @Test
    fun aDownOnAScaledRecentsCardHitsTheCardWhereItIsShown() {
        val module = startLauncher()
        val thumbnail = View(context)
        val card = TaskView(context, thumbnail)
        val layer = placedLauncher(card to Rect(100, 200, 400, 600))
        val controller = TaskViewTouchController(layer, card)
        layer.mControllers += controller
        // This is the same Rect object the controller fills, so it can be checked after the down
        // event.
        val hitRect = TaskViewTouchController::class.java.getDeclaredField("mTaskViewHitRect").apply { isAccessible = true }.get(controller) as Rect
        val intercept = TaskViewTouchController::class.java.getMethod("onControllerInterceptTouchEvent", MotionEvent::class.java)
        // Rebuilds the call nesting the framework would see. The layer's intercept calls the
        // controller's intercept, which measures the card into mTaskViewHitRect through
        // getDescendantRectRelativeToSelf. Each call goes through dispatch, so the module's hooks
        // apply at every level.
        module.playInside(BaseDragLayer::class.java.getMethod("onInterceptTouchEvent", MotionEvent::class.java)) {
            XposedModule.dispatch(intercept, controller, it.getArg(0))
        }
        module.playInside(intercept) {
            val measure = BaseDragLayer::class.java.getMethod("getDescendantRectRelativeToSelf", View::class.java, Rect::class.java, Boolean::class.javaPrimitiveType)
            XposedModule.dispatch(measure, layer, card, hitRect, false)
        }
        val shown = shown(thumbnail)
        // The down lands at the centre of where the thumbnail is shown on the display.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0)
        XposedModule.dispatch(BaseDragLayer::class.java.getMethod("onInterceptTouchEvent", MotionEvent::class.java), layer, down)

        // The shown card, in the coordinates of the event that the unscaled layer receives.
        val scale = LauncherTransformController.currentAnimationTransform()!!.scaleX
        val expected = Rect()
        RectF((shown.left - down.rawX) / scale + down.x, (shown.top - down.rawY) / scale + down.y,
            (shown.right - down.rawX) / scale + down.x, (shown.bottom - down.rawY) / scale + down.y).round(expected)
        assertEquals(expected, hitRect)
    }

    @Test
    fun theClosingMainAppSurfaceInACardAnimationTakesTheWorkspaceTransform() {
        val module = startLauncher()
        // With no views, placedLauncher only makes the workspace active and resumes home.
        placedLauncher()
        val task = ActivityManager.RunningTaskInfo().apply {
            displayId = 0
            configuration.windowConfiguration.setWindowingMode(1)
        }
        val leash = SurfaceControl.Builder().setName("main").build()
        val properties = SurfaceTransaction.SurfaceProperties(leash)
        val setMatrix = SurfaceTransaction.SurfaceProperties::class.java.getMethod("setMatrix", Matrix::class.java)
        val build = TaskViewSimulator::class.java.getMethod("onBuildTargetParams", SurfaceTransaction.SurfaceProperties::class.java,
            RemoteAnimationTargetCompat::class.java, TransformParams::class.java)
        val frame = Matrix().apply { setScale(0.5f, 0.5f) }
        // The body of onBuildTargetParams is played as one setMatrix call with a copy of frame,
        // the 0.5 scale a card animation would set.
        module.playInside(build) { XposedModule.dispatch(setMatrix, properties, Matrix(frame)) }
        var applied: Matrix? = null
        // The recorder sits inside the module's hookers, so it captures the matrix after the
        // module has changed it, then lets setMatrix run.
        module.playInside(setMatrix) { applied = Matrix(it.getArg<Matrix>(0)); it.proceed() }

        XposedModule.dispatch(build, TaskViewSimulator(), properties,
            RemoteAnimationTargetCompat(RemoteAnimationTargetCompat.MODE_CLOSING, 1, leash, task), TransformParams())
        val transform = LauncherTransformController.currentAnimationTransform()!!
        // The expected matrix is the frame followed by the workspace transform. Scale 0.5 then
        // scale s gives 0.5·s, and the transform's translation is added after.
        frame.postScale(transform.scaleX, transform.scaleY)
        frame.postTranslate(transform.translationX, transform.translationY)
        assertEquals(frame, applied)
    }

    @Test
    fun aSwipeHomeTargetLandsOnTheIconWhereTheScaledLauncherShowsIt() {
        startLauncher()
        val icon = View(context)
        placedLauncher(icon to Rect(120, 900, 264, 1044))
        // The launcher's obfuscated surface HOME factory lies in the unnamed package.
        val factory = Class.forName("hi7")
        // m() on a factory built around the icon returns the swipe-home target. It must equal the
        // icon's scaled rectangle on the display.
        val target = XposedModule.dispatch(factory.getDeclaredMethod("m"), factory.getConstructor(View::class.java).newInstance(icon)) as RectF
        assertEquals(shown(icon), target)
    }
}

/*
 * Tests the system_server hooks and the video control paths under Robolectric. Each test starts
 * NeXtepModule with the test class loader, builds framework objects with bare and fills their
 * fields with set. Framework methods that bare objects cannot run are hooked out, so only the
 * module's hooks decide each result. Workspace state comes from SystemServerWorkspaceBridge, with
 * the main looper idled so its broadcasts and observers fire. Plain classes such as
 * VideoWindowManager, VideoDisplay and VideoWindow expose the field and method names the video
 * code reads, and VideoWindowClient answers view debug commands from a real view tree.
 */
package io.github.caldalin.nextep.systemserver

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager
import io.github.caldalin.nextep.NeXtepModule
import io.github.caldalin.nextep.task.TaskRepository
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceLayoutProfile
import io.github.caldalin.nextep.workspace.WorkspaceNavigationInsets
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the module in system_server with the tests' class loader, as the host does. */
private fun startSystemServer(loader: ClassLoader) = NeXtepModule().also {
    // The param supplies only the class loader, which here also holds the framework classes the
    // hooks look up.
    it.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
        override fun getClassLoader() = loader
    })
}

/**
 * Walks from the object's class up through its superclasses and sets the first declared field with
 * that name, so inherited private fields are found. firstNotNullOf throws if no class in the chain
 * declares the field.
 */
private fun set(target: Any, name: String, value: Any?) {
    generateSequence<Class<*>>(target.javaClass) { it.superclass }.firstNotNullOf {
        runCatching { it.getDeclaredField(name) }.getOrNull()
    }.apply { isAccessible = true }.set(target, value)
}

@RunWith(RobolectricTestRunner::class)
class SystemServerJobsTest {
    private val loader = javaClass.classLoader!!

    @After
    fun unhook() = XposedModule.unhookAll()

    @org.junit.Before
    fun reset() = io.github.caldalin.nextep.resetBridgeObservation()

    private fun bare(name: String): Any = io.github.caldalin.nextep.bare(loader.loadClass(name))

    @Test
    fun shareLaunchIntoAWorkspaceTaskIsPlacedFullscreen() {
        val context = RuntimeEnvironment.getApplication()
        val module = startSystemServer(loader)
        // single fails the test if LaunchParamsController declares more than one calculate.
        val calculate = loader.loadClass("com.android.server.wm.LaunchParamsController").declaredMethods.single { it.name == "calculate" }
        // Stands for the framework's own calculation, which a bare controller cannot run.
        module.hook(calculate).intercept { null }
        // Publishes a layout, activates the workspace and starts observation, so the bridge holds
        // an active geometry before any launch.
        SystemServerWorkspaceBridge.publishLayout(context, WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets()))
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        SystemServerWorkspaceBridge.startGeometryObservation(context)
        val mail = ComponentName("com.example.mail", "com.example.mail.Main")
        // Begins a content share for task 7 of the mail component, user 0. The launches below all
        // target task 7.
        ContentShareLaunchPolicy.begin(TaskRepository.TaskSnapshot(7, 0, mail, 0, 1, false, null))

        // Each launch uses a bare ActivityRecord for the given package and user 0, launch params
        // preset to mode 5 with 300 by 300 bounds, and options targeting task 7. calculate is
        // dispatched with these, and the params are returned for inspection.
        fun launch(packageName: String): Any {
            val record = bare("com.android.server.wm.ActivityRecord")
            set(record, "packageName", packageName)
            set(record, "mUserId", 0)
            val params = loader.loadClass("com.android.server.wm.LaunchParamsController\$LaunchParams")
                .getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            set(params, "mWindowingMode", 5)
            (params.javaClass.getDeclaredField("mBounds").apply { isAccessible = true }.get(params) as Rect).set(0, 0, 300, 300)
            val options = ActivityOptions.makeBasic().apply { setLaunchTaskId(7) }
            XposedModule.dispatch(calculate, bare("com.android.server.wm.LaunchParamsController"), null, null, record, null, options, null, 0, params)
            return params
        }
        fun mode(params: Any) = params.javaClass.getDeclaredField("mWindowingMode").apply { isAccessible = true }.getInt(params)
        fun bounds(params: Any) = params.javaClass.getDeclaredField("mBounds").apply { isAccessible = true }.get(params) as Rect

        // A launch from the shared package is changed to mode 1 with empty bounds. Another package
        // keeps its preset mode and bounds.
        val shared = launch("com.example.mail")
        assertEquals(1, mode(shared))
        assertTrue(bounds(shared).isEmpty)
        val other = launch("com.example.other")
        assertEquals(5, mode(other))
        assertEquals(Rect(0, 0, 300, 300), bounds(other))
    }

    @Test
    fun portalDropTargetIsRefusedOnlyWhileTheWorkspaceIsActive() {
        val context = RuntimeEnvironment.getApplication()
        val module = startSystemServer(loader)
        // A bare service has no context, so mContext is set to the test application.
        val service = bare("com.android.server.wm.WindowManagerService").also { set(it, "mContext", context) }
        val systemReady = service.javaClass.getDeclaredMethod("systemReady")
        // Stands for the framework's own start, which a bare service cannot run.
        module.hook(systemReady).intercept { null }
        val windowState = loader.loadClass("com.android.server.wm.WindowState")
        // first picks the isValidDropTarget overload whose first parameter is a WindowState.
        val validate = loader.loadClass("com.android.server.wm.DragState").declaredMethods
            .first { it.name == "isValidDropTarget" && it.parameterTypes.firstOrNull() == windowState }
        // Stands for the framework's check, which accepts every window here.
        module.hook(validate).intercept { true }
        // Every test window belongs to the content portal package and has a bare DisplayContent;
        // only the titles differ.
        fun window(title: String) = bare(windowState.name).also {
            set(it, "mAttrs", WindowManager.LayoutParams().apply { packageName = "com.oplus.contentportal"; setTitle(title) })
            set(it, "mDisplayContent", bare("com.android.server.wm.DisplayContent"))
        }
        fun accepted(window: Any): Boolean {
            // Only the window argument is filled; every other parameter of this overload is null.
            val args = arrayOfNulls<Any>(validate.parameterCount).also { it[0] = window }
            return XposedModule.dispatch(validate, bare("com.android.server.wm.DragState"), *args) as Boolean
        }
        val portal = window("ContentPortalWindow")
        // systemReady is dispatched so the module's hook on it runs, and the idle that follows
        // delivers what that hook started before the first check.
        XposedModule.dispatch(systemReady, service)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(accepted(portal))
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        shadowOf(Looper.getMainLooper()).idle()
        // With the workspace active, the window titled ContentPortalWindow is refused. A window of
        // the same package with another title is still accepted.
        assertFalse(accepted(portal))
        assertTrue(accepted(window("OtherWindow")))
    }
}

/**
 * publishState sends to the SystemUI package, yet readState returns null for that broadcast,
 * because this app, not the system, sent it.
 */
@RunWith(RobolectricTestRunner::class)
class ControlAreaVideoContractTest {
    @Test
    fun stateFromAnotherSenderThanTheSystemIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        val state = io.github.caldalin.nextep.workspace.ControlAreaVideoState(available = true, packageName = "com.example.video")
        io.github.caldalin.nextep.workspace.ControlAreaVideoContract.publishState(context, state)
        val sent = shadowOf(context).broadcastIntents.single()
        assertEquals("com.android.systemui", sent.`package`)
        assertEquals(null, io.github.caldalin.nextep.workspace.ControlAreaVideoContract.readState(context, sent))
    }
}

/** Answers executeCommand as an app window's client does, with the view debug commands of its root. */
class VideoWindowClient(private val root: android.view.View) {
    /**
     * Calls the hidden ViewDebug.dispatchCommand on root by reflection, writing the reply to an
     * AutoCloseOutputStream wrapped around out.
     */
    fun executeCommand(command: String, parameters: String, out: android.os.ParcelFileDescriptor?) {
        android.view.ViewDebug::class.java.getDeclaredMethod(
            "dispatchCommand", android.view.View::class.java, String::class.java, String::class.java, java.io.OutputStream::class.java,
        ).apply { isAccessible = true }.invoke(null, root, command, parameters, android.os.ParcelFileDescriptor.AutoCloseOutputStream(out))
    }
}

@RunWith(RobolectricTestRunner::class)
class NativeVideoWindowTest {
    /**
     * Builds an activity whose root holds one 90 by 90 ImageButton per description. Each button
     * reports its description to onClick when clicked, and the returned client answers for that
     * root.
     */
    private fun window(vararg descriptions: String, onClick: (String) -> Unit): VideoWindowClient {
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val root = android.widget.LinearLayout(activity)
        descriptions.forEach { description ->
            root.addView(android.widget.ImageButton(activity).apply {
                contentDescription = description
                setOnClickListener { onClick(description) }
            }, 90, 90)
        }
        activity.setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        return VideoWindowClient(root)
    }

    /** Runs the request's worker while the window's main thread answers it. */
    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): Result<T> {
        // Polls every 5 ms for up to 5 seconds, idling the main looper each time so work posted to
        // the window's main thread runs. checkNotNull fails the test if no result arrived by the
        // deadline.
        var result: Result<T>? = null
        start { result = it }
        val deadline = System.currentTimeMillis() + 5_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return checkNotNull(result)
    }

    @Test
    fun aWindowWithoutTheControlIsNotInvoked() {
        val pressed = mutableListOf<String>()
        val client = window("Play", onClick = pressed::add)
        // With only a Play button present, the request fails with NotInvokedException and no
        // button is clicked.
        val result = await<Unit> { NativeVideoWindowClose.request({ true }, client::executeCommand, it) }
        assertTrue(result.exceptionOrNull() is NativeVideoWindowControls.NotInvokedException)
        assertTrue(pressed.isEmpty())
    }
}

/** The parts of system_server's window manager that the video controller reads, by their names. */
class VideoWindowManager(val mContext: android.content.Context, display: VideoDisplay) {
    /**
     * The names match the framework window manager's fields: the global lock, the root container
     * and the window placer.
     */
    val mGlobalLock = Any()
    val mRoot = Root(display)
    val mWindowPlacerLocked = Placer()

    class Root(private val display: VideoDisplay) {
        fun getDefaultDisplay() = display
    }

    class Placer {
        fun requestTraversal() = Unit
    }
}

class VideoDisplay {
    /**
     * Set after construction, because the manager and the display refer to each other.
     */
    lateinit var mWmService: VideoWindowManager
    val windows = mutableListOf<Any>()

    fun getDisplayId() = 0

    /**
     * Iterates over a copy of windows, so a callback that changes the list does not break the
     * walk. topToBottom is ignored.
     */
    fun forAllWindows(callback: java.util.function.Consumer<Any>, topToBottom: Boolean) = windows.toList().forEach(callback::accept)
}

/** An app's overlay video window with its surfaces, input handle and client. */
class VideoWindow(
    val mAttrs: WindowManager.LayoutParams,
    val mClient: VideoWindowClient,
    val mInputWindowHandle: Any,
    val mWinAnimator: Animator,
    private val surface: android.view.SurfaceControl,
    private val parent: android.view.SurfaceControl,
) {
    val mOwnerUid = 10_200
    val mLastSurfacePosition = android.graphics.Point()

    class Animator(val mSurfaceControl: android.view.SurfaceControl)

    fun isVisible() = true

    fun getSurfaceControl() = surface

    fun getFrame() = Rect(0, 0, 1280, 720)

    fun getParentSurfaceControl() = parent
}

@RunWith(RobolectricTestRunner::class)
class ControlAreaVideoJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val loader = javaClass.classLoader!!

    @After
    fun unhook() = XposedModule.unhookAll()

    private fun surface(name: String) = android.view.SurfaceControl.Builder().setName(name).build()

    /**
     * Builds an InputApplicationHandle, wraps it in an InputWindowHandle given a new Binder token,
     * and returns that inside the framework's InputWindowHandleWrapper, all through reflection.
     */
    private fun inputHandle(): Any {
        val application = loader.loadClass("android.view.InputApplicationHandle")
            .getConstructor(android.os.IBinder::class.java, String::class.java, Long::class.javaPrimitiveType)
            .newInstance(android.os.Binder(), "video", 5_000L)
        val handle = loader.loadClass("android.view.InputWindowHandle")
            .getConstructor(application.javaClass, Int::class.javaPrimitiveType).newInstance(application, 0)
        handle.javaClass.getField("token").set(handle, android.os.Binder())
        return loader.loadClass("com.android.server.wm.InputWindowHandleWrapper")
            .getDeclaredConstructor(handle.javaClass).apply { isAccessible = true }.newInstance(handle)
    }

    @Test
    fun aPipInputConsumerRaisedAboveTheFloatingVideoGetsItsOwnLayerBackOnce() {
        // The hooks install once per process; this test installs them into its own module.
        ControlAreaVideoInputHook::class.java.getDeclaredField("installAttempted").apply { isAccessible = true }.setBoolean(null, false)
        val module = startSystemServer(loader)
        val consumerType = loader.loadClass("com.android.server.wm.InputConsumerImpl")
        val show = consumerType.getDeclaredMethod("show", android.view.SurfaceControl.Transaction::class.java, Int::class.javaPrimitiveType)
        // Stands for the framework's own show, which a bare consumer cannot run.
        module.hook(show).intercept { null }
        val consumer = io.github.caldalin.nextep.bare(consumerType)
        // The consumer takes the bare InputWindowHandle, so it is taken back out of the wrapper's
        // mHandle.
        val handle = inputHandle().let { it.javaClass.getDeclaredField("mHandle").apply { isAccessible = true }.get(it) }
        mapOf("mName" to "pip_input_consumer", "mInputSurface" to surface("pip input"), "mWindowHandle" to handle).forEach { (name, value) ->
            set(consumer, name, value)
        }
        // Shows the consumer at layer 4, the layer expected back once the anchor is cleared;
        // show's own body is hooked out.
        android.view.SurfaceControl.Transaction().use { XposedModule.dispatch(show, consumer, it, 4) }

        // Records each z value written by setLayer or setRelativeLayer, so a dispatched apply
        // shows what the module's hook added to the transaction.
        class Layers : android.view.SurfaceControl.Transaction() {
            val written = mutableListOf<Int>()
            override fun setLayer(sc: android.view.SurfaceControl, z: Int) = super.setLayer(sc, z).also { written += z }
            override fun setRelativeLayer(sc: android.view.SurfaceControl, relativeTo: android.view.SurfaceControl, z: Int) =
                super.setRelativeLayer(sc, relativeTo, z).also { written += z }
        }
        val apply = android.view.SurfaceControl.Transaction::class.java.getDeclaredMethod("apply")
        // Each check dispatches apply on a new Layers transaction and returns the layers written
        // during that apply.
        fun applied() = Layers().also { XposedModule.dispatch(apply, it) }.written.toList()
        ControlAreaVideoInputHook.setFloatingPipInputAnchor(surface("floating video"), 9)
        // With the anchor set, an apply writes z 9. After the anchor is cleared, one apply writes
        // 4 and the next writes nothing, so the restore happens only once.
        assertEquals(listOf(9), applied())
        ControlAreaVideoInputHook.setFloatingPipInputAnchor(null)
        assertEquals(listOf(4), applied())
        assertEquals(emptyList<Int>(), applied())
    }

    @Test
    fun closeRequestForTheCapturedVideoPressesItsCloseControlAndTheVideoIsGone() {
        // This class has no Before step, so this test clears the bridge observation itself.
        io.github.caldalin.nextep.resetBridgeObservation()
        val module = startSystemServer(loader)
        val assign = loader.loadClass("com.android.server.wm.DisplayContent")
            .getDeclaredMethod("assignChildLayers", android.view.SurfaceControl.Transaction::class.java)
        // Stands for the framework's own layer assignment, which a plain display object cannot run.
        module.hook(assign).intercept { null }
        SystemServerWorkspaceBridge.publishLayout(context, WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets()))
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        // SystemUI is installed under uid 10_050, the creator uid given to the identity
        // PendingIntent below.
        shadowOf(context.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.android.systemui"; uid = 10_050 }
        })

        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val display = VideoDisplay()
        display.mWmService = VideoWindowManager(context, display)
        val root = android.widget.LinearLayout(activity)
        // The root has Play and Close buttons. Only Close has a click action, and it clears the
        // display's windows.
        listOf("Play", "Close").forEach { label ->
            root.addView(android.widget.ImageButton(activity).apply {
                contentDescription = label
                // The app's close control closes its video window.
                if (label == "Close") setOnClickListener { display.windows.clear() }
            }, 90, 90)
        }
        activity.setContentView(root)
        // An application-overlay window with its own surfaces and input handle, and a client that
        // answers for root.
        val window = VideoWindow(
            WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).apply { packageName = "com.phoenix.read" },
            VideoWindowClient(root), inputHandle(), VideoWindow.Animator(surface("input")), surface("video"), surface("parent"),
        )
        display.windows += window
        // A layer pass dispatches assignChildLayers on the display, whose framework body is hooked
        // out, then idles so posted work and state broadcasts run.
        fun layerPass() {
            android.view.SurfaceControl.Transaction().use { XposedModule.dispatch(assign, display, it) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Takes the latest state broadcast, so each check sees the newest published state.
        fun state() = shadowOf(context).broadcastIntents.last {
            it.action == io.github.caldalin.nextep.workspace.ControlAreaVideoContract.ACTION_STATE
        }
        layerPass()

        // Every request shares one session binder and an identity PendingIntent whose creator is
        // SystemUI's package and uid.
        val session = android.os.Binder()
        val identity = android.app.PendingIntent.getBroadcast(context, 1, Intent("identity"), android.app.PendingIntent.FLAG_IMMUTABLE)
        shadowOf(identity).setCreatorPackage("com.android.systemui")
        shadowOf(identity).setCreatorUid(10_050)
        val receiver = shadowOf(context).registeredReceivers
            .single { it.intentFilter.hasAction(io.github.caldalin.nextep.workspace.ControlAreaVideoContract.ACTION_HOST) }.broadcastReceiver
        fun send(action: String, extras: Intent.() -> Unit) = receiver.onReceive(context, Intent(action).apply {
            putExtras(android.os.Bundle().apply { putBinder("session", session) })
            putExtra("identity", identity)
            extras()
        })
        // The host request gives a host surface, active, 400 by 300. A capture command follows,
        // after which a layer pass publishes embedded as true along with a source id.
        send(io.github.caldalin.nextep.workspace.ControlAreaVideoContract.ACTION_HOST) {
            putExtra("surface", surface("host"))
            putExtra("active", true)
            putExtra("width", 400)
            putExtra("height", 300)
        }
        send(io.github.caldalin.nextep.workspace.ControlAreaVideoContract.ACTION_COMMAND) { putExtra("command", "capture") }
        layerPass()
        assertTrue(state().getBooleanExtra("embedded", false))
        val sourceId = state().getLongExtra("source_id", 0L)

        // Close names the captured source id. The test then polls for up to 5 seconds, idling the
        // main looper, until the Close click clears the windows.
        send(io.github.caldalin.nextep.workspace.ControlAreaVideoContract.ACTION_COMMAND) {
            putExtra("command", "close")
            putExtra("source_id", sourceId)
        }
        val deadline = System.currentTimeMillis() + 5_000
        while (display.windows.isNotEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(display.windows.isEmpty())
        // Advances the main looper by 500 ms so delayed work runs before the final pass, which
        // must publish neither available nor embedded.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        layerPass()
        assertFalse(state().getBooleanExtra("available", true))
        assertFalse(state().getBooleanExtra("embedded", true))
    }
}

/** The video app's process, under its own package name. */
class VideoApp(base: android.content.Context) : android.app.Application() {
    init { attachBaseContext(base) }
    /**
     * Reports the video app's package name, so the module treats this application as that app.
     */
    override fun getPackageName() = io.github.caldalin.nextep.workspace.BilibiliVideoResize.PACKAGE
}

@RunWith(RobolectricTestRunner::class)
class BilibiliResizeJobTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @Test
    fun theResizeRequestIsSentUnderTheActionThatTheVideoAppListensFor() {
        val context = RuntimeEnvironment.getApplication()
        val app = VideoApp(context)
        // Starts the module for the video app's package, then dispatches callApplicationOnCreate
        // with app so the module's hook runs for it.
        NeXtepModule().onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = app.packageName
            override fun getClassLoader() = javaClass.classLoader!!
        })
        val onCreate = android.app.Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", android.app.Application::class.java)
        XposedModule.dispatch(onCreate, android.app.Instrumentation(), app)
        // A resize link for this uid asks for 1080 by 608. After idling, exactly one broadcast
        // must have been sent, aimed at the app's package, under an action that a receiver
        // registered in this process matches.
        BilibiliResizeLink(context, android.os.Handler(Looper.getMainLooper()), android.os.Process.myUid(), android.os.Binder()).update(1080, 608, false)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(context).broadcastIntents.single()
        assertEquals(app.packageName, sent.`package`)
        assertTrue(shadowOf(context).registeredReceivers.any { it.intentFilter.matchAction(sent.action) })
    }
}

/*
 * Checks two build-level behaviours under Robolectric. The first is that
 * WorkspacePanelRotationHook changes framework windows when AsyncRotationController.accept is
 * dispatched through XposedModule. The second is that the app's string resources format. Framework
 * objects come from bare, so no system_server constructor runs, and the After step removes every
 * hook so each test starts unhooked.
 */
package io.github.caldalin.nextep

import android.view.WindowManager
import org.robolectric.RuntimeEnvironment
import io.github.caldalin.nextep.systemserver.WorkspacePanelRotationHook
import io.github.libxposed.api.XposedModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @Test
    fun panelRotationHookRunsThroughTheStandIn() {
        WorkspacePanelRotationHook.install(object : XposedModule() {}, javaClass.classLoader!!)
        val windowState = Class.forName("com.android.server.wm.WindowState")
        val controllerClass = Class.forName("com.android.server.wm.AsyncRotationController")
        val accept = controllerClass.getDeclaredMethod("accept", windowState)
        val seamless = windowState.getDeclaredField("mForceSeamlesslyRotate").apply { isAccessible = true }
        // Only mAttrs is set on each bare window. The two windows share a title and differ only in
        // package, so their different results show the hook checks the package and not the title
        // alone.
        fun window(pkg: String, title: String) = bare(windowState).also {
            windowState.getDeclaredField("mAttrs").apply { isAccessible = true }
                .set(it, WindowManager.LayoutParams().apply { packageName = pkg; setTitle(title) })
        }
        val controller = bare(controllerClass)
        val panel = window("com.android.systemui", "NeXtepTopBar")
        val other = window("com.example", "NeXtepTopBar")
        XposedModule.dispatch(accept, controller, panel)
        XposedModule.dispatch(accept, controller, other)
        assertEquals(true, seamless.getBoolean(panel))
        assertEquals(false, seamless.getBoolean(other))
    }

    @Test
    fun stringsResolve() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Open Mail", context.getString(R.string.control_task_open, "Mail"))
    }
}

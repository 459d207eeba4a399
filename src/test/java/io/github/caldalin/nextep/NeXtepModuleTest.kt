/*
 * Tests the module entry and the framework compatibility readers. The first test starts
 * NeXtepModule as the host would, first for an unrelated package and then for system_server, and
 * asks XposedModule's hook registry which methods got hooked. The second builds a RunningTaskInfo
 * and reads it back through TaskInfoCompat, then resolves framework constants by name through
 * ActivityTaskManagerCompat.
 */
package io.github.caldalin.nextep

import android.app.ActivityManager
import android.app.Instrumentation
import android.app.WindowConfiguration
import android.graphics.Rect
import io.github.caldalin.nextep.framework.ActivityTaskManagerCompat
import io.github.caldalin.nextep.framework.TaskInfoCompat
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeXtepModuleTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @Test
    fun entryInstallsOnlyTheHooksOfEachProcess() {
        val loader = javaClass.classLoader!!
        val module = NeXtepModule()
        module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = "com.example.other"
            override fun getClassLoader() = loader
        })
        // An unrelated package gets no hooks at all, so the registry is still empty before
        // system_server starts.
        assertTrue(XposedModule.hookedMethods().isEmpty())
        module.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
            override fun getClassLoader() = loader
        })
        val accept = loader.loadClass("com.android.server.wm.AsyncRotationController")
            .getDeclaredMethod("accept", loader.loadClass("com.android.server.wm.WindowState"))
        assertTrue(XposedModule.isHooked(accept))
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", android.app.Application::class.java)
        // System_server startup must leave the app-side callApplicationOnCreate method unhooked.
        assertFalse(XposedModule.isHooked(onCreate))
    }

    @Test
    fun compatReadsTaskStateAndFrameworkConstants() {
        val task = ActivityManager.RunningTaskInfo().apply {
            displayId = 0
            configuration.windowConfiguration.setWindowingMode(WindowConfiguration.WINDOWING_MODE_FULLSCREEN)
            configuration.windowConfiguration.setBounds(Rect(0, 0, 1080, 2400))
        }
        val state = TaskInfoCompat.readWindowState(task)!!
        // The expected state is display 0, windowing mode 1 (fullscreen, as the
        // resolveWindowingMode check below confirms), not vendor-windowed, with the bounds set
        // above.
        assertEquals(TaskInfoCompat.WindowState(0, 1, false, Rect(0, 0, 1080, 2400)), state)
        task.configuration.windowConfiguration.setWindowingMode(120)
        // Only the mode changes, to 120, and readWindowState then flags the task as
        // vendorWindowed.
        assertTrue(TaskInfoCompat.readWindowState(task)!!.vendorWindowed)
        assertEquals(1, ActivityTaskManagerCompat.resolveWindowingMode("WINDOWING_MODE_FULLSCREEN"))
        assertNull(ActivityTaskManagerCompat.resolveWindowingMode("WINDOWING_MODE_ABSENT"))
    }
}

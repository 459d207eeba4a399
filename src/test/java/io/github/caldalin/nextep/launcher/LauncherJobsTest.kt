package io.github.caldalin.nextep.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.github.caldalin.nextep.NeXtepModule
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

class HomeActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @org.junit.Before
    fun reset() = io.github.caldalin.nextep.resetBridgeObservation()

    @Test
    fun homeResumePlacesTheLauncherInTheContentArea() {
        val context = RuntimeEnvironment.getApplication()
        val home = ComponentName(context, HomeActivity::class.java)
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(home)
            addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        NeXtepModule().onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override fun getPackageName() = "com.android.launcher"
            override fun getClassLoader() = javaClass.classLoader!!
        })
        val profile = WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets())
        SystemServerWorkspaceBridge.publishLayout(context, profile)
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val resume = Activity::class.java.getDeclaredMethod("performResume", Boolean::class.javaPrimitiveType, String::class.java)
        XposedModule.dispatch(resume, activity, false, "test")
        val root = activity.window.decorView
        val geometry = profile.geometry
        assertEquals(geometry.contentScale, root.scaleX)
        assertEquals(geometry.topHeight.toFloat(), root.translationY)
        assertEquals(true, LauncherTransformController.canUseWorkspaceAnimations(root))

        SystemServerWorkspaceBridge.setWorkspaceActive(context, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1f, root.scaleX)
        assertEquals(null, LauncherTransformController.currentAnimationTransform())
    }
}

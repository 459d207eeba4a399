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
import android.os.Looper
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

class HomeActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {
    @After
    fun unhook() = XposedModule.unhookAll()

    @org.junit.Before
    fun reset() = io.github.caldalin.nextep.resetBridgeObservation()

    private val context = RuntimeEnvironment.getApplication()

    /** Makes HomeActivity the home screen and starts the module in the launcher. */
    private fun startLauncher() {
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
        assertEquals(geometry.contentScale, root.scaleX)
        assertEquals(geometry.topHeight.toFloat(), root.translationY)
        assertEquals(true, LauncherTransformController.canUseWorkspaceAnimations(root))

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
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.systemui"; uid = 10_050 }
        })
        val mail = ComponentName("com.example.mail", "com.example.mail.Main")
        RecentTasksShadow.recents = listOf(ActivityManager.RecentTaskInfo().apply {
            taskId = 12
            baseIntent = Intent(Intent.ACTION_MAIN).setComponent(mail)
        })
        val receiver = shadowOf(context).registeredReceivers.single { it.intentFilter.hasAction(RecentTaskLockContract.TOGGLE) }.broadcastReceiver
        fun toggle(vararg tasks: SelectedRecentTask): Pair<Int, BooleanArray?> {
            receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 1, true, false, false, null, 0, 0, 10_050, "com.android.systemui")
            val intent = Intent(RecentTaskLockContract.TOGGLE)
                .putParcelableArrayListExtra("tasks", ArrayList(tasks.map(RecentTaskLockContract::encode)))
            receiver.onReceive(context, intent)
            return receiver.resultCode to receiver.getResultExtras(false)?.getBooleanArray("locked")
        }
        val task = SelectedRecentTask(12, 0, mail)
        assertEquals(35204 to listOf(true), toggle(task).let { it.first to it.second?.toList() })
        assertEquals(35204 to listOf(false), toggle(task).let { it.first to it.second?.toList() })
        // A toggle names exactly one task; two get no answer.
        assertEquals(0, toggle(task, SelectedRecentTask(13, 0, mail)).first)
    }
}

package io.github.caldalin.nextep

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityTaskManager
import android.content.pm.ParceledListSlice
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Each Robolectric test has a new application and content resolver, while the bridge observes once
 * per process; this drops the observation that an earlier test started.
 */
fun resetBridgeObservation() {
    SystemServerWorkspaceBridge::class.java.getDeclaredField("observer").apply { isAccessible = true }.set(null, null)
    SystemServerWorkspaceBridge::class.java.getDeclaredField("observed").apply { isAccessible = true }.set(null, null)
}

/** A framework object without its system_server constructor. */
fun bare(type: Class<*>): Any {
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type)
}

/** Plays the activity task manager's recents, which Robolectric leaves empty, and records opened ones. */
@Implements(ActivityTaskManager::class, isInAndroidSdk = false)
class RecentTasksShadow {
    companion object {
        var recents = emptyList<ActivityManager.RecentTaskInfo>()
        val startedFromRecents = mutableListOf<Int>()

        @JvmStatic
        @Implementation
        fun getService(): IActivityTaskManager = Proxy.newProxyInstance(
            IActivityTaskManager::class.java.classLoader, arrayOf(IActivityTaskManager::class.java),
        ) { _, method, args ->
            if (method.name == "getRecentTasks") ParceledListSlice(recents)
            else if (method.name == "startActivityFromRecents") startedFromRecents.add(args[0] as Int).let { 0 }
            else method.invoke(org.robolectric.util.ReflectionHelpers.createDeepProxy(IActivityTaskManager::class.java), *(args ?: emptyArray()))
        } as IActivityTaskManager
    }
}

package io.github.caldalin.nextep

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The host's part, run by `mvn -B test -Dtest=HostExample`: reads java_init.list, creates the entry,
 * starts it in system_server and in each scoped package, and prints the hooks each one installed.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun main() {
        ShadowLog.stream = System.out
        val loader = javaClass.classLoader!!
        val entry = loader.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader()
            .readLines().first { it.isNotBlank() }.trim()
        val module = loader.loadClass(entry).getDeclaredConstructor().newInstance() as XposedModule
        val scope = loader.getResourceAsStream("META-INF/xposed/scope.list")!!.bufferedReader().readLines()
        for (process in scope.filter { it.isNotBlank() }) {
            // Each process starts with an unhooked framework, as on a device.
            XposedModule.unhookAll()
            if (process == "system") {
                module.onSystemServerStarting(object : XposedModuleInterface.SystemServerStartingParam {
                    override fun getClassLoader() = loader
                })
            } else {
                module.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
                    override fun getPackageName() = process
                    override fun getClassLoader() = loader
                })
            }
            val added = XposedModule.hookedMethods()
            println("$process: ${added.size} hook(s)")
            added.forEach { println("  ${it.declaringClass.name}.${it.name}") }
        }
        XposedModule.unhookAll()
    }
}

package io.github.caldalin.nextep

import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge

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

/*
 * Watches the system's recent-task state through hidden framework services reached by reflection
 * and reports task and snapshot changes on the main thread. start registers a task stack listener
 * and, when the task snapshot manager is present, a snapshot listener; each listener is a raw
 * Binder fronted by a dynamic proxy, and incoming transactions are decoded by name from the
 * interface's Stub constants. Posted callbacks run only while the observer is active and still in
 * the epoch that registered them, and stop unregisters everything in reverse order.
 */
package io.github.caldalin.nextep.systemui

import android.hardware.HardwareBuffer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import io.github.caldalin.nextep.logging.NeXtepLog
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class RecentTasksObserver(
    private val onTasksChanged: () -> Unit,
    private val onSnapshotChanged: (taskId: Int, invalidated: Boolean) -> Unit,
) {
    private data class Registration(val service: Any, val unregister: Method, val listener: Any)
    private class ListenerEndpoint(
        type: Class<*>,
        private val changed: (method: String, taskId: Int) -> Unit,
    ) : Binder() {
        private val descriptor = type.name
        /**
         * Maps each transaction code to its method name by reading the Stub class's static
         * TRANSACTION_ int fields, so codes are resolved against the framework on the device
         * rather than fixed numbers.
         */
        private val transactions = Class.forName("$descriptor\$Stub").declaredFields
            .filter { it.name.startsWith("TRANSACTION_") && it.type == Int::class.javaPrimitiveType }
            .associate { it.apply { isAccessible = true }.getInt(null) to it.name.removePrefix("TRANSACTION_") }
        private var snapshotFailureLogged = false
        /**
         * Proxy handed to the register method: asBinder returns this endpoint, so the system calls
         * onTransact directly; other interface methods return null.
         */
        val listener: Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> this
                "equals" -> proxy === args?.firstOrNull()
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "NeXtepRecentTasksListener($descriptor)"
                else -> null
            }
        }

        /**
         * Lets queryLocalInterface on this Binder return the proxy for the descriptor.
         */
        init { attachInterface(listener as IInterface, descriptor) }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == IBinder.INTERFACE_TRANSACTION) { reply?.writeString(descriptor); return true }
            // Codes not among the Stub constants fall through to Binder's default handling.
            val method = transactions[code] ?: return super.onTransact(code, data, reply, flags)
            data.enforceInterface(descriptor)
            // Both snapshot calls start with the task id; every other call reports -1.
            val taskId = if (
                method == "onTaskSnapshotChanged" || method == "onTaskSnapshotInvalidated"
            ) data.readInt() else -1
            // Release the hardware buffer carried by each snapshot notification so it isn't leaked.
            if (method == "onTaskSnapshotChanged") {
                // Logged once per endpoint; the callback below still fires after a failure.
                runCatching { releaseSnapshot(data) }.onFailure {
                    if (!snapshotFailureLogged) {
                        snapshotFailureLogged = true
                        NeXtepLog.warn(
                            "recent_tasks",
                            "Unable to release snapshot notification buffer",
                            it,
                        )
                    }
                }
            }
            // Other transactions are acknowledged without a callback.
            when (method) {
                "onTaskMovedToBack", "onTaskMovedToFront", "onTaskCreated", "onTaskRemoved",
                "onTaskStackChanged", "onTaskSnapshotInvalidated", "onTaskDisplayChanged",
                "onRecentTaskListUpdated", "onTaskFocusChanged", "onTaskSnapshotChanged" -> changed(method, taskId)
            }
            // One-way calls carry no reply, so the no-exception header is written only for two-way
            // ones.
            if (reply != null && flags and IBinder.FLAG_ONEWAY == 0) reply.writeNoException()
            return true
        }

        /**
         * Reads the TaskSnapshot that follows the task id and closes its buffer, preferring
         * closeBuffer and falling back to closing the HardwareBuffer when that method is absent; a
         * null snapshot is skipped.
         */
        private fun releaseSnapshot(data: Parcel) {
            val type = Class.forName("android.window.TaskSnapshot")
            val creator = type.getField("CREATOR").get(null)
                as Parcelable.Creator<Any>
            val snapshot = data.readTypedObject(creator) ?: return
            val close = runCatching { type.getMethod("closeBuffer") }.getOrNull()
            if (close != null) {
                close.invoke(snapshot)
                return
            }
            (type.getMethod("getHardwareBuffer").invoke(snapshot) as? HardwareBuffer)?.close()
        }
    }

    private val ui = Handler(Looper.getMainLooper())
    private val registrations = mutableListOf<Registration>()
    private var failureLogged = false
    @Volatile private var active = false
    /**
     * Bumped by each start that proceeds and by every stop; posts already queued before stop still
     * run, so they compare against this and are discarded once it changes.
     */
    @Volatile private var epoch = 0
    /**
     * True only while the snapshot manager subscription is in place; it makes the stack listener
     * drop its own snapshot events.
     */
    private var modernSnapshots = false

    fun start() {
        if (active) return
        // active stays set even when subscription fails, so a later start returns early until stop
        // is called.
        active = true
        val registrationEpoch = ++epoch
        var failure: Throwable? = null
        try {
            val service = Class.forName("android.app.ActivityTaskManager")
                .getDeclaredMethod("getService").invoke(null)
            // The snapshot subscription is tried first and any failure there only leaves
            // modernSnapshots false; a failure of the stack subscription is logged once per
            // observer.
            modernSnapshots = runCatching {
                val manager = service.javaClass.getMethod("getTaskSnapshotManager")
                    .apply { isAccessible = true }.invoke(service)
                subscribe(
                    manager!!,
                    "android.window.ITaskSnapshotListener",
                    "TaskSnapshot",
                    registrationEpoch,
                    snapshotsOnly = true,
                )
                true
            }.getOrDefault(false)
            subscribe(
                service!!,
                "android.app.ITaskStackListener",
                "TaskStack",
                registrationEpoch,
                snapshotsOnly = false,
            )
        } catch (error: Throwable) {
            failure = error
        }
        if (failure != null && !failureLogged) {
            failureLogged = true
            NeXtepLog.warn(
                "recent_tasks",
                "Some system task subscriptions are unavailable",
                failure,
            )
        }
    }

    fun stop() {
        active = false
        epoch++
        for (registration in registrations.asReversed()) {
            runCatching {
                registration.unregister.invoke(registration.service, registration.listener)
            }.onFailure {
                NeXtepLog.warn("recent_tasks", "Unable to unregister system task listener", it)
            }
        }
        registrations.clear()
        modernSnapshots = false
    }

    private fun subscribe(
        service: Any,
        interfaceName: String,
        kind: String,
        registrationEpoch: Int,
        snapshotsOnly: Boolean,
    ) {
        val type = Class.forName(interfaceName)
        val endpoint = ListenerEndpoint(type) { method, taskId ->
            ui.post {
                if (!active || registrationEpoch != epoch) return@post
                if (method == "onTaskSnapshotChanged" || method == "onTaskSnapshotInvalidated") {
                    // With the snapshot listener registered, the stack listener's snapshot events are duplicates.
                    if (!snapshotsOnly && modernSnapshots) return@post
                    onSnapshotChanged(taskId, method == "onTaskSnapshotInvalidated")
                } else {
                    onTasksChanged()
                }
            }
        }
        // The kind builds the method names, e.g. TaskSnapshot gives registerTaskSnapshotListener
        // and unregisterTaskSnapshotListener.
        val register = service.javaClass.getMethod("register${kind}Listener", type)
            .apply { isAccessible = true }
        val unregister = service.javaClass.getMethod("unregister${kind}Listener", type)
            .apply { isAccessible = true }
        register.invoke(service, endpoint.listener)
        // Recorded only after register succeeds, so stop never unregisters a listener that was
        // never added.
        registrations += Registration(service, unregister, endpoint.listener)
    }
}

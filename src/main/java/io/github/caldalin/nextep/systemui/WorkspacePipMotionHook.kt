/*
 * Hooks the Shell PiP surface-transaction helpers from the pip or pip2 package, whichever load.
 * After each original call, the hook checks the leash it handled. If that leash is the same
 * surface as the current FloatingPipLayer's surface, the hook adds a setRelativeLayer to the same
 * transaction. This keeps the leash stacked relative to the layer's anchor while the workspace is
 * active. Reflective methods are resolved once during install and shared by both hookers.
 */
package io.github.caldalin.nextep.systemui

import android.view.SurfaceControl
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.FloatingPipLayer
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

internal object WorkspacePipMotionHook {
    /**
     * While null, the hooks only run the original method.
     */
    @Volatile var layer: FloatingPipLayer? = null
    /**
     * Ensures only the first ordering failure is logged.
     */
    private val reportedFailure = AtomicBoolean()

    fun install(module: XposedModule, loader: ClassLoader) {
        val classes = listOf(
            "com.android.wm.shell.pip.PipSurfaceTransactionHelper",
            "com.android.wm.shell.pip2.PipSurfaceTransactionHelper",
        ).mapNotNull {
            // Missing classes are skipped, so either or both helper variants may be hooked.
            try {
                loader.loadClass(it)
            } catch (e: ClassNotFoundException) {
                null
            }
        }

        // Only the two known helper signatures are hooked; without any, installation fails.
        val targets = classes.flatMap { type ->
            type.declaredMethods.filter { method ->
                val parameters = method.parameterTypes
                // The two methods take the leash and transaction in opposite order. Only the first
                // two parameter types are checked.
                when (method.name) {
                    "setPipTransformations" ->
                        parameters.getOrNull(0) == SurfaceControl::class.java &&
                            parameters.getOrNull(1) == SurfaceControl.Transaction::class.java
                    "round" ->
                        parameters.getOrNull(0) == SurfaceControl.Transaction::class.java &&
                            parameters.getOrNull(1) == SurfaceControl::class.java
                    else -> false
                }
            }
        }
        // error throws IllegalStateException, so installation stops before any hook is registered.
        if (targets.isEmpty()) error("No compatible PiP frame helper")

        // getMethod throws if these members are absent, which also aborts installation before
        // hooking.
        val sameBackend = SurfaceControl::class.java.getMethod("isSameSurface", SurfaceControl::class.java)
        val relativeLayer = SurfaceControl.Transaction::class.java.getMethod(
            "setRelativeLayer",
            SurfaceControl::class.java,
            SurfaceControl::class.java,
            Int::class.javaPrimitiveType,
        )

        val roundHook = object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                // Proceeding first lets the helper write its transforms before the layer order is
                // added to the same transaction.
                val result = chain.proceed()
                orderLeash(chain.args[0] as? SurfaceControl.Transaction, chain.args[1], sameBackend, relativeLayer)
                return result
            }
        }
        val transformHook = object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val result = chain.proceed()
                orderLeash(chain.args[1] as? SurfaceControl.Transaction, chain.args[0], sameBackend, relativeLayer)
                return result
            }
        }
        targets.forEach {
            // Needed because the matched helper methods may not be public.
            it.isAccessible = true
            // The hooker is chosen by name, because each one reads its arguments in that method's
            // order.
            module.hook(it).intercept(if (it.name == "round") roundHook else transformHook)
        }
        NeXtepLog.info("workspace_pip_motion", "Installed floating PiP frame layer hook")
    }

    private fun orderLeash(
        transaction: SurfaceControl.Transaction?,
        leashCandidate: Any?,
        sameBackend: Method,
        relativeLayer: Method,
    ) {
        val owned = layer ?: return
        if (!SystemUiRuntime.isWorkspaceActive()) return
        // Cheap state checks run first, and a non-SurfaceControl argument or null transaction
        // skips ordering.
        val leash = leashCandidate as? SurfaceControl ?: return
        val transaction = transaction ?: return
        runCatching {
            // All three surfaces must be valid. invoke returns a boxed value, so the check
            // compares it with true.
            if (owned.anchor.isValid && owned.surface.isValid && leash.isValid &&
                sameBackend.invoke(leash, owned.surface) == true
            ) {
                // Orders the leash relative to owned.anchor at owned.offset, in the same
                // transaction as the helper's transform.
                relativeLayer.invoke(transaction, leash, owned.anchor, owned.offset)
            }
        }.onFailure {
            // compareAndSet lets exactly one failing call log, even across threads.
            if (reportedFailure.compareAndSet(false, true)) {
                NeXtepLog.warn("workspace_pip_motion", "Unable to order floating PiP frame", it)
            }
        }
    }
}

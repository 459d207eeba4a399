/*
 * Makes displays whose name starts with "NeXtep-slot-" report the decor insets and insets state
 * that the default display's policy computes for the same rotation and size. Two Xposed hooks
 * detect slot displays through their display content: one on DisplayPolicy.getDecorInsetsInfo and
 * one on WindowState.getInsetsState. Both hooks share one synchronized cache, which runs the
 * default display's policy and a simulated layout. Entries are keyed by rotation and size and
 * reused for one second. On any failure a hook falls back to the original method, and only the
 * first failure is logged.
 */
package io.github.caldalin.nextep.systemserver

import android.os.SystemClock
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import java.util.concurrent.atomic.AtomicBoolean

internal object WorkspaceSlotNativeLayoutHook {
    /**
     * Keyed by "rotation:width:height"; only touched inside the synchronized reference method.
     */
    private val references = mutableMapOf<String, Reference>()
    /**
     * Flipped by the first failure so later failures fall back without logging.
     */
    private val warned = AtomicBoolean(false)

    fun install(module: XposedModule, loader: ClassLoader) {
        val decor = loader.loadClass("com.android.server.wm.DisplayPolicy").getDeclaredMethod(
            "getDecorInsetsInfo",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        // Each cache miss builds a fresh DisplayFrames from this no-arg constructor, which
        // updateDisplayFrames then fills.
        val frames = loader.loadClass("com.android.server.wm.DisplayFrames").getDeclaredConstructor()
            .apply { isAccessible = true }

        module.hook(decor).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val policy = chain.thisObject ?: return chain.proceed()
                val display = field(policy, "mDisplayContent") ?: return chain.proceed()
                // Non-slot displays, and policies or windows without display content, keep the
                // original result.
                if (!isSlot(display)) return chain.proceed()
                return try {
                    // The hooked method's arguments are rotation, width and height, in that order.
                    reference(
                        display = display,
                        rotation = chain.args[0] as Int,
                        width = chain.args[1] as Int,
                        height = chain.args[2] as Int,
                        newFrames = frames::newInstance,
                    ).info
                } catch (error: Throwable) {
                    failure("DisplayPolicy.getDecorInsetsInfo", error)
                    chain.proceed()
                }
            }
        })

        val insets = loader.loadClass("com.android.server.wm.WindowState").getDeclaredMethod(
            "getInsetsState",
            Boolean::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        module.hook(insets).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val window = chain.thisObject ?: return chain.proceed()
                val display = field(window, "mDisplayContent") ?: return chain.proceed()
                if (!isSlot(display)) return chain.proceed()
                return try {
                    // Rotation comes from the slot display, size from the window's requested
                    // dimensions; rotation 1 at 1080x2400 gives key "1:1080:2400".
                    reference(
                        display = display,
                        rotation = call(display, "getRotation") as Int,
                        width = field(window, "mRequestedWidth") as Int,
                        height = field(window, "mRequestedHeight") as Int,
                        newFrames = frames::newInstance,
                    ).state
                } catch (error: Throwable) {
                    failure("WindowState.getInsetsState", error)
                    chain.proceed()
                }
            }
        })
        NeXtepLog.info("slot_native_layout", "Installed native display layout matching for NeXtep slots")
    }

    /**
     * Walks from the slot display to the default display's policy and returns a cached or freshly
     * simulated layout for that size. Any broken link throws, which the calling hook catches.
     */
    @Synchronized
    private fun reference(
        display: Any,
        rotation: Int,
        width: Int,
        height: Int,
        newFrames: () -> Any,
    ): Reference {
        val root = checkNotNull(field(checkNotNull(field(display, "mWmService")), "mRoot"))
        val defaultDisplay = checkNotNull(call(root, "getDefaultDisplay"))
        val policy = checkNotNull(call(defaultDisplay, "getDisplayPolicy"))
        val key = "$rotation:$width:$height"
        val now = SystemClock.uptimeMillis()
        // Reuse a layout simulated by the same policy within the last second.
        references[key]?.takeIf { it.policy === policy && now - it.timestamp < 1_000L }?.let {
            return it
        }
        // Called on the default display's policy, so the hook above passes through unless that
        // display's name also has the slot prefix.
        val info = checkNotNull(call(policy, "getDecorInsetsInfo", rotation, width, height))
        val frames = newFrames()
        // Frames are sized for the requested rotation first, and the default policy then lays them
        // out; mInsetsState is read only after both steps.
        call(defaultDisplay, "updateDisplayFrames", frames, rotation, width, height)
        call(policy, "simulateLayoutDisplay", frames)
        val state = checkNotNull(field(frames, "mInsetsState"))
        // When a ninth distinct key arrives, the whole cache is emptied rather than evicting one
        // entry.
        if (references.size >= 8) references.clear()
        return Reference(now, policy, info, state).also { references[key] = it }
    }

    /**
     * Null display info or a non-string name counts as not a slot.
     */
    private fun isSlot(display: Any): Boolean =
        (call(display, "getDisplayInfo")?.let { field(it, "name") } as? String)?.startsWith("NeXtep-slot-") == true

    private fun failure(operation: String, error: Throwable) {
        if (warned.compareAndSet(false, true)) NeXtepLog.warn("slot_native_layout", "$operation failed open", error)
    }

    /**
     * Searches the class first, then its superclasses, so a subclass field shadows a same-named
     * parent field; returns null if none matches.
     */
    private fun field(target: Any, name: String): Any? = generateSequence(target.javaClass) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .firstOrNull { it.name == name }
        ?.apply { isAccessible = true }
        ?.get(target)

    /**
     * Matches by name and argument count only, taking the first such method found; throws if none
     * exists.
     */
    private fun call(target: Any, name: String, vararg args: Any?): Any? = (generateSequence(target.javaClass) { it.superclass }
        .flatMap { it.declaredMethods.asSequence() }
        .firstOrNull { it.name == name && it.parameterCount == args.size }
        ?: error("Missing ${target.javaClass.simpleName}#$name/${args.size}"))
        .apply { isAccessible = true }
        .invoke(target, *args)

    /**
     * Holding the policy lets the cache ignore entries made by a different default-display policy
     * instance.
     */
    private data class Reference(
        val timestamp: Long,
        val policy: Any,
        val info: Any,
        val state: Any,
    )
}

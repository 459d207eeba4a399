/*
 * Reroutes window input in the system server so that input windows claimed by
 * ControlAreaVideoController, and the PiP input consumer, can be made untouchable or cropped to a
 * surface while their original input handles are kept for restoring. install resolves reflective
 * access to hidden window-manager and input classes once, then hooks
 * InputMonitor.setInputWindowInfoIfNeeded, the PiP consumer's show overloads and every non-native
 * Transaction.apply overload. The first two hooks replace the handle that was just written into a
 * transaction with a borrowed copy, or write back the original for surfaces already tracked. The
 * apply hook replays every tracked entry and the PiP consumer layer order right before the
 * transaction commits. savedInputs and the PiP ordering fields are shared under savedInputLock,
 * and any failure clears ready so native input takes over again.
 */
package io.github.caldalin.nextep.systemserver

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Region
import android.util.Size
import android.view.SurfaceControl
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal object ControlAreaVideoInputHook {
    private const val LOG_FEATURE = "control_area_video_input"
    private const val PIP_INPUT_CONSUMER = "pip_input_consumer"

    /**
     * Read by hook callbacks on any thread. It becomes true only after every hook is installed and
     * access is set. failOpen sets it back to false, which keeps the hooks installed but makes
     * them restore originals instead of suppressing.
     */
    @Volatile
    private var ready = false
    private var installAttempted = false
    val isReady: Boolean
        get() = ready

    /**
     * Stays null until install succeeds. Every hook checks it first and falls through to the
     * native behaviour while it is null.
     */
    @Volatile
    private var access: InputAccess? = null
    /**
     * May resolve to null. In that case appendPipConsumerOrderLocked skips anchored placements and
     * only applies absolute layers.
     */
    private val setRelativeLayer by lazy {
        findMethod(
            SurfaceControl.Transaction::class.java,
            "setRelativeLayer",
            SurfaceControl::class.java,
            SurfaceControl::class.java,
            Int::class.javaPrimitiveType!!,
        )
    }

    /**
     * Maps each input surface whose handle has been swapped to the original handle that must be
     * written back. Keys compare by identity, but one native surface can arrive as different Java
     * objects, so trackInputLocked also drops entries that sameSurface matches before it inserts.
     */
    private val savedInputs = IdentityHashMap<SurfaceControl, TrackedInput>()
    private val savedInputLock = Any()
    /**
     * Last placement the system requested for the PiP consumer surface in show. It is used to put
     * the surface back after it was raised to the floating anchor.
     */
    private var nativePipConsumerOrder: PipConsumerOrder? = null
    @Volatile
    private var floatingPipOrder: LayerOrder? = null
    /**
     * True when the last order append placed the consumer at the floating order. It lets the next
     * append with no floating order restore the native placement once and then stop touching the
     * layer.
     */
    private var pipConsumerWasRaised = false
    /**
     * Set on the current thread while the apply hook is replaying inputs. A nested call to any
     * hooked apply overload on the same thread then proceeds natively instead of replaying and
     * locking again.
     */
    internal val composingApply = ThreadLocal.withInitial { false }
    /**
     * Lookup caches keyed by class name plus member name, with parameter type names added for
     * methods. Failed lookups are not cached, so a missing member repeats the superclass walk on
     * every call.
     */
    private val fields = ConcurrentHashMap<String, Field>()
    private val methods = ConcurrentHashMap<String, Method>()
    /**
     * Latched on the first report, so only one warning is logged for the lifetime of the process,
     * whatever fails later.
     */
    private val reportedFailure = AtomicBoolean(false)

    /**
     * Any missing class, field or method throws inside runCatching, which leaves ready false and
     * native input untouched.
     */
    @Synchronized
    fun install(module: XposedModule, loader: ClassLoader): Boolean {
        if (installAttempted) return ready
        installAttempted = true
        return runCatching {
            val inputMonitorClass = loader.loadClass("com.android.server.wm.InputMonitor")
            val inputWindowHandleWrapperClass = loader.loadClass("com.android.server.wm.InputWindowHandleWrapper")
            val inputConsumerImplClass = loader.loadClass("com.android.server.wm.InputConsumerImpl")
            val windowContainerClass = loader.loadClass("com.android.server.wm.WindowContainer")
            val inputWindowHandleClass = loader.loadClass("android.view.InputWindowHandle")
            val inputApplicationHandleClass = loader.loadClass("android.view.InputApplicationHandle")
            val inputConfigClass = loader.loadClass("android.os.InputConfig")
            val touchOcclusionModeClass = loader.loadClass("android.gui.TouchOcclusionMode")

            // copyHandle calls this with a null application handle and then sets its own copy of
            // the original's application handle.
            val newHandle = inputWindowHandleClass.getDeclaredConstructor(
                inputApplicationHandleClass,
                Int::class.java,
            ).also { it.isAccessible = true }
            val copyApplicationHandle = inputApplicationHandleClass.getDeclaredConstructor(
                inputApplicationHandleClass,
            ).also { it.isAccessible = true }
            val inputApplicationHandle = requireField(inputWindowHandleClass, "inputApplicationHandle")
            val displayId = requireField(inputWindowHandleClass, "displayId")
            // copyHandle copies these by plain assignment. Mutable members such as frame,
            // touchableRegion, transform, contentSize and the crop reference are handled
            // separately so the copy never shares them with the original.
            val scalarFields = listOf(
                "token",
                "windowToken",
                "name",
                "layoutParamsFlags",
                "layoutParamsType",
                "dispatchingTimeoutMillis",
                "surfaceInset",
                "scaleFactor",
                "inputConfig",
                "touchOcclusionMode",
                "ownerPid",
                "ownerUid",
                "packageName",
                "displayId",
                "replaceTouchableRegionWithCrop",
                "focusTransferTarget",
                "alpha",
                "canOccludePresentation",
            ).map { requireField(inputWindowHandleClass, it) }
            val frame = requireField(inputWindowHandleClass, "frame")
            val transform = requireField(inputWindowHandleClass, "transform")
            val contentSize = requireField(inputWindowHandleClass, "contentSize")
            val touchableRegionSurfaceControl = requireField(
                inputWindowHandleClass,
                "touchableRegionSurfaceControl",
            )

            val wrapperHandle = requireField(inputWindowHandleWrapperClass, "mHandle")
            val inputConfig = requireField(inputWindowHandleClass, "inputConfig")
            val replaceCrop = requireField(inputWindowHandleClass, "replaceTouchableRegionWithCrop")
            val touchableRegion = requireField(inputWindowHandleClass, "touchableRegion")
            val touchOcclusionMode = requireField(inputWindowHandleClass, "touchOcclusionMode")
            val setTouchableRegionCrop = requireMethod(
                inputWindowHandleClass,
                "setTouchableRegionCrop",
                SurfaceControl::class.java,
            )
            val setInputWindowInfo = requireMethod(
                SurfaceControl.Transaction::class.java,
                "setInputWindowInfo",
                SurfaceControl::class.java,
                inputWindowHandleClass,
            )
            val consumerName = requireField(inputConsumerImplClass, "mName")
            val consumerHandle = requireField(inputConsumerImplClass, "mWindowHandle")
            // The consumer's surface field name differs between framework builds, so either name
            // is accepted.
            val consumerSurface = findField(inputConsumerImplClass, "mInputSurface")
                ?: requireField(inputConsumerImplClass, "mSurfaceControl")

            // Static constants, read with a null receiver. Their values are only OR-ed into or
            // assigned onto copied handles.
            val notTouchable = requireField(inputConfigClass, "NOT_TOUCHABLE").getInt(null)
            val allowOcclusion = requireField(touchOcclusionModeClass, "ALLOW").getInt(null)
            // Optional. Without it, sameSurface only matches the very same Java object.
            val isSameSurface = findMethod(
                SurfaceControl::class.java,
                "isSameSurface",
                SurfaceControl::class.java,
            )
            val current = InputAccess(
                newHandle = newHandle,
                copyApplicationHandle = copyApplicationHandle,
                inputApplicationHandle = inputApplicationHandle,
                displayId = displayId,
                scalarFields = scalarFields,
                frame = frame,
                transform = transform,
                contentSize = contentSize,
                touchableRegionSurfaceControl = touchableRegionSurfaceControl,
                wrapperHandle = wrapperHandle,
                inputConfig = inputConfig,
                replaceTouchableRegionWithCrop = replaceCrop,
                touchableRegion = touchableRegion,
                touchOcclusionMode = touchOcclusionMode,
                setTouchableRegionCrop = setTouchableRegionCrop,
                setInputWindowInfo = setInputWindowInfo,
                consumerName = consumerName,
                consumerHandle = consumerHandle,
                consumerSurface = consumerSurface,
                notTouchable = notTouchable,
                allowOcclusion = allowOcclusion,
                isSameSurface = isSameSurface,
            )

            // Must be static because the hook reads args 0, 1 and 2 as transaction, surface and
            // wrapper, with no receiver.
            val setInputWindowInfoIfNeeded = requireMethod(
                inputMonitorClass,
                "setInputWindowInfoIfNeeded",
                SurfaceControl.Transaction::class.java,
                SurfaceControl::class.java,
                inputWindowHandleWrapperClass,
            ).also { check(Modifier.isStatic(it.modifiers)) }
            // The second parameter is either an absolute layer Int or a WindowContainer to sit
            // above. rememberNativePipOrder handles both forms. At least one overload must exist.
            val inputConsumerShow = listOf(
                findMethod(
                    inputConsumerImplClass,
                    "show",
                    SurfaceControl.Transaction::class.java,
                    Int::class.javaPrimitiveType!!,
                ),
                findMethod(
                    inputConsumerImplClass,
                    "show",
                    SurfaceControl.Transaction::class.java,
                    windowContainerClass,
                ),
            ).filterNotNull().also { check(it.isNotEmpty()) { "No compatible PiP input consumer show method" } }
            // Only non-native instance overloads are hooked. Native ones are skipped, and an empty
            // result aborts install.
            val transactionApply = SurfaceControl.Transaction::class.java.declaredMethods
                .filter { it.name == "apply" && !Modifier.isNative(it.modifiers) && !Modifier.isStatic(it.modifiers) }
                .also { check(it.isNotEmpty()) { "No compatible SurfaceControl.Transaction.apply overload" } }

            module.hook(setInputWindowInfoIfNeeded).intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // The original runs first. Writing the borrowed or original handle afterwards
                    // into the same transaction overrides what the system just set for that
                    // surface.
                    val result = chain.proceed()
                    // The hooks go live before access is assigned at the end of install, so calls
                    // made in between proceed natively.
                    if (access == null) return result
                    var transaction: SurfaceControl.Transaction? = null
                    runCatching {
                        val inputAccess = access ?: return@runCatching
                        val currentTransaction = chain.getArg(0) as? SurfaceControl.Transaction
                            ?: return@runCatching
                        transaction = currentTransaction
                        val surface = chain.getArg(1) as? SurfaceControl ?: return@runCatching
                        val wrapper = chain.getArg(2) ?: return@runCatching
                        val handle = inputAccess.wrapperHandle.get(wrapper) ?: return@runCatching
                        // Untracked surfaces that are not owned are left alone. restoreIfTracked
                        // only acts on surfaces that were suppressed earlier.
                        if (ready && ControlAreaVideoController.ownsInputHandle(handle)) {
                            suppress(currentTransaction, surface, handle, inputAccess)
                        } else {
                            restoreIfTracked(currentTransaction, surface, handle, inputAccess)
                        }
                    }.exceptionOrNull()?.let { failOpen(transaction, it) }
                    return result
                }
            })
            val suppressIfNeeded = object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val result = chain.proceed()
                    if (access == null) return result
                    var transaction: SurfaceControl.Transaction? = null
                    runCatching {
                        val inputAccess = access ?: return@runCatching
                        val consumer = chain.thisObject ?: return@runCatching
                        // Only the consumer with this exact name is affected. Every other input
                        // consumer's show is passed through unchanged.
                        if (inputAccess.consumerName.get(consumer) != PIP_INPUT_CONSUMER) return@runCatching
                        val currentTransaction = chain.getArg(0) as? SurfaceControl.Transaction
                            ?: return@runCatching
                        transaction = currentTransaction
                        val surface = inputAccess.consumerSurface.get(consumer) as? SurfaceControl
                            ?: return@runCatching
                        val handle = inputAccess.consumerHandle.get(consumer) ?: return@runCatching
                        // Wrapped on its own so that a failure to record the layer order does not
                        // prevent the input suppression below.
                        runCatching { rememberNativePipOrder(surface, chain.getArg(1), inputAccess) }
                        if (ready && ControlAreaVideoController.isPipEmbedded()) {
                            suppress(currentTransaction, surface, handle, inputAccess, pipConsumer = true)
                        } else {
                            restoreIfTracked(currentTransaction, surface, handle, inputAccess, pipConsumer = true)
                        }
                    }.exceptionOrNull()?.let { failOpen(transaction, it) }
                    return result
                }
            }
            inputConsumerShow.forEach { module.hook(it).intercept(suppressIfNeeded) }
            // Replays the tracked input metadata into every transaction right before it is applied.
            val nativeTransactionIntercept = object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val inputAccess = access ?: return chain.proceed()
                    val transaction = chain.thisObject as? SurfaceControl.Transaction
                        ?: return chain.proceed()
                    // Prevents recursion and double replay when a hooked overload is entered again
                    // on this thread.
                    if (composingApply.get()) return chain.proceed()
                    composingApply.set(true)
                    try {
                        // The lock is held across the native apply, so tracked inputs and the PiP
                        // order cannot change between being appended and being committed.
                        synchronized(savedInputLock) {
                            runCatching { appendCurrentInputsLocked(transaction, inputAccess) }
                                .exceptionOrNull()?.let { failOpen(transaction, it) }
                            return chain.proceed()
                        }
                    } finally {
                        // Runs after the return inside synchronized, so the flag is cleared even
                        // if apply throws.
                        composingApply.set(false)
                    }
                }
            }
            transactionApply.forEach { module.hook(it).intercept(nativeTransactionIntercept) }

            // access is set before ready, so a hook that sees ready as true also finds access
            // non-null.
            access = current
            ready = true
            runCatching { NeXtepLog.info(LOG_FEATURE, "Installed borrowed-window input routing and PiP input suppression") }
            true
        }.getOrElse {
            ready = false
            reportFailure("Video input hooks unavailable; keeping native input", it)
            false
        }
    }

    /**
     * Records where the PiP consumer should sit while a floating player exists. An invalid anchor
     * counts as null, and when both the old and new values are null nothing changes. With a
     * display, it makes sure a native order is remembered for the current consumer surface. With a
     * transaction, it applies the order right away.
     */
    fun setFloatingPipInputAnchor(
        anchor: SurfaceControl?,
        layer: Int = 0,
        display: Any? = null,
        transaction: SurfaceControl.Transaction? = null,
    ) {
        val nextOrder = anchor?.takeIf { it.isValid }
            ?.let { LayerOrder(it, layer) }
        synchronized(savedInputLock) {
            if (floatingPipOrder == null && nextOrder == null) return
            floatingPipOrder = nextOrder
            if (nextOrder != null && display != null) {
                runCatching {
                    val inputAccess = access ?: return@runCatching
                    val monitor = callOptional(display, "getInputMonitor")
                        ?: fieldValue(display, "mInputMonitor")
                        ?: return@runCatching
                    val consumer = findPipInputConsumer(monitor, inputAccess) ?: return@runCatching
                    val surface = inputAccess.consumerSurface.get(consumer) as? SurfaceControl
                        ?: return@runCatching
                    val remembered = nativePipConsumerOrder
                    // If show has not recorded an order for this surface, a fallback absolute
                    // layer of Int.MAX_VALUE - 1 is seeded so the surface has somewhere to return
                    // to. A new surface also resets the raised flag.
                    if (remembered == null || !sameSurface(remembered.surface, surface, inputAccess)) {
                        nativePipConsumerOrder =
                            PipConsumerOrder(surface, LayerOrder(null, Int.MAX_VALUE - 1))
                        pipConsumerWasRaised = false
                    }
                }
            }
            if (transaction != null) {
                runCatching { appendPipConsumerOrderLocked(transaction) }
            }
        }
    }

    /**
     * Returns true only when ready and at least one handle has a non-null token and lacks the
     * NOT_TOUCHABLE bit in inputConfig. An empty list gives false.
     */
    fun canInteract(handles: List<Any>): Boolean {
        val inputAccess = access ?: return false
        val token = inputAccess.scalarFields.first { it.name == "token" }
        return ready && handles.any { handle ->
            inputAccess.run {
                token.get(handle) != null &&
                    inputConfig.getInt(handle) and notTouchable == 0
            }
        }
    }

    /**
     * Suppresses the owned input of every visible window, plus the PiP consumer when PiP is
     * embedded, into the given transaction. The result is true only if at least one window was
     * suppressed and no required piece was missing. Otherwise restoreAll writes every tracked
     * original back into the same transaction and false is returned.
     */
    fun suppressCurrent(
        transaction: SurfaceControl.Transaction,
        windows: List<Any>,
        display: Any,
    ): Boolean {
        if (!ready) return false
        val inputAccess = access ?: return false
        val complete = runCatching {
            var suppressed = 0
            for (window in windows) {
                // A window with neither visibility getter is treated as visible.
                val visible = callOptional(window, "isVisible") as? Boolean
                    ?: (callOptional(window, "isVisibleRequested") as? Boolean ?: true)
                if (!visible) continue
                // A visible window whose handle is not owned by the controller fails the whole
                // call rather than being skipped.
                val handle = fieldValue(window, "mInputWindowHandle") ?: return@runCatching false
                val wrapped = inputAccess.wrapperHandle.get(handle) ?: return@runCatching false
                if (!ControlAreaVideoController.ownsInputHandle(wrapped)) return@runCatching false
                val animator = fieldValue(window, "mWinAnimator") ?: return@runCatching false
                val surface = windowInputSurface(animator)
                if (surface == null || !surface.isValid) return@runCatching false
                suppress(transaction, surface, wrapped, inputAccess)
                suppressed++
            }
            if (suppressed == 0) return@runCatching false
            // Without embedded PiP, the windows alone are enough for success.
            if (!ControlAreaVideoController.isPipEmbedded()) return@runCatching true
            val monitor = callOptional(display, "getInputMonitor")
                ?: fieldValue(display, "mInputMonitor")
                ?: return@runCatching false
            val consumer = findPipInputConsumer(monitor, inputAccess)
                ?: return@runCatching true
            val surface = inputAccess.consumerSurface.get(consumer) as? SurfaceControl
                ?: return@runCatching false
            val handle = inputAccess.consumerHandle.get(consumer) ?: return@runCatching false
            if (!surface.isValid) return@runCatching false
            suppress(transaction, surface, handle, inputAccess, pipConsumer = true)
            true
        }.getOrElse {
            reportFailure("Current player input unavailable; leaving the player undocked", it)
            false
        }
        if (!complete) restoreAll(transaction)
        return complete
    }

    /**
     * Prefers the monitor's name lookup. Otherwise it falls back to the consumer container: the
     * last matching entry in a list, or the entry keyed by name in a map. Any other shape throws.
     */
    private fun findPipInputConsumer(monitor: Any, inputAccess: InputAccess): Any? {
        findMethod(monitor.javaClass, "getInputConsumer", String::class.java)?.let {
            return it.invoke(monitor, PIP_INPUT_CONSUMER)
        }
        val container = fieldValue(monitor, "mInputConsumers") ?: error("PiP input consumer lookup unavailable")
        return when (container) {
            is List<*> -> container.lastOrNull {
                it != null && inputAccess.consumerName.get(it) == PIP_INPUT_CONSUMER
            }
            is Map<*, *> -> container[PIP_INPUT_CONSUMER]
            else -> error("PiP input consumer lookup unavailable")
        }
    }

    /**
     * Writes each tracked original into the transaction but keeps the entries, so later apply
     * replays still decide per entry whether to suppress. A failure on one surface is reported and
     * the loop continues.
     */
    fun restoreAll(transaction: SurfaceControl.Transaction) {
        val inputAccess = access ?: return
        synchronized(savedInputLock) {
            pruneInvalidInputsLocked()
            for ((surface, tracked) in savedInputs) {
                runCatching { inputAccess.setInputWindowInfo.invoke(transaction, surface, tracked.original) }
                    .onFailure { reportFailure("Original video input metadata could not be restored", it) }
            }
        }
    }

    private fun suppress(
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        original: Any,
        inputAccess: InputAccess,
        pipConsumer: Boolean = false,
    ) {
        // An invalid surface throws IllegalStateException here, which each caller's runCatching
        // turns into a failure path.
        check(surface.isValid)
        synchronized(savedInputLock) {
            // Tracked before the borrowed handle is written, so the original can be restored even
            // if writing throws.
            trackInputLocked(surface, original, pipConsumer, inputAccess)
            inputAccess.setInputWindowInfo.invoke(
                transaction,
                surface,
                borrowedHandle(original, inputAccess, pipConsumer),
            )
        }
    }

    /**
     * The PiP consumer is always fully suppressed. Other handles get the controller's crop when it
     * is valid, which keeps touches inside that surface's bounds. A missing or invalid crop gives
     * full suppression.
     */
    private fun borrowedHandle(original: Any, inputAccess: InputAccess, pipConsumer: Boolean): Any {
        val crop = if (pipConsumer) null else ControlAreaVideoController.inputCrop(original)
        if (crop == null || !crop.isValid) return suppressedHandle(original, inputAccess)
        return copyHandle(original, inputAccess).also { handle ->
            inputAccess.replaceTouchableRegionWithCrop.setBoolean(handle, false)
            inputAccess.setTouchableRegionCrop.invoke(handle, crop)
        }
    }

    /**
     * Makes a copy that receives no touches: NOT_TOUCHABLE is added to inputConfig, the crop is
     * cleared, the touchable region is emptied and occlusion is set to ALLOW so it does not block
     * touches to windows below.
     */
    private fun suppressedHandle(original: Any, inputAccess: InputAccess): Any =
        copyHandle(original, inputAccess).also { handle ->
            inputAccess.inputConfig.setInt(
                handle,
                inputAccess.inputConfig.getInt(handle) or inputAccess.notTouchable,
            )
            inputAccess.replaceTouchableRegionWithCrop.setBoolean(handle, false)
            inputAccess.setTouchableRegionCrop.invoke(handle, null)
            (inputAccess.touchableRegion.get(handle) as Region).setEmpty()
            inputAccess.touchOcclusionMode.setInt(handle, inputAccess.allowOcclusion)
        }

    /**
     * pipConsumer selects which controller test appendCurrentInputsLocked uses when deciding to
     * suppress this entry again.
     */
    private data class TrackedInput(
        val original: Any,
        val pipConsumer: Boolean,
    )

    /**
     * A null anchor means an absolute setLayer. Otherwise the layer is set relative to the anchor.
     */
    private data class LayerOrder(
        val anchor: SurfaceControl?,
        val layer: Int,
    )

    private data class PipConsumerOrder(
        val surface: SurfaceControl,
        val order: LayerOrder,
    )

    /**
     * Drops invalid keys and any key for the same native surface, so each surface has one entry
     * holding the newest original.
     */
    private fun trackInputLocked(
        surface: SurfaceControl,
        original: Any,
        pipConsumer: Boolean,
        inputAccess: InputAccess,
    ) {
        val iterator = savedInputs.keys.iterator()
        while (iterator.hasNext()) {
            val saved = iterator.next()
            if (!saved.isValid || sameSurface(saved, surface, inputAccess)) iterator.remove()
        }
        savedInputs[surface] = TrackedInput(original, pipConsumer)
    }

    private fun pruneInvalidInputsLocked() {
        val iterator = savedInputs.keys.iterator()
        while (iterator.hasNext()) {
            if (!iterator.next().isValid) iterator.remove()
        }
    }

    /**
     * Caller must hold savedInputLock. The decision to suppress is made again for each entry from
     * the controller's current state, so once ownership ends the original is written back at the
     * next apply without a separate restore call.
     */
    internal fun appendCurrentInputsLocked(
        transaction: SurfaceControl.Transaction,
        inputAccess: InputAccess,
    ) {
        pruneInvalidInputsLocked()
        for ((surface, tracked) in savedInputs) {
            val suppress = if (tracked.pipConsumer) {
                ready && ControlAreaVideoController.isPipEmbedded()
            } else {
                ready && ControlAreaVideoController.ownsInputHandle(tracked.original)
            }
            inputAccess.setInputWindowInfo.invoke(
                transaction,
                surface,
                if (suppress) {
                    borrowedHandle(tracked.original, inputAccess, tracked.pipConsumer)
                } else {
                    tracked.original
                },
            )
        }
        runCatching { appendPipConsumerOrderLocked(transaction) }
    }

    /**
     * An Int target becomes an absolute layer. A container target becomes a layer relative to the
     * container's surface at childCount + 1, so a container with 3 children gives layer 4. A null
     * target or an unreadable container records nothing.
     */
    private fun rememberNativePipOrder(
        surface: SurfaceControl,
        target: Any?,
        inputAccess: InputAccess,
    ) {
        val order = when (target) {
            is Int -> LayerOrder(null, target)
            null -> return
            else -> {
                val anchor = callOptional(target, "getSurfaceControl") as? SurfaceControl ?: return
                val index = callOptional(target, "getChildCount") as? Int ?: return
                LayerOrder(anchor, index + 1)
            }
        }
        synchronized(savedInputLock) {
            // A different consumer surface has never been raised, so the raised flag is reset.
            if (nativePipConsumerOrder?.surface?.let { sameSurface(it, surface, inputAccess) } != true) {
                pipConsumerWasRaised = false
            }
            nativePipConsumerOrder = PipConsumerOrder(surface, order)
        }
    }

    /**
     * Caller must hold savedInputLock. With a valid floating order, the consumer is placed at that
     * order and marked raised. With no floating order but a raised consumer, the native order is
     * applied once and the flag clears, so the following calls return early. An invalid consumer
     * surface clears both fields.
     */
    private fun appendPipConsumerOrderLocked(transaction: SurfaceControl.Transaction) {
        val pending = nativePipConsumerOrder ?: return
        if (!pending.surface.isValid) {
            nativePipConsumerOrder = null
            pipConsumerWasRaised = false
            return
        }
        // Ignored while not ready, which lets failOpen drop the consumer back to its native order
        // at the next apply.
        val floating = floatingPipOrder?.takeIf { ready && it.anchor?.isValid == true }
        if (floating == null && !pipConsumerWasRaised) return
        val order = floating ?: pending.order
        val anchor = order.anchor
        if (anchor == null) {
            transaction.setLayer(pending.surface, order.layer)
        } else {
            if (!anchor.isValid) return
            val relativeLayer = setRelativeLayer ?: return
            relativeLayer.invoke(
                transaction,
                pending.surface,
                anchor,
                order.layer,
            )
        }
        // The flag records whether this pass used the floating order, which decides if a later
        // pass must restore the native one.
        pipConsumerWasRaised = floating != null
    }

    /**
     * Builds a separate InputWindowHandle so that edits to the borrowed copy never reach the
     * original, which stays in savedInputs for restoring.
     */
    private fun copyHandle(original: Any, inputAccess: InputAccess): Any {
        val handle = inputAccess.newHandle.newInstance(null, inputAccess.displayId.getInt(original))!!
        val application = inputAccess.inputApplicationHandle.get(original)
        inputAccess.inputApplicationHandle.set(
            handle,
            application?.let { inputAccess.copyApplicationHandle.newInstance(it) },
        )
        inputAccess.scalarFields.forEach { it.set(handle, it.get(original)) }
        (inputAccess.frame.get(handle) as Rect).set(inputAccess.frame.get(original) as Rect)
        (inputAccess.touchableRegion.get(handle) as Region)
            .set(inputAccess.touchableRegion.get(original) as Region)
        inputAccess.transform.set(
            handle,
            (inputAccess.transform.get(original) as? Matrix)?.let(::Matrix),
        )
        val contentSize = inputAccess.contentSize.get(original) as Size
        inputAccess.contentSize.set(handle, Size(contentSize.width, contentSize.height))
        val reference = inputAccess.touchableRegionSurfaceControl.get(original) as? WeakReference<*>
        // The copy gets its own WeakReference, but it still points at the same crop surface
        // object.
        inputAccess.touchableRegionSurfaceControl.set(handle, WeakReference(reference?.get()))
        return handle
    }

    /**
     * Acts only on surfaces already tracked. It refreshes the stored original with the handle the
     * system just produced and writes it out, so later replays use current metadata.
     */
    private fun restoreIfTracked(
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        original: Any,
        inputAccess: InputAccess,
        pipConsumer: Boolean = false,
    ) {
        synchronized(savedInputLock) {
            pruneInvalidInputsLocked()
            if (!surface.isValid || savedInputs.keys.none { saved ->
                    sameSurface(saved, surface, inputAccess)
                }
            ) return
            trackInputLocked(surface, original, pipConsumer, inputAccess)
            inputAccess.setInputWindowInfo.invoke(transaction, surface, original)
        }
    }

    /**
     * Tries the animator's surface field, then the surface controller's field or getter, then a
     * getter on the animator itself.
     */
    private fun windowInputSurface(animator: Any): SurfaceControl? =
        fieldValue(animator, "mSurfaceControl") as? SurfaceControl
            ?: fieldValue(animator, "mSurfaceController")?.let { controller ->
                fieldValue(controller, "mSurfaceControl") as? SurfaceControl
                    ?: surfaceFromGetter(controller)
            } ?: surfaceFromGetter(animator)

    /**
     * Uses a no-argument getter if one exists. Otherwise it uses an out-parameter variant that
     * fills a newly constructed empty SurfaceControl, which is released if the fill throws.
     */
    private fun surfaceFromGetter(target: Any): SurfaceControl? {
        findMethod(target.javaClass, "getSurfaceControl")?.let {
            return it.invoke(target) as? SurfaceControl
        }
        return findMethod(target.javaClass, "getSurfaceControl", SurfaceControl::class.java)
            ?.let { method ->
                val constructor = SurfaceControl::class.java.getDeclaredConstructor()
                    .also { it.isAccessible = true }
                constructor.newInstance().also { surface ->
                    try {
                        method.invoke(target, surface)
                    } catch (t: Throwable) {
                        surface.release()
                        throw t
                    }
                }
            }
    }

    /**
     * Identical objects always match. Otherwise both must be valid and isSameSurface must return
     * true. A missing method or a thrown error counts as different.
     */
    private fun sameSurface(
        first: SurfaceControl,
        second: SurfaceControl,
        inputAccess: InputAccess,
    ): Boolean =
        first === second || first.isValid && second.isValid && runCatching {
            inputAccess.isSameSurface?.invoke(first, second) == true
        }.getOrDefault(false)

    /**
     * Disables suppression and asks the controller to recover. Only if that throws are originals
     * restored here: into the given transaction, or into a new one that is applied and closed.
     */
    internal fun failOpen(transaction: SurfaceControl.Transaction?, error: Throwable) {
        ready = false
        runCatching { ControlAreaVideoController.onInputFailure(transaction) }
            .exceptionOrNull()
            ?.let { supervisorError ->
                runCatching {
                    transaction?.let(::restoreAll) ?: SurfaceControl.Transaction().use {
                        restoreAll(it)
                        it.apply()
                    }
                }
                reportFailure("Video source recovery unavailable after input suppression failure", supervisorError)
            }
        reportFailure("Video input suppression disabled; keeping native input", error)
    }

    /**
     * Logging errors are swallowed so that reporting can never add a failure of its own.
     */
    private fun reportFailure(message: String, error: Throwable) {
        if (reportedFailure.compareAndSet(false, true)) {
            runCatching { NeXtepLog.warn(LOG_FEATURE, message, error) }
        }
    }

    private fun fieldValue(target: Any, name: String): Any? =
        findField(target.javaClass, name)?.get(target)

    private fun requireField(type: Class<*>, name: String): Field =
        findField(type, name) ?: throw NoSuchFieldException("${type.name}#$name")

    /**
     * Walks from the class up through its superclasses and returns the first declared field with
     * that name, made accessible.
     */
    private fun findField(type: Class<*>, name: String): Field? {
        val cacheKey = "${type.name}#$name"
        fields[cacheKey]?.let { return it }
        return generateSequence(type) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }
            .firstOrNull()
            ?.apply { isAccessible = true }
            ?.also { fields[cacheKey] = it }
    }

    /**
     * Only no-argument methods are found, and a missing method returns null instead of throwing.
     * Exceptions thrown by the invoked method still propagate.
     */
    private fun callOptional(target: Any, name: String): Any? {
        val method = findMethod(target.javaClass, name) ?: return null
        return method.invoke(target)
    }

    private fun requireMethod(type: Class<*>, name: String, vararg parameters: Class<*>): Method =
        findMethod(type, name, *parameters)
            ?: throw NoSuchMethodException("${type.name}#$name/${parameters.size}")

    /**
     * Same superclass walk as findField, matching exact parameter types. The cache key includes
     * the parameter type names, so overloads are cached separately.
     */
    private fun findMethod(type: Class<*>, name: String, vararg parameters: Class<*>): Method? {
        val cacheKey = "${type.name}#$name/${parameters.joinToString { it.name }}"
        methods[cacheKey]?.let { return it }
        return generateSequence(type) { it.superclass }
            .mapNotNull { runCatching { it.getDeclaredMethod(name, *parameters) }.getOrNull() }
            .firstOrNull()
            ?.apply { isAccessible = true }
            ?.also { methods[cacheKey] = it }
    }

    /**
     * Reflective handles resolved once by install. notTouchable and allowOcclusion hold the
     * constant values read from the framework classes.
     */
    internal data class InputAccess(
        val newHandle: Constructor<*>,
        val copyApplicationHandle: Constructor<*>,
        val inputApplicationHandle: Field,
        val displayId: Field,
        val scalarFields: List<Field>,
        val frame: Field,
        val transform: Field,
        val contentSize: Field,
        val touchableRegionSurfaceControl: Field,
        val wrapperHandle: Field,
        val inputConfig: Field,
        val replaceTouchableRegionWithCrop: Field,
        val touchableRegion: Field,
        val touchOcclusionMode: Field,
        val setTouchableRegionCrop: Method,
        val setInputWindowInfo: Method,
        val consumerName: Field,
        val consumerHandle: Field,
        val consumerSurface: Field,
        val notTouchable: Int,
        val allowOcclusion: Int,
        val isSameSurface: Method?,
    )
}

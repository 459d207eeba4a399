/*
 * Maps the rectangles that the launcher's return-to-home and app-close animations fly an icon
 * toward from drag-layer coordinates into display coordinates, so the animation lands on the icon
 * when the workspace is scaled or moved. For the surface HOME factory, the hook on its target
 * method calls toDisplayBounds, which records the transform in mappedHomeFactories under the
 * factory. The swipe-start hook then takes that entry and maps the spring target RectF in place.
 * The floating-icon path chains four hooks through two weak maps keyed by factory and by params
 * object. The app-close path publishes an IconTarget in a ThreadLocal for the length of a
 * transition call, so nested bounds lookups measure the anchor view instead of the transitioning
 * one.
 */
package io.github.caldalin.nextep.launcher

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

internal object ColorOsHomeReturnTargetHook {
    // HOME animation factories whose target was mapped to display coordinates, with the transform used.
    private val mappedHomeFactories = Collections.synchronizedMap(WeakHashMap<Any, LauncherHomeIconTransform>())

    /**
     * Each of the four installers runs in its own try block. A missing class, a missing member or
     * a failed single() match in one installer is only logged and leaves the others in place.
     */
    fun install(
        module: XposedModule,
        classLoader: ClassLoader,
        iconAnchor: (View) -> View?,
    ) {
        try {
            installSwipeHome(module, classLoader, iconAnchor)
        } catch (e: Throwable) {
            NeXtepLog.error("launcher_workspace_swipe_home_target", "Hook initialization failed open", e)
        }
        try {
            installFloatingIconSwipeHome(module, classLoader, iconAnchor)
        } catch (e: Throwable) {
            NeXtepLog.error("launcher_workspace_floating_home_target", "Hook initialization failed open", e)
        }
        try {
            installAppClose(module, classLoader, iconAnchor)
        } catch (e: Throwable) {
            NeXtepLog.error("launcher_workspace_app_close_target", "Hook initialization failed open", e)
        }
        try {
            installSwipeHomeStart(module, classLoader)
        } catch (e: Throwable) {
            NeXtepLog.error("launcher_workspace_swipe_home_start", "Hook initialization failed open", e)
        }
    }

    /**
     * Finds the callback by its shape rather than its name. Among the distinct field types of the
     * callbacks class that live in the oplus gesture package, exactly one declared method must
     * return boolean and take RectF, two Matrix, a float, and the transform-params, simulator and
     * factory types. single() throws on zero or several matches, and install logs the error.
     */
    private fun installSwipeHomeStart(module: XposedModule, loader: ClassLoader) {
        val paramsType = loader.loadClass(
            "com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner\$Params"
        )
        // The callbacks type and the last three parameter types come from the Params getters'
        // return types, so they follow whatever concrete classes that build uses.
        val callbacksType = paramsType.getDeclaredMethod("getCallbacks").returnType
        val expectedParameters =
            arrayOf(
                RectF::class.java,
                Matrix::class.java,
                Matrix::class.java,
                java.lang.Float.TYPE,
                paramsType.getDeclaredMethod("getTransformParams").returnType,
                paramsType.getDeclaredMethod("getTaskViewSimulator").returnType,
                paramsType.getDeclaredMethod("getHomeAnimationFactory").returnType,
            )
        val method =
            callbacksType.declaredFields
                .map { it.type }
                .distinct()
                .filter { it.name.startsWith("com.oplus.quickstep.gesture.") }
                .flatMap { it.declaredMethods.asList() }
                .single {
                    it.returnType == java.lang.Boolean.TYPE &&
                        it.parameterTypes.contentEquals(expectedParameters)
                }

        // Every buildSpringAnimation overload whose first parameter is Params is deoptimized, so
        // that calls made from inside them reach the hook instead of being inlined past it.
        loader
            .loadClass("com.android.launcher3.anim.engine.creator.SwipeToHomeAnimCreator\$Companion")
            .declaredMethods
            .filter {
                it.name.startsWith("buildSpringAnimation") &&
                    it.parameterTypes.firstOrNull() == paramsType
            }
            .forEach(module::deoptimize)

        module.hook(method).intercept(
            object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // The original runs first, and the target is then rewritten in place. Only
                    // code that reads this same RectF object after the call sees the mapped
                    // values; the boolean result is returned unchanged.
                    val result = chain.proceed()
                    val factory = chain.getArg(6) ?: return result
                    // remove() uses up the mapping, so each recorded factory transform is applied
                    // at most once. A factory whose target was never mapped by toDisplayBounds
                    // passes through.
                    val transform = mappedHomeFactories.remove(factory) ?: return result
                    val target = chain.getArg(0) as? RectF ?: return result
                    if (!target.isEmpty && LauncherTransformController.canUseWorkspaceAnimations()) {
                        val matrix = chain.getArg(1) as? Matrix
                        // The rect is rewritten only when the matrix argument is the identity. A
                        // null or non-identity matrix leaves the target as the original produced
                        // it.
                        if (matrix?.isIdentity == true) {
                            target.set(
                                transform.toDisplayX(target.left),
                                transform.toDisplayY(target.top),
                                transform.toDisplayX(target.right),
                                transform.toDisplayY(target.bottom),
                            )
                        }
                    }
                    return result
                }
            },
        )
    }

    /**
     * Resolves the surface HOME factory and requires its declared m to return RectF and its
     * declared n to return View. If a return type differs, the installer returns without logging;
     * if a method is absent, getDeclaredMethod throws and install logs it.
     */
    private fun installSwipeHome(
        module: XposedModule,
        classLoader: ClassLoader,
        iconAnchor: (View) -> View?,
    ) {
        val factoryType =
            resolveHomeFactory(
                classLoader,
                LauncherAnimationPolicy.HomeIconFactory.SURFACE,
                "launcher_workspace_swipe_home_target",
            ) ?: return
        val factoryTargetMethod =
            factoryType.getDeclaredMethod("m")
                .takeIf { it.returnType == RectF::class.java }
                ?.apply { isAccessible = true }
                ?: return
        val anchorMethod =
            factoryType.getDeclaredMethod("n")
                .takeIf { it.returnType == View::class.java }
                ?.apply { isAccessible = true }
                ?: return
        val dragLayerType = classLoader.loadClass("com.android.launcher3.views.BaseDragLayer")
        module.hook(factoryTargetMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // A null or non-RectF original result becomes null. Empty rects, and calls
                    // while workspace animations are unavailable, are returned untouched.
                    val result = chain.proceed() as? RectF ?: return null
                    if (result.isEmpty || !LauncherTransformController.canUseWorkspaceAnimations()) {
                        return result
                    }
                    // A null anchor, a null iconAnchor result, a failed mapping or any exception
                    // all fall back to the original rect. Passing thisObject makes a successful
                    // mapping record the transform for the swipe-start hook.
                    return runCatching {
                        val anchor = anchorMethod.invoke(chain.thisObject) as? View
                        val source = anchor?.let(iconAnchor) ?: return@runCatching null
                        toDisplayBounds(source, result, dragLayerType, chain.thisObject)
                    }.getOrNull() ?: result
                }
            })
        NeXtepLog.info("launcher_workspace_swipe_home_target", "HOME spring target hook installed: ${factoryType.name}")
    }

    /**
     * The anchor is held weakly so the record does not keep the view alive. launcherBounds is the
     * original rect object and is compared by identity. displayBounds is one RectF instance that
     * is handed to the factory and updated in place, which lets later hooks recognise it by
     * identity.
     */
    internal class FloatingIconTarget(
        anchor: View,
        val launcherBounds: RectF,
    ) {
        val anchor = WeakReference(anchor)
        val displayBounds = RectF()
    }

    /**
     * The hook on the target method stores a FloatingIconTarget per factory. The hook on G links a
     * params object to that target when the params' superclass field e holds that target's
     * displayBounds instance. The hook on k refreshes displayBounds from the live anchor before
     * proceeding. The hook on M rewrites its RectF argument through the anchor's current
     * transform.
     */
    private fun installFloatingIconSwipeHome(
        module: XposedModule,
        classLoader: ClassLoader,
        iconAnchor: (View) -> View?,
    ) {
        val factoryType =
            resolveHomeFactory(
                classLoader,
                LauncherAnimationPolicy.HomeIconFactory.FLOATING_VIEW,
                "launcher_workspace_floating_home_target",
            ) ?: return
        val dragLayerType = classLoader.loadClass("com.android.launcher3.views.BaseDragLayer")
        val factoryTargetMethod =
            factoryType.getDeclaredMethod("m")
                .takeIf { it.returnType == RectF::class.java }
                ?.apply { isAccessible = true }
                ?: return

        val anchorMethod =
            factoryType.getDeclaredMethod("O")
                .takeIf { it.returnType == View::class.java }
                ?.apply { isAccessible = true }
                ?: return
        // single() throws unless exactly one declared G takes one argument and returns void;
        // install logs that failure.
        val paramsSetter =
            factoryType.declaredMethods.single {
                it.name == "G" &&
                    it.parameterCount == 1 &&
                    it.returnType == Void.TYPE
            }.apply { isAccessible = true }
        // The params type is taken from the setter's only parameter rather than loaded by name.
        val paramsType = paramsSetter.parameterTypes.single()
        val iconMethod =
            factoryType.getDeclaredMethod(
                "M",
                RectF::class.java,
                java.lang.Float.TYPE,
                java.lang.Float.TYPE,
            ).apply { isAccessible = true }
        val paramsIconMethod =
            paramsType.getDeclaredMethod("k")
                .apply { isAccessible = true }
        // If the superclass is missing or the field e is not a RectF, the installer returns
        // silently. An absent field makes getDeclaredField throw instead.
        val floatingField =
            paramsType.superclass
                ?.getDeclaredField("e")
                ?.takeIf { it.type == RectF::class.java }
                ?.apply { isAccessible = true }
                ?: return

        // This check runs before any hook is placed, so a signature mismatch leaves this path with
        // no hooks at all rather than some of them.
        if (iconMethod.returnType != Void.TYPE || paramsIconMethod.returnType != Void.TYPE) {
            throw IllegalStateException("Unexpected floating HOME animation signature on ${factoryType.name}")
        }

        // Both maps have weak keys and are synchronized, so entries disappear once the factory or
        // params object is collected.
        val targets = Collections.synchronizedMap(WeakHashMap<Any, FloatingIconTarget>())
        val activeTargets = Collections.synchronizedMap(WeakHashMap<Any, FloatingIconTarget>())

        module.hook(paramsSetter)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val factory = chain.thisObject ?: return chain.proceed()
                    val params = chain.getArg(0) ?: return chain.proceed()
                    val target = targets[factory]
                    val floatingBounds = runCatching { floatingField.get(params) }.getOrNull()
                    // The params object is linked only when its field holds the very displayBounds
                    // instance that the target hook returned. Any other case clears a stale link,
                    // which matters when a params object is reused.
                    if (target != null && floatingBounds === target.displayBounds) {
                        activeTargets[params] = target
                    } else {
                        activeTargets.remove(params)
                    }
                    return chain.proceed()
                }
            })

        module.hook(paramsIconMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val params = chain.thisObject ?: return chain.proceed()
                    val target = activeTargets[params] ?: return chain.proceed()
                    val anchor = target.anchor.get() ?: return chain.proceed()
                    // Bounds are recomputed from the anchor on each call, without a factory, so
                    // nothing is added to mappedHomeFactories. On failure, displayBounds keeps its
                    // previous values, and set() updates the instance the params field already
                    // references.
                    runCatching {
                        toDisplayBounds(anchor, target.launcherBounds, dragLayerType)
                    }.getOrNull()?.let(target.displayBounds::set)
                    return chain.proceed()
                }
            })

        module.hook(iconMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val factory = chain.thisObject ?: return chain.proceed()
                    val target = targets[factory] ?: return chain.proceed()
                    val anchor = target.anchor.get() ?: return chain.proceed()
                    val launcherBounds = chain.getArg(0) as? RectF ?: return chain.proceed()
                    // The incoming rect is mapped with toLauncherX/Y of the anchor's current
                    // transform. If there is no transform or any step fails, the call proceeds
                    // with the original arguments.
                    val transformed =
                        runCatching {
                            iconTransform(anchor, dragLayerType)?.let { transform ->
                                RectF(
                                    transform.toLauncherX(launcherBounds.left),
                                    transform.toLauncherY(launcherBounds.top),
                                    transform.toLauncherX(launcherBounds.right),
                                    transform.toLauncherY(launcherBounds.bottom),
                                )
                            }
                        }.getOrNull() ?: return chain.proceed()
                    // Only argument 0 is replaced, in a copied array; the caller's RectF object
                    // itself is not changed.
                    val arguments = chain.args.toTypedArray()
                    arguments[0] = transformed
                    return chain.proceed(arguments)
                }
            })

        module.hook(factoryTargetMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // A null original result stays null. Without a receiver, the original rect is
                    // returned unmapped.
                    val launcherBounds = chain.proceed() as? RectF ?: return null
                    val factory = chain.thisObject ?: return launcherBounds
                    val floatingTarget =
                        runCatching {
                            val anchor = anchorMethod.invoke(factory) as? View ?: return@runCatching null
                            val source = iconAnchor(anchor) ?: return@runCatching null
                            val displayBounds =
                                toDisplayBounds(source, launcherBounds, dragLayerType, factory)
                                    ?: return@runCatching null
                            // The existing record is reused only when both the anchor and the
                            // launcherBounds instance match. This keeps displayBounds identity
                            // stable across repeated calls for the same rect; otherwise a fresh
                            // record with a new displayBounds replaces it.
                            val target =
                                targets[factory]?.takeIf {
                                    it.anchor.get() === source && it.launcherBounds === launcherBounds
                                } ?: FloatingIconTarget(source, launcherBounds)
                            target.displayBounds.set(displayBounds)
                            target
                        }.getOrNull()
                    // On any failure the factory's entry is dropped, so the G, k and M hooks pass
                    // this factory through until a later mapping succeeds.
                    if (floatingTarget == null) {
                        targets.remove(factory)
                        return launcherBounds
                    }
                    targets[factory] = floatingTarget
                    // The shared displayBounds instance is returned, not a copy, so the G hook can
                    // match it by identity.
                    return floatingTarget.displayBounds
                }
            })

        NeXtepLog.info(
            "launcher_workspace_floating_home_target",
            "Floating icon HOME target hooks installed: ${factoryType.name}",
        )
    }

    /**
     * The base factory type is the return type of getHomeAnimationFactory. The requested kind
     * resolves a compatible class from it, loading names through this class loader. A null result
     * is logged as a warning and returned.
     */
    private fun resolveHomeFactory(
        classLoader: ClassLoader,
        kind: LauncherAnimationPolicy.HomeIconFactory,
        feature: String,
    ): Class<*>? {
        val paramsType =
            classLoader.loadClass("com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner\$Params")
        val factoryBase = paramsType.getDeclaredMethod("getHomeAnimationFactory").returnType
        val factory = kind.resolve(factoryBase) { classLoader.loadClass(it) }
        if (factory == null) {
            NeXtepLog.warn(feature, "No compatible HOME icon factory for ${factoryBase.name}")
        }
        return factory
    }

    /**
     * view is the transitioning view that the nested hooks compare by identity, and anchor is the
     * view actually measured. bounds caches a copy of the mapped rect from the first bounds lookup
     * so the wrapper hook can reuse it.
     */
    internal class IconTarget(
        val view: View,
        val anchor: View,
    ) {
        var bounds: RectF? = null
    }

    /**
     * A missing helper class, or anything other than exactly one startAppCloseWindowAnim with the
     * expected shape, makes this installer return silently.
     */
    private fun installAppClose(
        module: XposedModule,
        classLoader: ClassLoader,
        iconAnchor: (View) -> View?,
    ) {
        val launcherAppTransitionHelperType =
            try {
                classLoader.loadClass("com.android.launcher3.anim.OplusLauncherAppTransitionHelper")
            } catch (_: ClassNotFoundException) {
                return
            }
        val closeMethod =
            launcherAppTransitionHelperType.declaredMethods
                .singleOrNull {
                    it.name == "startAppCloseWindowAnim" &&
                        it.parameterTypes.size == 6 &&
                        it.parameterTypes[1] == RectF::class.java &&
                        it.parameterTypes[2] == View::class.java &&
                        it.returnType.name == "com.android.quickstep.util.animation.a"
                }
                ?.apply { isAccessible = true }
                ?: return
        val launcherType = classLoader.loadClass("com.android.launcher3.Launcher")
        val dragLayerType = classLoader.loadClass("com.android.launcher3.views.BaseDragLayer")
        val floatingIconViewType = classLoader.loadClass("com.android.launcher3.views.FloatingIconView")
        val iconBoundsMethod =
            floatingIconViewType.getDeclaredMethod(
                "getLocationBoundsForView",
                launcherType,
                View::class.java,
                java.lang.Boolean.TYPE,
                RectF::class.java,
                Rect::class.java,
            ).apply { isAccessible = true }
        val wrapperMethod =
            launcherAppTransitionHelperType.getDeclaredMethod(
                "getFloatingIconViewWrapper",
                java.lang.Boolean.TYPE,
                View::class.java,
                java.lang.Boolean.TYPE,
                RectF::class.java,
                java.lang.Boolean.TYPE,
                java.lang.Boolean.TYPE,
            ).apply { isAccessible = true }
        // Thread-local, so a target published during a transition on one thread is invisible to
        // other threads. The two nested hooks act only while a transition hook has set it.
        val activeTarget = ThreadLocal<IconTarget>()
        module.hook(iconBoundsMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val target = activeTarget.get() ?: return chain.proceed()
                    // Only lookups for the same view object that started the transition are
                    // redirected.
                    if (chain.getArg<Any?>(1) !== target.view) return chain.proceed()
                    // Measure the anchor instead of the transitioning view.
                    val arguments = chain.args.toTypedArray()
                    arguments[1] = target.anchor
                    // The original fills the RectF at index 3 as output. That rect is then mapped
                    // in place, and a copy is cached on the target.
                    val result = chain.proceed(arguments)
                    val bounds = arguments[3] as? RectF ?: return result
                    updateIconTarget(target.anchor, bounds, dragLayerType)
                    target.bounds = RectF(bounds)
                    return result
                }
            })
        module.hook(wrapperMethod)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val target = activeTarget.get() ?: return chain.proceed()
                    if (chain.getArg<Any?>(1) !== target.view) return chain.proceed()
                    val bounds = chain.getArg(3) as? RectF ?: return chain.proceed()
                    // Runs before the original, so it sees display-mapped bounds. A cached copy is
                    // used when present; otherwise the rect is mapped in place, and it stays
                    // unchanged if mapping fails.
                    target.bounds?.let(bounds::set) ?: updateIconTarget(target.anchor, bounds, dragLayerType)
                    return chain.proceed()
                }
            })
        // For the close animation the view is argument 2, and it is redirected even when
        // iconAnchor returns the view itself.
        installAppCloseHookTransition(module, iconAnchor, activeTarget, closeMethod, 2, false)
        // The launch animation is hooked only when exactly one eight-argument
        // startAppLaunchWindowAnim with a leading View exists. There the view is argument 0, and
        // only sources redirected to a different anchor are handled.
        launcherAppTransitionHelperType.declaredMethods
            .singleOrNull {
                it.name == "startAppLaunchWindowAnim" &&
                    it.parameterTypes.size == 8 &&
                    it.parameterTypes[0] == View::class.java &&
                    it.returnType == closeMethod.returnType
            }
            ?.let {
                installAppCloseHookTransition(module, iconAnchor, activeTarget, it, 0, true)
            }
        NeXtepLog.info("launcher_workspace_app_close_target", "Native icon target hooks installed")
    }

    // Publishes the icon target for the duration of the transition call on the current thread.
    private fun installAppCloseHookTransition(
        module: XposedModule,
        iconAnchor: (View) -> View?,
        activeTarget: ThreadLocal<IconTarget>,
        method: Method,
        viewIndex: Int,
        previewsOnly: Boolean,
    ) {
        module.hook(method)
            .intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    val source = chain.getArg(viewIndex) as? View ?: return chain.proceed()
                    val anchor = iconAnchor(source) ?: return chain.proceed()
                    // With previewsOnly, an anchor identical to the source means nothing to
                    // redirect. A root where workspace animations are unavailable is also passed
                    // through.
                    if (
                        (previewsOnly && anchor === source) ||
                        !LauncherTransformController.canUseWorkspaceAnimations(anchor.rootView)
                    ) {
                        return chain.proceed()
                    }
                    // The previous value is restored in finally so nested transitions on the same
                    // thread get their own target back, and the slot is cleared when there was
                    // none.
                    val previous = activeTarget.get()
                    activeTarget.set(IconTarget(source, anchor))
                    return try {
                        chain.proceed()
                    } finally {
                        if (previous == null) activeTarget.remove() else activeTarget.set(previous)
                    }
                }
            })
    }

    /**
     * Maps bounds in place. A null mapping or an exception leaves the rect exactly as it was.
     */
    internal fun updateIconTarget(
        source: View,
        bounds: RectF,
        dragLayerType: Class<*>,
    ) {
        runCatching {
            toDisplayBounds(source, bounds, dragLayerType)
        }.getOrNull()?.let(bounds::set)
    }

    /**
     * Returns null for an empty input, a missing transform or an empty mapped rect. The transform
     * is recorded for swipeFactory only after a non-empty result, so the swipe-start hook uses
     * only transforms that produced a usable target.
     */
    internal fun toDisplayBounds(
        source: View,
        bounds: RectF,
        dragLayerType: Class<*>,
        swipeFactory: Any? = null,
    ): RectF? {
        if (bounds.isEmpty) return null
        val transform = iconTransform(source, dragLayerType) ?: return null
        val transformed = RectF(
            transform.toDisplayX(bounds.left),
            transform.toDisplayY(bounds.top),
            transform.toDisplayX(bounds.right),
            transform.toDisplayY(bounds.bottom),
        )
        if (transformed.isEmpty) return null
        swipeFactory?.let { mappedHomeFactories.put(it, transform) }
        return transformed
    }

    // Maps drag-layer coordinates to display coordinates; only scale and translation are supported.
    internal fun iconTransform(
        source: View,
        dragLayerType: Class<*>,
    ): LauncherHomeIconTransform? {
        // A detached view, or a root where workspace animations are unavailable, yields no
        // transform.
        val root = source.rootView
        if (!source.isAttachedToWindow || !LauncherTransformController.canUseWorkspaceAnimations(root)) return null

        var dragLayer: View? = null
        var parent = source.parent
        // Walks every ancestor below the root and keeps the last match, which is the drag-layer
        // instance closest to the root.
        while (parent is View && parent !== root) {
            if (dragLayerType.isInstance(parent)) dragLayer = parent
            parent = parent.parent
        }
        val launcherRoot = dragLayer ?: return null

        // Sums each view's left and top minus its parent's scroll, from the drag layer up to the
        // root; a non-View parent along the way gives up. Example: a drag layer at top 24 under an
        // unscrolled root gives offsetY 24.
        var offsetX = 0f
        var offsetY = 0f
        var current: View = launcherRoot
        while (current !== root) {
            val currentParent = current.parent as? View ?: return null
            offsetX += current.left - currentParent.scrollX
            offsetY += current.top - currentParent.scrollY
            current = currentParent
        }

        val matrix = Matrix()
        root.transformMatrixToGlobal(matrix)
        // Pre-translating applies the offset before the root's global matrix. With a root scale of
        // 0.9 and translation 120, the example's translationY becomes 0.9 × 24 + 120 = 141.6.
        matrix.preTranslate(offsetX, offsetY)

        val values = FloatArray(9)
        matrix.getValues(values)
        // Perspective or any skew cannot be written as per-axis scale plus translation, so such
        // matrices yield null.
        if (!matrix.isAffine ||
            values[Matrix.MSKEW_X] != 0f ||
            values[Matrix.MSKEW_Y] != 0f
        ) {
            return null
        }
        return LauncherHomeIconTransform(
            scaleX = values[Matrix.MSCALE_X],
            scaleY = values[Matrix.MSCALE_Y],
            offsetX = values[Matrix.MTRANS_X],
            offsetY = values[Matrix.MTRANS_Y],
        ).takeIf { it.isValid }
    }
}

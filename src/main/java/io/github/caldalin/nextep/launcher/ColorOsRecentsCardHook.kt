/*
 * Applies the launcher's current animation transform to the closing app's surface during the
 * recents-card animations, by hooking launcher internals through Xposed. install finds a void
 * build method, a matrix setter on that method's first parameter type, and reflective fields on
 * its second parameter type. Outer hooks on the build method and on a recents onUpdate callback
 * put a thread-local Frame in place while the original call runs. The Frame holds the closing
 * main-app surfaces and the current transform. The setter hook, reached inside those calls,
 * post-scales and translates matrices for those surfaces only. A separate launch/connect hook pair
 * maps the prior animation RectF into the transformed space.
 */
package io.github.caldalin.nextep.launcher

import android.app.ActivityManager
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.SurfaceControl
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.framework.TaskInfoCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap

internal object ColorOsRecentsCardHook {

    /**
     * Throws if no matrix setter is found or if a SurfaceControl or RunningTaskInfo field is not
     * unique. Failures in the launch or onUpdate setup are only logged, and the remaining hooks
     * are still installed.
     */
    fun install(module: XposedModule, loader: ClassLoader) {
        // Finds the build method from the return types of two Params getters; any reflective
        // failure gives null.
        val findSurfaceBuild = {
            runCatching {
                val params = loader.loadClass("com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner\$Params")
                LauncherAnimationPolicy.findRecentsSurfaceBuild(
                    params.getDeclaredMethod("getTaskViewSimulator").returnType,
                    params.getDeclaredMethod("getTransformParams").returnType
                )
            }.getOrNull()
        }
        // Falls back to the bindings in list order and takes the first that loads and returns
        // void.
        val buildMethod = findSurfaceBuild() ?: bindings.firstNotNullOfOrNull { binding ->
            runCatching {
                loader.loadClass(binding.simulator).getDeclaredMethod(
                    binding.build,
                    loader.loadClass(binding.properties),
                    loader.loadClass(binding.target),
                    loader.loadClass(binding.params)
                ).takeIf { it.returnType == Void.TYPE }
            }.getOrNull()
        }
        if (buildMethod == null) {
            NeXtepLog.warn("launcher_live_recents_card", "No compatible task surface animation")
            return
        }
        val targetClass = buildMethod.parameterTypes[0]
        val setterMethod = checkNotNull(LauncherAnimationPolicy.findSurfaceMatrixSetter(targetClass))
        // When the method is onBuildTargetParams, fields are looked up by their readable names;
        // otherwise the short names are used.
        val rotatedBuild = buildMethod.name == "onBuildTargetParams"
        // single() fails unless exactly one SurfaceControl field exists, and install then aborts.
        val surfaceField = targetClass.declaredFields.single { it.type == SurfaceControl::class.java }.apply {
            isAccessible = true
        }
        val leashField = buildMethod.parameterTypes[1].getField(if (rotatedBuild) "leash" else "d")
        val modeField = buildMethod.parameterTypes[1].getField(if (rotatedBuild) "mode" else "c")
        val taskTypeField = buildMethod.parameterTypes[1].getField(if (rotatedBuild) "activityType" else "s")
        val taskInfoField = buildMethod.parameterTypes[1].declaredFields.single {
            it.type == ActivityManager.RunningTaskInfo::class.java
        }.apply { isAccessible = true }
        // Shared by every hook so each target object is classified once, keyed weakly so entries
        // go away with the object.
        val mainAppCache = WeakHashMap<Any, Boolean>()

        runCatching {
            val helper = loader.loadClass("com.android.launcher3.anim.OplusLauncherAppTransitionHelper")
            val launch = helper.declaredMethods.single { method ->
                method.name == "startTaskViewLaunchWindowAnim" &&
                    method.parameterTypes.getOrNull(2) == Rect::class.java
            }
            // The launch method's second argument carries the array of app targets.
            val launchWindows = launch.parameterTypes[1].getDeclaredField(if (rotatedBuild) "unfilteredApps" else "c").apply {
                isAccessible = true
            }
            // Ensures the array elements have the same type that modeField and the other target
            // fields were read from.
            check(launchWindows.type.componentType == buildMethod.parameterTypes[1])
            val connect = launch.returnType.declaredMethods.single { method ->
                method.name == "connectFromPriorAnimIfNeeded\$default" &&
                    method.parameterTypes.getOrNull(2) == RectF::class.java
            }
            val launchTransform = ThreadLocal<TouchCoordinateMapper.Transform>()
            // Deoptimized so that the hooked connect is still reached from inside launch rather
            // than being inlined.
            module.deoptimize(launch)
            module.hook(connect).intercept { chain ->
                val transform = launchTransform.get() ?: return@intercept chain.proceed()
                val rect = chain.getArg<Any?>(2) as? RectF ?: return@intercept chain.proceed()
                // Map the prior animation rect into the transformed launcher space
                val mapped = RectF(rect)
                // Scales first, then translates: with scale 0.5 and translation (100, 50), rect
                // (0, 0, 200, 400) becomes (100, 50, 200, 250).
                Matrix().apply {
                    setScale(transform.scaleX, transform.scaleY)
                    postTranslate(transform.translationX, transform.translationY)
                }.mapRect(mapped)
                // Replaces only argument 2 and keeps the other arguments, including the $default
                // mask.
                chain.proceed(*chain.args.toTypedArray().also { it[2] = mapped })
            }
            module.hook(launch).intercept { chain ->
                val transform = LauncherTransformController.currentAnimationTransform()
                    ?: return@intercept chain.proceed()
                // A null argument or a missing array makes closingMainApp false, so the call runs
                // unchanged.
                val targets = chain.getArg<Any?>(1)?.let { launchWindows.get(it) } as? Array<*>
                // Mode 1 marks a closing target
                val closingMainApp = targets?.any { params ->
                    params != null && modeField.getInt(params) == 1 &&
                        isMainApp(mainAppCache, taskTypeField, taskInfoField, params)
                } == true
                if (!closingMainApp) return@intercept chain.proceed()
                // Restoring the previous value keeps an outer transform intact across nested
                // launch calls.
                val previous = launchTransform.get()
                launchTransform.set(transform)
                try {
                    chain.proceed()
                } finally {
                    if (previous == null) launchTransform.remove() else launchTransform.set(previous)
                }
            }
        }.onFailure { NeXtepLog.error("launcher_recents_card_open", "Hook initialization failed open", it) }

        // Shared between the setter hook and both scoped hooks; a Frame is present only while a
        // scoped method is running.
        val closingSurfaces = ThreadLocal<Frame>()
        module.deoptimize(buildMethod)
        module.hook(setterMethod).intercept { chain ->
            val frame = closingSurfaces.get() ?: return@intercept chain.proceed()
            // Compared by identity, so only the exact SurfaceControl objects collected for this
            // frame are changed.
            val surface = surfaceField.get(chain.thisObject)
            if (frame.surfaces.none { it === surface }) return@intercept chain.proceed()
            val matrix = chain.getArg<Any?>(0) as? Matrix ?: return@intercept chain.proceed()
            val local = Matrix(matrix)
            // Post-multiplying applies the transform after the launcher's own matrix: a point that
            // the matrix maps to (10, 20), with scale 0.5 and translation (100, 50), ends at (105,
            // 60).
            local.postScale(frame.transform.scaleX, frame.transform.scaleY)
            local.postTranslate(frame.transform.translationX, frame.transform.translationY)
            chain.proceed(*arrayOf<Any?>(local))
        }
        // Argument 0 is the target object whose SurfaceControl field the setter hook later
        // compares.
        hookScopedMethod(
            module, closingSurfaces, buildMethod
        ) { chain ->
            val params = chain.getArg<Any?>(1) ?: return@hookScopedMethod null
            // Mode 1 marks a closing target
            if (modeField.getInt(params) != 1 ||
                !isMainApp(mainAppCache, taskTypeField, taskInfoField, params)
            ) return@hookScopedMethod null
            listOfNotNull(surfaceField.get(chain.getArg<Any?>(0)) as? SurfaceControl)
        }

        // Covers the to-recents spring path, where surfaces come from the targets' leash fields
        // instead.
        runCatching {
            val recordClass = loader.loadClass(
                "com.android.launcher3.anim.OplusLauncherAppTransitionHelper\$createToRecentsAnimRecord\$3"
            )
            val transformParams = recordClass.getDeclaredField("\$transformParams").apply { isAccessible = true }
            // Guards that the captured field really is the build method's params type before its
            // nested fields are trusted.
            check(transformParams.type == buildMethod.parameterTypes[2])
            val record = transformParams.type.getDeclaredField(if (rotatedBuild) "mTargetSet" else "f").apply {
                isAccessible = true
            }
            val appTargets = record.type.getDeclaredField(if (rotatedBuild) "unfilteredApps" else "c").apply {
                isAccessible = true
            }
            check(appTargets.type.componentType == buildMethod.parameterTypes[1])
            val update = recordClass.getDeclaredMethod(
                "onUpdate",
                RectF::class.java,
                java.lang.Float.TYPE,
                java.lang.Float.TYPE,
                java.lang.Float.TYPE,
                java.lang.Float.TYPE,
                java.lang.Float.TYPE
            )
            // Walks thisObject, then its transform params, then the target set, then the apps
            // array, and collects leashes of closing main-app targets.
            hookScopedMethod(module, closingSurfaces, update) { chain ->
                val targets = record.get(transformParams.get(chain.thisObject))
                (appTargets.get(targets ?: return@hookScopedMethod null) as? Array<Any?>)?.mapNotNull { params ->
                    if (params == null ||
                        modeField.getInt(params) != 1 ||
                        !isMainApp(mainAppCache, taskTypeField, taskInfoField, params)
                    ) return@mapNotNull null
                    leashField.get(params) as? SurfaceControl
                }
            }
        }.onFailure { NeXtepLog.error("launcher_recents_card_spring", "Hook initialization failed open", it) }

        // Reached once the build and setter hooks exist, whether or not the launch and spring
        // setups succeeded.
        NeXtepLog.info(
            "launcher_live_recents_card",
            "Task surface animation hook installed: ${buildMethod.declaringClass.name}.${buildMethod.name}"
        )
    }

    /**
     * The surfaces lambda returning null, returning an empty list or throwing lets the call run
     * untouched. Otherwise the Frame lives exactly for the original call.
     */
    private fun hookScopedMethod(
        module: XposedModule,
        closingSurfaces: ThreadLocal<Frame>,
        method: Method,
        surfaces: (XposedInterface.Chain) -> List<SurfaceControl>?
    ) {
        module.hook(method).intercept { chain ->
            val transform = LauncherTransformController.currentAnimationTransform()
                ?: return@intercept chain.proceed()
            val targetSurfaces = runCatching { surfaces(chain) }.getOrNull() ?: return@intercept chain.proceed()
            if (targetSurfaces.isEmpty()) return@intercept chain.proceed()
            val previous = closingSurfaces.get()
            closingSurfaces.set(Frame(targetSurfaces, transform))
            try {
                chain.proceed()
            } finally {
                // Restores any outer Frame so that nested scoped calls don't clear it early.
                if (previous == null) closingSurfaces.remove() else closingSurfaces.set(previous)
            }
        }
    }

    // Standard activity, fullscreen on the default display and not vendor-windowed
    private fun isMainApp(
        cache: WeakHashMap<Any, Boolean>,
        typeField: Field,
        taskField: Field,
        params: Any
    ) = synchronized(cache) {
        // The result, including a false from a reflective failure or a missing task info, is
        // cached for the object's lifetime and not read again.
        cache.getOrPut(params) {
            runCatching {
                // Requires type 1, display 0, windowing mode 1 and no vendor window state.
                typeField.getInt(params) == 1 &&
                    TaskInfoCompat.readWindowState(
                        taskField.get(params) as? ActivityManager.RunningTaskInfo ?: return@getOrPut false
                    )?.run {
                        displayId == 0 &&
                            windowingMode == 1 &&
                            !vendorWindowed
                    } == true
            }.getOrDefault(false)
        }
    }

    /**
     * One candidate signature: the declaring class, the method name, and the class names of its
     * three parameters.
     */
    private data class Binding(
        val simulator: String,
        val build: String,
        val properties: String,
        val target: String,
        val params: String
    )

    /**
     * Surfaces to rewrite and the transform to apply to them during one scoped call.
     */
    private data class Frame(
        val surfaces: List<SurfaceControl>,
        val transform: TouchCoordinateMapper.Transform
    )

    /**
     * Tried only when the policy lookup fails; the first entry that resolves wins.
     */
    private val bindings = listOf(
        Binding(
            simulator = "gza",
            build = "e",
            properties = "cla",
            target = "aa9",
            params = "jeb"
        ),
        Binding(
            simulator = "la.s1",
            build = "f",
            properties = "xi.q\$b",
            target = "gi.c",
            params = "la.v1"
        ),
        Binding(
            simulator = "com.android.quickstep.util.TaskViewSimulator",
            build = "onBuildTargetParams",
            properties = "com.android.quickstep.util.SurfaceTransaction\$SurfaceProperties",
            target = "com.android.systemui.shared.system.RemoteAnimationTargetCompat",
            params = "com.android.quickstep.util.TransformParams"
        )
    )
}

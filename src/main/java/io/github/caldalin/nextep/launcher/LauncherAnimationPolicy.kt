/*
 * Decides how home-screen launch and close animations are handled by reflecting on launcher and
 * system classes. An icon anchor is resolved once through an optional reflected getter, and launch
 * targets are filtered before the icon pre-start step. Factory classes and surface-builder methods
 * are located by their shape rather than their name. Remote animation targets are checked by
 * reading their public int fields, which are cached per class in one shared concurrent map.
 */
package io.github.caldalin.nextep.launcher

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Matrix
import android.view.SurfaceControl
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object LauncherAnimationPolicy {
    /**
     * These values are matched against the reflected mode and activityType fields of each target
     * in canOverrideClose.
     */
    private const val MODE_OPENING = 0
    private const val MODE_CLOSING = 1
    private const val ACTIVITY_TYPE_STANDARD = 1
    private const val ACTIVITY_TYPE_HOME = 2

    private data class TargetFields(
        val mode: Field,
        val activityType: Field,
        val rotationChange: Field,
    )

    /**
     * Keyed by target class so the field lookup runs once per class; getOrPut on a concurrent map
     * may compute twice under a race, but both results are equivalent.
     */
    private val targetFields = ConcurrentHashMap<Class<*>, TargetFields>()

    /**
     * The method lookup runs once here, and every call of the returned lambda reuses it.
     */
    fun <T : Any> iconAnchorResolver(
        viewType: Class<T>,
        load: (String) -> Class<*>,
    ): (T) -> T? {
        val resolveAnchor = runCatching {
            val method = load("com.android.launcher3.folder.big.BigFolderItemIcon")
                .getMethod("getParentFolderIcon")
            // The method is rejected unless it is an instance method whose declared return type is
            // a viewType.
            check(!Modifier.isStatic(method.modifiers) && viewType.isAssignableFrom(method.returnType))
            method.isAccessible = true
            method
        }.getOrNull()

        return { source ->
            if (resolveAnchor == null || !resolveAnchor.declaringClass.isInstance(source)) {
                source
            } else {
                // If the invocation fails, the result is null rather than a fallback to source.
                runCatching { viewType.cast(resolveAnchor.invoke(source)) }.getOrNull()
            }
        }
    }

    /**
     * Any target outside the home package counts, except one specific search activity, which is
     * excluded like home.
     */
    fun isRedirectTarget(
        homePackage: String,
        targetPackage: String,
        targetClass: String,
    ): Boolean =
        targetPackage != homePackage &&
            (targetPackage != "com.heytap.quicksearchbox" ||
                targetClass != "com.heytap.quicksearchbox.ui.activity.SearchHomeActivity")

    /**
     * For example, workspace=true, widget=false and ACTION_MAIN with a target in another package
     * gives true; a widget click or a non-MAIN action gives false.
     */
    fun skipIconPreStart(
        workspace: Boolean,
        widget: Boolean,
        action: String?,
        homePackage: String,
        targetPackage: String,
        targetClass: String,
    ): Boolean = workspace &&
        !widget &&
        action == Intent.ACTION_MAIN &&
        isRedirectTarget(homePackage, targetPackage, targetClass)

    enum class HomeIconFactory(private vararg val candidates: String) {
        SURFACE("hi7", "ij7"),
        FLOATING_VIEW("ys5", "pu5");

        // Candidates are tried in order, and the first one that loads and is a strict subtype of
        // factoryType wins.
        fun resolve(factoryType: Class<*>, loadClass: (String) -> Class<*>): Class<*>? {
            for (className in candidates) {
                val factory = try {
                    loadClass(className)
                } catch (_: ClassNotFoundException) {
                    // A missing candidate is skipped; any other load error propagates to the
                    // caller.
                    continue
                }
                if (factory != factoryType && factoryType.isAssignableFrom(factory)) return factory
            }
            return null
        }
    }

    /**
     * The method must be a void instance method with three parameters ending in paramsType. The
     * first type needs exactly one SurfaceControl field and a unique Matrix setter, and the second
     * exactly one RunningTaskInfo field.
     */
    fun findRecentsSurfaceBuild(simulator: Class<*>, paramsType: Class<*>): Method? {
        var picked: Method? = null
        for (method in simulator.declaredMethods) {
            val params = method.parameterTypes
            if (
                method.returnType != Void.TYPE ||
                Modifier.isStatic(method.modifiers) ||
                params.size != 3 ||
                params[2] != paramsType
            ) continue

            val surfaceFields = params[0].declaredFields.count { it.type == SurfaceControl::class.java }
            if (surfaceFields != 1) continue
            val taskInfoFields = params[1].declaredFields.count { it.type == ActivityManager.RunningTaskInfo::class.java }
            if (taskInfoFields != 1) continue
            if (findSurfaceMatrixSetter(params[0]) == null) continue
            // A second match makes the choice ambiguous, so null is returned.
            if (picked != null) return null
            picked = method
        }
        return picked
    }

    /**
     * Only a single-Matrix instance method that returns properties itself qualifies, and it must
     * be unique.
     */
    fun findSurfaceMatrixSetter(properties: Class<*>): Method? {
        var picked: Method? = null
        for (method in properties.declaredMethods) {
            if (
                Modifier.isStatic(method.modifiers) ||
                method.returnType != properties ||
                !method.parameterTypes.contentEquals(arrayOf<Class<*>>(Matrix::class.java))
            ) continue
            if (picked != null) return null
            picked = method
        }
        return picked
    }

    /**
     * The result is true only when every target is unrotated and is either a closing standard
     * activity or an opening home activity, with at least one closing one. For example, [closing
     * standard, opening home] gives true, while [opening home] alone gives false. Any reflection
     * or cast error gives false.
     */
    fun canOverrideClose(targets: Any?): Boolean = runCatching {
        val list = targets as? Array<*> ?: return false
        if (list.isEmpty()) return false
        var foundClose = false

        for (target in list) {
            target ?: return false
            val fields = targetFields.getOrPut(target.javaClass) {
                TargetFields(
                    mode = intField(target, "mode"),
                    activityType = intField(target, "activityType"),
                    rotationChange = intField(target, "rotationChange"),
                )
            }
            if (fields.rotationChange.getInt(target) != 0) return false

            when {
                fields.mode.getInt(target) == MODE_CLOSING &&
                    fields.activityType.getInt(target) == ACTIVITY_TYPE_STANDARD -> foundClose = true
                fields.mode.getInt(target) == MODE_OPENING &&
                    fields.activityType.getInt(target) == ACTIVITY_TYPE_HOME -> Unit
                else -> return false
            }
        }

        foundClose
    }.getOrDefault(false)

    /**
     * getField needs a public field, and the check throws for a non-int field; canOverrideClose
     * catches that throw.
     */
    private fun intField(target: Any, name: String): Field =
        target.javaClass.getField(name).also {
            check(it.type == Int::class.javaPrimitiveType)
            it.isAccessible = true
        }

    fun matchesViewport(
        recordedRotation: Int,
        displayRotation: Int,
        recordedWidth: Int,
        recordedHeight: Int,
        rootWidth: Int,
        rootHeight: Int,
    ): Boolean {
        // The rotation must be a quarter-turn value from 0 to 3 and must equal the display
        // rotation.
        if (recordedRotation !in 0..3 || recordedRotation != displayRotation) return false
        if (recordedWidth <= 0 || recordedHeight <= 0 || rootWidth <= 0 || rootHeight <= 0) {
            return false
        }
        // Only orientation is compared: a recorded size of 1080x2400 matches a root of 1080x2400,
        // but not one of 2400x1080.
        return recordedWidth > recordedHeight == rootWidth > rootHeight
    }
}

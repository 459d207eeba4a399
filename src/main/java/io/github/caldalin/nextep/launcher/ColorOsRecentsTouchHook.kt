/*
 * Makes recents task-card touches in the launcher hit-test against the visible bounds of the
 * task's thumbnail view, using Xposed hooks set up by install. A caller wraps touch dispatch in
 * withScreenDown, which parks the down event in a thread-local, and every hook acts only while it
 * is set. The controller's intercept hook also records its hit Rect, so the drag layer's rect
 * query can rewrite that one Rect in place. isEventOverView and a static helper instead answer
 * directly from the card bounds. cardRawBounds computes those bounds in global coordinates and
 * returns null whenever the stock result should stand.
 */
package io.github.caldalin.nextep.launcher

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog

import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal object ColorOsRecentsTouchHook {
    /**
     * Holds the down event only on the thread dispatching inside withScreenDown; every hook below
     * does nothing extra while this is null.
     */
    private val screenDown = ThreadLocal<MotionEvent>()

    fun withScreenDown(event: MotionEvent, dispatch: () -> Any?): Any? {
        // A nested call keeps the outer event and leaves cleanup to the outer call, so the event
        // is removed exactly once, even if dispatch throws.
        if (screenDown.get() != null) {
            return dispatch()
        }
        screenDown.set(event)
        return try {
            dispatch()
        } finally {
            screenDown.remove()
        }
    }

    fun install(module: XposedModule, loader: ClassLoader) {
        val controllerClass = loader.loadClass(
            "com.android.launcher3.uioverrides.touchcontrollers.TaskViewTouchController"
        )
        // The task view class comes from this field's declared type rather than being loaded by
        // name.
        val taskViewClass = controllerClass
            .getDeclaredField("mTaskBeingDragged")
            .type
        val dragLayerClass = loader.loadClass("com.android.launcher3.views.BaseDragLayer")

        val thumbnailMethod = taskViewClass.getDeclaredMethod("getThumbnail").apply {
            isAccessible = true
        }

        // Stops install with an IllegalStateException before any hook is installed if getThumbnail
        // does not return a View.
        check(View::class.java.isAssignableFrom(thumbnailMethod.getReturnType()))

        val interceptMethod = controllerClass.getDeclaredMethod(
            "onControllerInterceptTouchEvent",
            MotionEvent::class.java
        )

        val hitRectField = controllerClass
            .getDeclaredField("mTaskViewHitRect")
            .apply {
                isAccessible = true
            }

        // Passes the controller's own hit Rect and its event from the intercept hook to the
        // getDescendantRectRelativeToSelf hook on the same thread, for the span of one intercept
        // call.
        val hitRects = ThreadLocal<Pair<Rect, MotionEvent>>()

        // Deoptimized so that calls it makes reach the hooked drag layer methods instead of
        // inlined copies that would bypass the hooks.
        module.deoptimize(interceptMethod)

        module.hook(interceptMethod).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val event = chain.getArg(0) as? MotionEvent
                    ?: return chain.proceed()

                // Only an ACTION_DOWN inside withScreenDown arms the rect rewrite; other actions
                // fall straight through.
                if (
                    screenDown.get() != null &&
                    event.actionMasked == MotionEvent.ACTION_DOWN
                ) {
                    val rect = hitRectField.get(chain.thisObject) as? Rect
                        ?: return chain.proceed()
                    hitRects.set(rect to event)
                    return try {
                        chain.proceed()
                    } finally {
                        // Cleared in finally, so a throwing proceed cannot leave a stale Rect for
                        // later queries.
                        hitRects.remove()
                    }
                }

                return chain.proceed()
            }
        })

        // The drag layer's touch dispatch runs a down inside withScreenDown, which arms the hooks
        // below for the controllers it asks.
        module.hook(dragLayerClass.getDeclaredMethod("onInterceptTouchEvent", MotionEvent::class.java)).intercept { chain ->
            val event = chain.getArg<Any?>(0) as? MotionEvent
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) withScreenDown(event) { chain.proceed() } else chain.proceed()
        }

        // Replaces the controller's hit rect with the visible card bounds, mapped into the event's coordinates.
        module.hook(
            dragLayerClass.getDeclaredMethod(
                "getDescendantRectRelativeToSelf",
                View::class.java,
                Rect::class.java,
                Boolean::class.javaPrimitiveType
            )
        ).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val result = chain.proceed()
                val (rect, event) = hitRects.get() ?: return result

                // This identity check limits the rewrite to queries that fill the controller's own
                // Rect object, not other rects measured during the same intercept.
                if (rect === chain.getArg(1)) {
                    val down = screenDown.get() ?: return result
                    val view = chain.getArg(0) as? View ?: return result
                    val bounds = cardRawBounds(
                        taskViewClass = taskViewClass,
                        thumbnailMethod = thumbnailMethod,
                        taskView = view,
                        event = down
                    ) ?: return result
                    val layer = chain.thisObject as? View ?: return result
                    val screenFromLayer = Matrix()
                    val layerToScreen = Matrix().also(layer::transformMatrixToGlobal)

                    // The bounds are global, so inverting the layer's local-to-global matrix
                    // brings both them and the raw touch into layer-local coordinates; if the
                    // matrix cannot be inverted, the stock rect stays.
                    if (layerToScreen.invert(screenFromLayer)) {
                        val touch = floatArrayOf(down.rawX, down.rawY)
                        screenFromLayer.mapPoints(touch)

                        if (screenFromLayer.mapRect(bounds)) {
                            // Shifts the bounds into the event's frame by the gap between the
                            // event and the mapped touch; a touch mapped to (500, 1100) with the
                            // event at (500, 1000) moves the bounds up by 100.
                            bounds.offset(event.x - touch[0], event.y - touch[1])
                            bounds.round(rect)
                        }
                    }
                }

                return result
            }
        })

        val eventHit = object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val event = screenDown.get() ?: return chain.proceed()
                val view = chain.getArg(0) as? View ?: return chain.proceed()
                val bounds = cardRawBounds(
                    taskViewClass = taskViewClass,
                    thumbnailMethod = thumbnailMethod,
                    taskView = view,
                    event = event
                ) ?: return chain.proceed()
                // Answers without calling the original, so the stock check is skipped whenever
                // card bounds exist.
                return bounds.contains(event.rawX, event.rawY)
            }
        }

        try {
            module.hook(
                dragLayerClass.getDeclaredMethod(
                    "isEventOverView",
                    View::class.java,
                    MotionEvent::class.java
                )
            ).intercept(eventHit)
        } catch (e: Throwable) {
            // On failure, isEventOverView stays unhooked and install goes on to the remaining
            // hook.
            NeXtepLog.error("launcher_card_tap", "Hook initialization failed open", e)
        }

        // The launcher's obfuscated helper is found by its static boolean signature.
        try {
            module.hook(
                loader.loadClass("o19").declaredMethods.single {
                    Modifier.isStatic(it.modifiers) &&
                        it.returnType == Boolean::class.javaPrimitiveType &&
                        it.parameterTypes.contentEquals(
                            arrayOf(
                                taskViewClass,
                                dragLayerClass,
                                MotionEvent::class.java,
                                Int::class.javaPrimitiveType
                            )
                        )
                }
            ).intercept(eventHit)
        } catch (e: Throwable) {
            NeXtepLog.error("launcher_moving_card_touch", "Hook initialization failed open", e)
        }
    }

    private fun cardRawBounds(
        taskViewClass: Class<*>,
        thumbnailMethod: Method,
        taskView: View,
        event: MotionEvent
    ): RectF? {
        // Returning null makes every caller keep the launcher's own result.
        if (
            !taskViewClass.isInstance(taskView) ||
            !taskView.isAttachedToWindow ||
            !LauncherTransformController.canUseWorkspaceAnimations(taskView.rootView)
        ) {
            return null
        }

        // The return null statements in this inline block return from cardRawBounds itself; any
        // exception from the reflective call or the matrix work also becomes null.
        return runCatching {
            val card = thumbnailMethod.invoke(taskView) as? View
            if (
                card == null ||
                !card.isShown ||
                card.width <= 0 ||
                card.height <= 0 ||
                card.rootView !== taskView.rootView
            ) {
                return null
            }

            val bounds = RectF(0f, 0f, card.width.toFloat(), card.height.toFloat())
            // A clip that does not overlap the card leaves nothing visible, so no bounds are
            // returned.
            card.clipBounds?.let { clip -> if (!bounds.intersect(RectF(clip))) return null }

            val localToWindow = Matrix().apply(card::transformMatrixToGlobal)

            // mapRect returns false when the matrix rotates or skews the rect, where an
            // axis-aligned result would not match the card.
            if (!localToWindow.mapRect(bounds) || bounds.isEmpty) return null
            // A card 300x400 at global (100, 200) gives (100, 200, 400, 600); a touch at rawY 150
            // lies above the top, so the result is null and the stock behavior stands.
            bounds.takeIf { event.rawY >= it.top }
        }.getOrNull()
    }
}

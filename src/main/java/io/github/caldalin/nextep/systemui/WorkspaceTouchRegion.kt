/*
 * Makes only a caller-defined area of a view take touches, by hooking ViewTreeObserver's hidden
 * internal-insets listener through reflection. install() builds a dynamic proxy for that
 * interface; on each inset computation it switches the insets to touchable-region mode and has
 * fill write into their region. The observer and proxy are kept as a pair so remove() unregisters
 * from the same observer. Failures are logged, and install() reports them by returning false.
 */
package io.github.caldalin.nextep.systemui

import android.graphics.Region
import android.view.View
import android.view.ViewTreeObserver

import io.github.caldalin.nextep.logging.NeXtepLog

import java.lang.reflect.Proxy

/** Limits the view's touchable area to the region supplied by [fill]. */
class WorkspaceTouchRegion(
    private val view: View,
    private val fill: (Region) -> Unit,
) {
    /**
     * Keeps the observer that was current at install time, because view.viewTreeObserver may
     * return a different one later.
     */
    private var registration: Pair<ViewTreeObserver, Any>? = null

    /**
     * Looked up on first use; a lookup failure is thrown inside install's runCatching and reported
     * there.
     */
    private val listenerClass: Class<*> by lazy {
        Class.forName("android.view.ViewTreeObserver\$OnComputeInternalInsetsListener")
    }

    fun install(): Boolean {
        val result = runCatching {
            val observer = view.viewTreeObserver
            val instance = Proxy.newProxyInstance(
                listenerClass.classLoader,
                arrayOf(listenerClass),
            ) { proxy, method, arguments ->
                when (method.name) {
                    "onComputeInternalInsets" -> {
                        // The first argument is the insets object being computed.
                        val insets = arguments?.firstOrNull()
                        if (insets != null) {
                            // 3 selects the touchable-region mode of the internal insets.
                            insets.javaClass.getMethod(
                                "setTouchableInsets",
                                Int::class.javaPrimitiveType,
                            ).invoke(insets, 3)
                            // fill receives the live region object, so it must write into it;
                            // replacing a reference would have no effect.
                            fill(insets.javaClass.getField("touchableRegion").get(insets) as Region)
                        }
                        // The listener method returns void, so the proxy returns null.
                        null
                    }
                    "equals" -> proxy === arguments?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "NeXtepWorkspaceInsets"
                    else -> null
                }
            }
            observer.javaClass.getMethod(
                "addOnComputeInternalInsetsListener",
                listenerClass,
            ).invoke(observer, instance)
            registration = observer to instance
        }
        if (result.isFailure) {
            NeXtepLog.warn("workspace_touch", "Unable to set the workspace touch region", result.exceptionOrNull())
        }
        return result.isSuccess
    }

    fun remove() {
        // Does nothing if not installed; clearing first makes repeated calls return here.
        val (observer, listener) = registration ?: return
        registration = null
        // A dead observer is skipped, and removal errors are ignored.
        if (observer.isAlive) {
            runCatching {
                observer.javaClass.getMethod(
                    "removeOnComputeInternalInsetsListener",
                    listenerClass,
                ).invoke(observer, listener)
            }
        }
    }
}

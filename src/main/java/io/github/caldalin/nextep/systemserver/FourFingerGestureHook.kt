/*
 * Hooks two system-server methods through an Xposed module to watch default-display pointer events
 * for a four-finger gesture without consuming them. When WindowManagerService.systemReady first
 * returns, its context is captured, and the detector is built on the main looper with a pixel
 * travel limit; until then the input hook only forwards events. Each default-display MotionEvent
 * updates the contact state and is fed to the detector. A recognized action goes out from the main
 * thread as an ordered broadcast to the SystemUI package. If the result comes back as handled, the
 * input thread cancels the current touch, but only while the same contact is still down.
 */
package io.github.caldalin.nextep.systemserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Display
import android.view.InputEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.systemui.FourFingerGestureDetector
import io.github.caldalin.nextep.systemui.SystemUiRuntime
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Observes the default-display WM PointerEvent stream without consuming events.
 */
internal object FourFingerGestureHook {
    /**
     * Guards the systemReady setup so it runs at most once; after a failed capture it is never
     * retried, because the flag is already set.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Latches on the first reportFailure, so only that failure is logged.
     */
    private val failed = AtomicBoolean(false)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Written on the main thread and read on the input thread; while null the input hook stays
     * inert.
     */
    @Volatile private var context: Context? = null

    @Volatile private var detector: FourFingerGestureDetector? = null

    /**
     * Contact state written by the input hook and read again by the cancel check, which is posted
     * back to the same thread's looper; downTime identifies which contact is current.
     */
    private var contactDownTime = -1L
    private var contactActive = false

    /** Registers the Service-scope hooks. Targets are resolved by ordinary class-loader reflection. */
    fun install(module: XposedModule, loader: ClassLoader) {
        // Every hook target is resolved here, so a missing class or member throws from install
        // before any hook is registered.
        val windowManagerService = loader.loadClass("com.android.server.wm.WindowManagerService")
        val contextField = windowManagerService
            .getDeclaredField("mContext")
            .apply { isAccessible = true }
        val systemReady = windowManagerService
            .getDeclaredMethod("systemReady")
            .apply { isAccessible = true }

        val onInputEvent = loader
            .loadClass("com.android.server.wm.PointerEventDispatcher")
            .getDeclaredMethod("onInputEvent", InputEvent::class.java)
            .apply { isAccessible = true }

        val getDisplayId = InputEvent::class.java.getMethod("getDisplayId")
        val inputManagerGlobal = loader.loadClass("android.hardware.input.InputManagerGlobal")
        // The InputManagerGlobal instance is fetched only when a cancel is first needed.
        val inputManager = lazy {
            requireNotNull(inputManagerGlobal.getMethod("getInstance").invoke(null))
        }
        val cancelCurrentTouch = inputManagerGlobal.getMethod("cancelCurrentTouch")

        module.hook(systemReady).intercept { chain ->
            val result = chain.proceed()
            if (initialized.compareAndSet(false, true)) {
                runCatching { contextField.get(chain.thisObject) as Context }
                    .onSuccess { captured ->
                        mainHandler.post {
                            runCatching {
                                val nativeSlopPx = ViewConfiguration.get(captured).scaledTouchSlop.toFloat()
                                // Example: density 2.75 and a scaled slop of 24 px give max(66,
                                // 48) = 66 px.
                                val travelLimitPx = max(24.0f * captured.resources.displayMetrics.density, nativeSlopPx * 2.0f)
                                // The detector is assigned before the context, so once the input
                                // hook sees a context, the detector is already set.
                                detector = FourFingerGestureDetector(travelLimitPx)
                                context = captured
                                NeXtepLog.info("four_finger_gesture", "Default-display WM touch observation ready")
                            }.onFailure { NeXtepLog.warn("four_finger_gesture", "WM touch observation unavailable", it) }
                        }
                    }
                    .onFailure(::reportFailure)
            }
            // The original systemReady result is returned unchanged.
            result
        }

        module.hook(onInputEvent).intercept { chain ->
            runCatching {
                val captured = context ?: return@runCatching
                val activeDetector = detector ?: return@runCatching
                val event = chain.getArg(0) as? MotionEvent ?: return@runCatching
                if (getDisplayId.invoke(event) != Display.DEFAULT_DISPLAY) {
                    return@runCatching
                }

                // Only ACTION_DOWN starts a contact, and only ACTION_UP or ACTION_CANCEL ends it;
                // pointer down and up events leave the state alone.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        contactDownTime = event.downTime
                        contactActive = true
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    -> contactActive = false
                }

                // A non-null result means the gesture was recognized on this very event.
                val action = activeDetector.observe(event, allowed = true)
                if (action != null) {
                    NeXtepLog.debug("four_finger_gesture", "Recognized targetActive=${action.active}")
                    // Copied into locals so the deferred broadcast and cancel check work from this
                    // event's values.
                    val downTimeAtRecognition = event.downTime
                    val eventTimeAtRecognition = event.eventTime
                    // Touch cancellation must run back on the input thread that delivered the event.
                    val callerHandler = Handler(checkNotNull(Looper.myLooper()))
                    // The broadcast is built and sent from the main thread, away from the input
                    // path.
                    mainHandler.post {
                        runCatching {
                            val request = Intent("io.github.caldalin.nextep.action.FOUR_FINGER_WORKSPACE")
                                .setPackage("com.android.systemui")
                                .putExtra("io.github.caldalin.nextep.extra.REQUESTED_ACTIVE", action.active)
                                .putExtra("io.github.caldalin.nextep.extra.GESTURE_EVENT_TIME", eventTimeAtRecognition)
                            // Ordered broadcast with the initial code 0; the final receiver runs
                            // on mainHandler and acts only if some receiver set the code to
                            // FOUR_FINGER_HANDLED.
                            captured.sendOrderedBroadcastAsUser(
                                request,
                                Process.myUserHandle(),
                                null,
                                object : BroadcastReceiver() {
                                    override fun onReceive(context: Context, intent: Intent) {
                                        if (resultCode != SystemUiRuntime.FOUR_FINGER_HANDLED) {
                                            return
                                        }
                                        callerHandler.post {
                                            val aged = SystemClock.uptimeMillis() - eventTimeAtRecognition
                                            // Example: recognition at 1000 and a check at 1350
                                            // give an age of 350, so the touch is cancelled; a
                                            // check at 1450 does nothing. A contact that ended or
                                            // was replaced is also left alone.
                                            if (contactActive && contactDownTime == downTimeAtRecognition && aged in 0..400) {
                                                runCatching { cancelCurrentTouch.invoke(inputManager.value) }
                                                    .onFailure(::reportFailure)
                                            }
                                        }
                                    }
                                },
                                mainHandler,
                                0,
                                null,
                                null,
                            )
                        }.onFailure { error ->
                            reportFailure(error)
                        }
                    }
                }
            }.onFailure {
                // Never let observation bookkeeping consume or alter the original stream.
                detector?.abandon()
                // The failure is logged, and the event still proceeds below.
                reportFailure(it)
            }
            // Every event is forwarded unchanged, whether observation returned early, succeeded or
            // failed.
            chain.proceed()
        }
    }

    /**
     * Shared by both hooks; failures after the first are dropped silently.
     */
    private fun reportFailure(error: Throwable) {
        if (failed.compareAndSet(false, true)) {
            NeXtepLog.warn("four_finger_gesture", "WM gesture observation failed open", error)
        }
    }
}
